package fr.lorlenia.detecteur_lunettes;

import android.content.Intent;
import android.provider.Settings;

import unnamed.BaseActivity;
import unnamed.PermissionResultCallback;
import unnamed.Permissions;

public final class MainActivity extends BaseActivity {
  public static final int COMPANION = 0;

  public PermissionResultCallback permissionCallback;
  private static final int resultCode = 41;

  /** Lance l'intent ; s'il échoue, ouvre les réglages généraux. */
  public void startSafely(Intent intent) {
    try {
      // NEW_TASK lets the same intent work when launched from a non-activity context.
      startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    } catch (Exception e) {
      // Any launch failure, such as a screen missing on this device, falls back to the general
      // settings screen.
      startActivity(new Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    switch (requestCode) {
      // Only request code 41 is handled; other codes pass to the superclass alone.
      case resultCode:
        if (permissionCallback != null) {
          // The real permission state is re-read, so grantResults is ignored and partial grants
          // count as refusal.
          permissionCallback.onResult(Permissions.hasScanPermissions(this));
        }
        // The callback is cleared so each request answers at most once.
        permissionCallback = null;
    }
  }

}
