/*
 * Drives the main screen. Checkboxes and the threshold seek bar write straight into the
 * preferences that ScanService reads on each scan result. While resumed, the activity registers
 * itself as UiBridge.listener to receive status and sighting JSON; it clears itself on pause. It
 * runs the service callback at both points, and the start/stop button starts or stops the service
 * through ScanServiceControl, asking for permissions first when they are missing.
 */
package fr.lorlenia.detecteur_lunettes;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import fr.lorlenia.nolens.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BaseActivity;
import unnamed.History;
import unnamed.PermissionResultCallback;
import unnamed.Permissions;
import unnamed.Prefs;
import unnamed.ScanServiceControl;
import unnamed.UiBridge;
import unnamed.Vendors;

/** L'écran : l'état de la veille, les entrevues, l'historique et les réglages d'alerte. */
public final class MainActivity extends BaseActivity implements UiBridge.Listener {
  /**
   * Holds the action to run when the single outstanding permission request answers;
   * onRequestPermissionsResult clears it after one use.
   */
  public PermissionResultCallback permissionCallback;
  /**
   * Request code matched in onRequestPermissionsResult to tell this request apart.
   */
  private static final int permissionRequestCode = 41;

  private SharedPreferences prefs;
  private TextView statusView;
  private Button toggle;
  private TextView sightingsView;
  /**
   * Last status received. Any value other than "stopped" (including "bluetoothOff" or
   * "permissionMissing") makes the button stop the service.
   */
  private String status = "stopped";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    // The defaults used below (-80, alertAmbiguous true, alertHeadsets false, sound false) match
    // those in ScanService.handleScanResult and must stay identical.
    prefs = new Prefs(this).preferences;
    statusView = findViewById(R.id.status);
    toggle = findViewById(R.id.toggle);
    sightingsView = findViewById(R.id.sightings);
    toggle.setOnClickListener(view -> toggleWatch());
    bindCheckBox(R.id.alert_ambiguous, "alertAmbiguous", true);
    bindCheckBox(R.id.alert_headsets, "alertHeadsets", false);
    bindCheckBox(R.id.sound, "sound", false);
    TextView thresholdValue = findViewById(R.id.threshold_value);
    SeekBar threshold = findViewById(R.id.threshold);
    // Progress and the stored value are the same number, compared in the service as rssi >=
    // threshold.
    int value = prefs.getInt("threshold", -80);
    threshold.setProgress(value);
    thresholdValue.setText(getString(R.string.threshold, value));
    threshold.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Each move is written at once; the service reads the threshold on every result, so the
        // change applies without a restart.
        prefs.edit().putInt("threshold", progress).apply();
        thresholdValue.setText(getString(R.string.threshold, progress));
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {}

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {}
    });
  }

  private void bindCheckBox(int id, String key, boolean defaultValue) {
    CheckBox box = findViewById(id);
    box.setChecked(prefs.getBoolean(key, defaultValue));
    // Every toggle is written back under the same key the box was loaded from.
    box.setOnCheckedChangeListener((view, checked) -> prefs.edit().putBoolean(key, checked).apply());
  }

  @Override
  protected void onResume() {
    super.onResume();
    UiBridge.listener = this;
    ((TextView) findViewById(R.id.history)).setText(describe(new History(this).load()));
    // The service exists while its callback is set; running it republishes the status.
    onStatus(UiBridge.serviceCallback != null ? "watching" : "stopped");
    if (UiBridge.serviceCallback != null) {
      UiBridge.serviceCallback.run();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Cleared before the callback runs, so ScanService's onStartCommand check (UiBridge.listener
    // != null) sees no visible screen.
    UiBridge.listener = null;
    // Back to low power.
    if (UiBridge.serviceCallback != null) {
      UiBridge.serviceCallback.run();
    }
  }

  @Override
  public void onStatus(String status) {
    this.status = status;
    // The string is looked up by name, e.g. "bluetoothOff" needs a status_bluetoothOff string
    // resource; any new status value needs its own resource.
    statusView.setText(getResources().getIdentifier("status_" + status, "string", getPackageName()));
    // The button reads "start" only in the "stopped" state.
    toggle.setText("stopped".equals(status) ? R.string.start : R.string.stop);
  }

  @Override
  public void onSightings(String json) {
    try {
      sightingsView.setText(describe(new JSONArray(json)));
    } catch (JSONException e) {
      // Malformed JSON shows the "none" text instead of a partial list.
      sightingsView.setText(R.string.none);
    }
  }

  /**
   * Builds one line per sighting from its vendor name, last RSSI and last-seen time (dd/MM HH:mm).
   * The trim drops the final newline, and an empty array yields the "none" string.
   */
  private String describe(JSONArray sightings) {
    StringBuilder lines = new StringBuilder();
    for (int i = 0; i < sightings.length(); i++) {
      JSONObject sighting = sightings.optJSONObject(i);
      lines.append(getString(R.string.sighting_line,
              Vendors.byCompanyId.get(sighting.optInt("companyId")).name,
              sighting.optInt("lastRssi"),
              DateFormat.format("dd/MM HH:mm", sighting.optLong("lastSeen"))))
          .append('\n');
    }
    return lines.length() > 0 ? lines.toString().trim() : getString(R.string.none);
  }

  /**
   * Three cases: running means stop, permitted means start, otherwise request permissions and
   * decide in the callback.
   */
  private void toggleWatch() {
    if (!"stopped".equals(status)) {
      ScanServiceControl.stop(this);
    } else if (Permissions.hasScanPermissions(this)) {
      ScanServiceControl.start(this);
    } else {
      // Set before the request so the result handler finds it. On refusal, the app's details page
      // in system settings is opened so the user can grant access there.
      permissionCallback = granted -> {
        if (granted) {
          ScanServiceControl.start(this);
        } else {
          startSafely(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
              Uri.fromParts("package", getPackageName(), null)));
        }
      };
      // From API 33, notification permission is requested in the same dialog, but only the scan
      // permission decides the outcome.
      requestPermissions(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
          ? new String[] {Permissions.scanPermission(), Manifest.permission.POST_NOTIFICATIONS}
          : new String[] {Permissions.scanPermission()}, permissionRequestCode);
    }
  }

  /** Lance l'intent ; s'il échoue, ouvre les réglages généraux. */
  public void startSafely(Intent intent) {
    // Falls back to the general settings screen when the given intent cannot be started.
    try {
      startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    } catch (Exception e) {
      startActivity(new Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    switch (requestCode) {
      case permissionRequestCode:
        if (permissionCallback != null) {
          // The result is judged by rechecking the scan permission, not by grantResults, so
          // refusing only notifications still starts the watch.
          permissionCallback.onResult(Permissions.hasScanPermissions(this));
        }
        // Reset so a later unrelated result cannot rerun an old callback.
        permissionCallback = null;
    }
  }

}
