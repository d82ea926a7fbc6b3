/*
 * Picks the runtime permission that scanning needs: BLUETOOTH_SCAN from API level S on, fine
 * location before that.
 */
package unnamed;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public final class Permissions {
  private Permissions() {}

  public static String scanPermission() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
        ? Manifest.permission.BLUETOOTH_SCAN
        : Manifest.permission.ACCESS_FINE_LOCATION;
  }

  /**
   * Only that one permission is checked, via ContextHelper against the app's own process.
   */
  public static boolean hasScanPermissions(Context context) {
    return ContextHelper.checkPermission(context, scanPermission())
        == PackageManager.PERMISSION_GRANTED;
  }
}
