package unnamed;

import fr.lorlenia.detecteur_lunettes.ScanService;

/** Run by the screen when it comes or goes. */
public final class ServiceCallback implements Runnable {
  private final ScanService service;

  public ServiceCallback(ScanService service) {
    this.service = service;
  }

  @Override
  public void run() {
    service.foreground = UiBridge.listener != null;
    service.restartScan();
    service.publishSightings(true);
  }
}
