/*
 * Robolectric tests for the main screen: the start/stop button and its permission request, how
 * status, live sightings and stored history are shown, saving alert settings to the shared veille
 * preferences, and how a running service's scan follows the screen appearing and pausing.
 * UiBridge's static fields outlive each test, so setUp clears the service callback.
 */
package fr.lorlenia.detecteur_lunettes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.widget.SeekBar;
import android.widget.TextView;
import fr.lorlenia.nolens.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import unnamed.History;
import unnamed.Sighting;
import unnamed.UiBridge;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  final Application app = RuntimeEnvironment.getApplication();
  final SharedPreferences prefs = app.getSharedPreferences("veille", 0);
  MainActivity activity;

  @Before
  public void setUp() {
    UiBridge.serviceCallback = null;
  }

  /**
   * Stores the built screen in activity so that text() reads from it.
   */
  MainActivity open() {
    return activity = Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  String text(int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  @Test
  public void buttonAsksPermissionThenStartsOrOpensSettingsAndStops() {
    open().findViewById(R.id.toggle).performClick();
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    // The screen asks with request code 41; two denied results (-1) open the app's settings page
    // and start no service.
    assertEquals(41, request.requestCode);
    activity.onRequestPermissionsResult(41, request.requestedPermissions, new int[] {-1, -1});
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        shadowOf(activity).getNextStartedActivity().getAction());
    assertNull(shadowOf(app).getNextStartedService());
    // Android answers one request at a time: the granted case on a new screen.
    open().findViewById(R.id.toggle).performClick();
    // A granted BLUETOOTH_SCAN plus results of 0 start the service; the watching status then turns
    // the button into a stop button, and clicking it stops the service.
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
    activity.onRequestPermissionsResult(41, request.requestedPermissions, new int[] {0, 0});
    assertNotNull(shadowOf(app).getNextStartedService());
    UiBridge.sendStatus("watching");
    assertEquals("Arrêter la veille", text(R.id.toggle));
    activity.findViewById(R.id.toggle).performClick();
    assertNotNull(shadowOf(app).getNextStoppedService());
  }

  @Test
  public void showsStatusSightingsHistoryAndSavesSettings() {
    // History written before the screen opens is read at startup.
    new History(app).save(new Sighting(1, 0x060C, 0, 0, -90, -90).toJson());
    open();
    assertEquals("Veille arrêtée", text(R.id.status));
    assertEquals("Démarrer la veille", text(R.id.toggle));
    assertTrue(text(R.id.history).startsWith("Vuzix · -90 dBm"));
    UiBridge.sendStatus("bluetoothOff");
    assertEquals("Bluetooth désactivé", text(R.id.status));
    // The live list shows the last RSSI, -70, not the maximum, -60.
    UiBridge.sendSightings("[" + new Sighting(2, 0x0D53, 0, 0, -70, -60).toJson() + "]");
    assertTrue(text(R.id.sightings).startsWith("Luxottica (Ray-Ban, Oakley) · -70 dBm"));
    // One click each leaves alertHeadsets true and alertAmbiguous false, and moving the bar to -60
    // stores threshold -60 and updates its label.
    activity.findViewById(R.id.alert_headsets).performClick();
    activity.findViewById(R.id.alert_ambiguous).performClick();
    ((SeekBar) activity.findViewById(R.id.threshold)).setProgress(-60);
    assertTrue(prefs.getBoolean("alertHeadsets", false));
    assertFalse(prefs.getBoolean("alertAmbiguous", true));
    assertEquals(-60, prefs.getInt("threshold", 0));
    assertEquals("Seuil d'alerte : -60 dBm", text(R.id.threshold_value));
  }

  @Test
  public void runningScanIsLowLatencyOnlyWhileScreenIsShown() {
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    // With no screen registered, the started service is not in foreground mode; building the
    // screen sets that mode and the scan runs, and pausing clears it.
    UiBridge.listener = null;
    ScanService service =
        Robolectric.buildService(ScanService.class).create().startCommand(0, 1).get();
    assertFalse(service.foreground);
    ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
    activity = screen.get();
    assertTrue(service.foreground && service.scanning);
    assertEquals("Veille active", text(R.id.status));
    screen.pause();
    assertFalse(service.foreground);
  }
}
