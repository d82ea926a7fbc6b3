/*
 * Creates the app's three notification channels by id: a low-importance one for the ongoing watch,
 * and two high-importance alert channels. One alert channel keeps the default sound; the other is
 * silenced by a null sound and vibrates instead.
 */
package unnamed;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

public final class AppUtils {
  private AppUtils() {}

  public static void createNotificationChannels(Context context) {
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    manager.createNotificationChannel(
        new NotificationChannel("veille", "Veille", NotificationManager.IMPORTANCE_LOW));
    manager.createNotificationChannel(new NotificationChannel(
        "alerte_son", "Alertes avec son", NotificationManager.IMPORTANCE_HIGH));
    NotificationChannel vibrate = new NotificationChannel(
        "alerte_vibreur", "Alertes au vibreur", NotificationManager.IMPORTANCE_HIGH);
    vibrate.setSound(null, null);
    vibrate.enableVibration(true);
    manager.createNotificationChannel(vibrate);
  }
}
