/*
 * Puts a service in the foreground under notification id 1 with the given service type; both
 * methods make the same call, so later starts update that one notification.
 */
package unnamed;

import android.app.Notification;
import android.app.Service;

public final class ForegroundStarter {
  private ForegroundStarter() {}

  public static void startForegroundApi34(Service service, Notification notification, int type) {
    service.startForeground(1, notification, type);
  }

  public static void startForegroundApi29(Service service, Notification notification, int type) {
    service.startForeground(1, notification, type);
  }
}
