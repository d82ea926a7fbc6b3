package unnamed;

import android.content.Context;
import android.content.Intent;

import fr.lorlenia.detecteur_lunettes.ScanService;

/** Démarre et arrête la veille. */
public final class ScanServiceControl {
  private ScanServiceControl() {}

  public static void start(Context context) {
    context.startForegroundService(new Intent(context, ScanService.class));
  }

  /** Clearing "watching" keeps BootReceiver from restarting a watch the user stopped. */
  public static void stop(Context context) {
    new Prefs(context).preferences.edit().putBoolean("watching", false).apply();
    context.stopService(new Intent(context, ScanService.class));
  }
}
