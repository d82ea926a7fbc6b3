package fr.lorlenia.detecteur_lunettes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import unnamed.Permissions;
import unnamed.ScanServiceControl;

/** Redémarre la veille après un redémarrage de l'appareil ou une mise à jour de
 * l'app si elle tournait avant — seulement si l'autorisation nécessaire est accordée. */
public final class BootReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    // A null action becomes "" so the comparisons below never see null.
    String action =
        intent.getAction() != null ? intent.getAction() : "";
    boolean relevant = action.equals("android.intent.action.BOOT_COMPLETED")
        || action.equals("android.intent.action.MY_PACKAGE_REPLACED");
    if (!relevant) {
      return;
    }
    SharedPreferences prefs =
        context.getApplicationContext().getSharedPreferences("veille", Context.MODE_PRIVATE);
    // Both the saved "watching" flag and the scan permission are needed; otherwise the service
    // stays stopped, so a watch the user turned off stays off.
    if (prefs.getBoolean("watching", false) && Permissions.hasScanPermissions(context)) {
      ScanServiceControl.start(context);
    }
  }
}
