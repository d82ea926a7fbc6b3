/*
 * Checks a permission against this app's own process and user id, returning the PackageManager
 * grant code.
 */
package unnamed;

import android.content.Context;
import android.os.Process;

public final class ContextHelper {
  private ContextHelper() {}

  public static int checkPermission(Context context, String permission) {
    return context.checkPermission(permission, Process.myPid(), Process.myUid());
  }
}
