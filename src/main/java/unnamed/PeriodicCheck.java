package unnamed;

import fr.lorlenia.detecteur_lunettes.ScanService;

/**
 * Every 15 seconds on the service's handler, it re-arms a scan that is not running, forces a
 * sightings publish, and then schedules itself again.
 */
public final class PeriodicCheck implements Runnable {
  private final ScanService service;

  public PeriodicCheck(ScanService service) {
    this.service = service;
  }

  @Override
  public void run() {
    if (!service.scanning) {
      service.restartScan();
    }
    service.publishSightings(true);
    service.handler.postDelayed(this, 15_000);
  }
}
