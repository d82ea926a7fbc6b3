/*
 * Handles the two notification action broadcasts. A one-hour snooze stores its end time in the
 * "veille" preferences and, while watching is on, restarts the scan service. Stop asks the service
 * control to stop the service.
 */
package fr.lorlenia.detecteur_lunettes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import unnamed.ScanServiceControl;

public final class ActionReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    SharedPreferences prefs =
        context.getApplicationContext().getSharedPreferences("veille", Context.MODE_PRIVATE);
    // A missing action becomes "", which matches no case, so such broadcasts are ignored instead
    // of failing in the switch.
    switch (intent.getAction() != null ? intent.getAction() : "") {
      case "fr.lorlenia.detecteur_lunettes.SNOOZE_1H":
        // 3,600,000 ms is one hour; for example, now = 1,000,000 gives snoozeUntil = 3,601,000.
        long until = System.currentTimeMillis() + 3_600_000L;
        prefs.edit().putLong("snoozeUntil", until).apply();
        if (prefs.getBoolean("watching", false)) {
          ScanServiceControl.start(context); // relance le service ; onStartCommand met la pause
        }
        break;
      case "fr.lorlenia.detecteur_lunettes.STOP":
        ScanServiceControl.stop(context);
        break;
    }
  }
}
