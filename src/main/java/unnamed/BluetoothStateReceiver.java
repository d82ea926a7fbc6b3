/*
 * Restarts the service's scan when Bluetooth finishes turning off or on, as reported by the
 * adapter's state-change broadcast.
 */
package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import fr.lorlenia.detecteur_lunettes.ScanService;

public final class BluetoothStateReceiver extends BroadcastReceiver {
  private final ScanService service;

  public BluetoothStateReceiver(ScanService service) {
    this.service = service;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // A missing extra reads as ERROR and the intermediate turning states are ignored, so only
    // settled off or on states reach restartScan.
    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
    if (state == BluetoothAdapter.STATE_OFF || state == BluetoothAdapter.STATE_ON) {
      service.restartScan();
    }
  }
}
