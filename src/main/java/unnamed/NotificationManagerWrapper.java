/*
 * Looks up the platform NotificationManager once at construction and posts through it; posting
 * again with the same id replaces the earlier notification.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

public final class NotificationManagerWrapper {
  private final NotificationManager manager;

  public NotificationManagerWrapper(Context context) {
    manager = context.getSystemService(NotificationManager.class);
  }

  public void notify(int id, Notification notification) {
    manager.notify(id, notification);
  }
}
