/*
 * Receives whether a requested permission was granted.
 */
package unnamed;

public interface PermissionResultCallback {
  void onResult(boolean granted);
}
