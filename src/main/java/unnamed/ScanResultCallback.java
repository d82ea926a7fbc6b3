/*
 * Hands each single scan result to ScanService.handleScanResult with the owning service; batch
 * results and scan failures keep ScanCallback's defaults.
 */
package unnamed;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import fr.lorlenia.detecteur_lunettes.ScanService;

public final class ScanResultCallback extends ScanCallback {
  private final ScanService service;

  public ScanResultCallback(ScanService service) {
    this.service = service;
  }

  @Override
  public void onScanResult(int callbackType, ScanResult result) {
    ScanService.handleScanResult(service, result);
  }
}
