/*
 * Gathers notification settings in public fields and turns them into a platform Notification on
 * the given channel. The small icon and any extra flags are read from the notification field, and
 * its flags are merged into the built result.
 */
package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class NotificationBuilder {
  /**
   * 5 * 1024 = 5120 characters; longer text is cut to its first 5120, and null passes through
   * unchanged.
   */
  private static final int MAX_LENGTH = 5 * 1024;

  private final Context context;
  private final String channelId;
  public final Notification notification = new Notification();
  public CharSequence contentTitle;
  public CharSequence contentText;
  public boolean showWhen = true;
  public PendingIntent contentIntent;
  public final List<NotificationAction> actions = new ArrayList<>();
  public String category;
  public int priority;

  public NotificationBuilder(Context context, String channelId) {
    this.context = context;
    this.channelId = channelId;
  }

  public static CharSequence limitLength(CharSequence text) {
    return text != null && text.length() > MAX_LENGTH ? text.subSequence(0, MAX_LENGTH) : text;
  }

  @SuppressWarnings("deprecation")
  public Notification build() {
    Notification.Builder builder = new Notification.Builder(context, channelId)
        .setSmallIcon(notification.icon)
        .setContentTitle(contentTitle)
        .setContentText(contentText)
        .setShowWhen(showWhen)
        .setContentIntent(contentIntent)
        .setCategory(category)
        .setPriority(priority);
    for (NotificationAction action : actions) {
      // Actions get no icon; each becomes a button with its title and intent.
      builder.addAction(new Notification.Action.Builder(null, action.title, action.intent).build());
    }
    Notification built = builder.build();
    // OR-ing keeps the flags the builder set and adds any that were set on the notification field.
    built.flags |= notification.flags;
    return built;
  }
}
