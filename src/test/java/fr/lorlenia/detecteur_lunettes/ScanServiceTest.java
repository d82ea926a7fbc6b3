/*
 * Robolectric tests for the watch service. They feed it fake advertisements and check the ongoing
 * and alert notifications, the saved history, and what reaches a recording UiBridge listener. They
 * also check how boot, Bluetooth state, action buttons and the periodic check start, stop or
 * re-arm the service.
 */
package fr.lorlenia.detecteur_lunettes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import unnamed.History;
import unnamed.ScanServiceControl;
import unnamed.UiBridge;

@RunWith(RobolectricTestRunner.class)
public class ScanServiceTest {
  final Application app = RuntimeEnvironment.getApplication();
  final SharedPreferences prefs = app.getSharedPreferences("veille", 0);
  final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
  final List<String> statuses = new ArrayList<>();
  final List<String> published = new ArrayList<>();
  ScanService service;
  /**
   * Fake time for the tracker clock, moved forward by hand.
   */
  long now = 1_000_000;

  @Before
  public void setUp() {
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
    shadowOf(adapter).setEnabled(true);
    UiBridge.listener = new UiBridge.Listener() {
      @Override public void onStatus(String status) { statuses.add(status); }
      @Override public void onSightings(String json) { published.add(json); }
    };
  }

  /** Starts the service the way ScanServiceControl asks Android to. */
  void start() {
    ScanServiceControl.start(app);
    service = Robolectric.buildService(ScanService.class, shadowOf(app).getNextStartedService())
        .create().startCommand(0, 1).get();
    // The clock is swapped only after startup has run.
    service.tracker.clock = () -> now;
  }

  void see(int companyId, int address, int rssi) {
    // A manufacturer-specific advertising structure: length 4, type 0xFF, the company id low byte
    // first, then one data byte; 0x0D53 gives the bytes 0x53, 0x0D.
    byte[] record = {4, (byte) 0xFF, (byte) companyId, (byte) (companyId >> 8), 1};
    // address is appended as a single character, so only 0 to 9 give a valid device address.
    ScanService.handleScanResult(service, new ScanResult(adapter.getRemoteDevice(
        "00:00:00:00:00:0" + address), ScanRecord.parseFromBytes(record), rssi, 0));
  }

  List<Notification> alerts() {
    // Drops notifications on the veille channel, leaving only alerts.
    return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()
        .stream().filter(n -> !n.getChannelId().equals("veille")).collect(Collectors.toList());
  }

  String last(List<String> list) {
    return list.get(list.size() - 1);
  }

  @Test
  public void startShowsOngoingNotificationAndScansEachVendor() {
    start();
    Notification n = shadowOf(service).getLastForegroundNotification();
    assertEquals("Veille active", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("veille", n.getChannelId());
    assertEquals("Arrêter", n.actions[0].title);
    assertTrue(prefs.getBoolean("watching", false));
    // One scan filter per entry in Vendors.all, seven in all.
    assertEquals(7, shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().get(0)
        .scanFilters().size());
    assertEquals("watching", last(statuses));
  }

  @Test
  public void knownVendorMergesIntoOneSightingAlertedOnceAndSaved() throws Exception {
    start();
    see(0x0D53, 1, -70);
    see(0x0D53, 2, -50);
    // Two addresses from one vendor merge into one sighting, an unlisted company id adds none, and
    // only one alert is posted.
    see(0x1234, 3, -50);
    assertEquals(1, service.tracker.snapshot().size());
    Notification alert = alerts().get(0);
    assertEquals(1, alerts().size());
    assertEquals("Lunettes à caméra à proximité", alert.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Luxottica (Ray-Ban, Oakley) · proche",
        alert.extras.getString(Notification.EXTRA_TEXT));
    // With the sound preference unset, the alert goes to the vibrate-only channel.
    assertEquals("alerte_vibreur", alert.getChannelId());
    assertEquals("Pause 1 h", alert.actions[0].title);
    JSONArray history = new History(app).load();
    assertEquals(1, history.length());
    assertTrue(history.getJSONObject(0).getBoolean("alerted"));
  }

  @Test
  public void alertRulesThresholdKindsSnoozeWindowAndSound() {
    start();
    // With no threshold preference, -81 stays silent and -80 alerts.
    see(0x0D53, 1, -81);
    assertEquals(0, alerts().size());
    see(0x0D53, 1, -80);
    // A headset id stays silent while alertHeadsets is unset, a META_DEVICE id once alertAmbiguous
    // is false, and any id while snoozeUntil is a minute ahead, so the count stays at one.
    see(0x02ED, 2, -40);
    prefs.edit().putBoolean("alertAmbiguous", false).commit();
    see(0x01AB, 3, -40);
    prefs.edit().putLong("snoozeUntil", System.currentTimeMillis() + 60_000).commit();
    see(0x03C2, 4, -40);
    assertEquals(1, alerts().size());
    // Clearing the snooze and turning sound on makes the same sighting alert on the sound channel.
    prefs.edit().putLong("snoozeUntil", 0).putBoolean("sound", true).commit();
    see(0x03C2, 4, -40);
    assertTrue(alerts().stream().anyMatch(n -> n.getChannelId().equals("alerte_son")));
    app.getSystemService(NotificationManager.class).cancelAll();
    // After cancelling, the same vendor and address stay silent 180_000 ms later, then alert again
    // 180_001 ms further on.
    now += 180_000;
    see(0x0D53, 1, -40);
    assertEquals(0, alerts().size());
    now += 180_001;
    see(0x0D53, 1, -40);
    assertEquals(1, alerts().size());
  }

  @Test
  public void publishesOncePerSecondUnlessForcedAndSavesAndClearsOnStop() throws Exception {
    start();
    see(0x0D53, 1, -70);
    see(0x0D53, 2, -70);
    // Two results at the same pinned time publish only once, because unforced publishing is
    // limited to once a second; a forced publish then shows both addresses.
    assertEquals(1, published.size());
    service.publishSightings(true);
    assertEquals(2, new JSONArray(last(published)).getJSONObject(0).getJSONArray("addresses").length());
    // Destroying the service reports stopped, publishes an empty list, and saves the sighting with
    // both addresses to history.
    service.onDestroy();
    assertEquals("stopped", last(statuses));
    assertEquals("[]", last(published));
    assertEquals(2, new History(app).load().getJSONObject(0).getJSONArray("addresses").length());
  }

  @Test
  public void snoozeRestartsWatchWithPausedTitleAndStopEndsIt() {
    prefs.edit().putBoolean("watching", true).commit();
    new ActionReceiver().onReceive(app, new Intent("fr.lorlenia.detecteur_lunettes.SNOOZE_1H"));
    // The snooze action sets snoozeUntil about an hour ahead, with ten seconds of slack; a service
    // started afterwards shows the paused title.
    assertTrue(prefs.getLong("snoozeUntil", 0) > System.currentTimeMillis() + 3_590_000);
    start();
    assertEquals("Alertes en pause", shadowOf(service).getLastForegroundNotification()
        .extras.getString(Notification.EXTRA_TITLE));
    // The stop action clears watching and stops the service.
    new ActionReceiver().onReceive(app, new Intent("fr.lorlenia.detecteur_lunettes.STOP"));
    assertFalse(prefs.getBoolean("watching", true));
    assertNotNull(shadowOf(app).getNextStoppedService());
  }

  @Test
  public void bootRestartsOnlyWhenWatchingWithPermissionElseServiceStops() {
    BootReceiver receiver = new BootReceiver();
    // Boot does nothing while watching is unset, and a package replace with watching set starts
    // the service. Without the scan permission, boot starts nothing, and a service started anyway
    // clears watching and stops itself.
    receiver.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
    assertNull(shadowOf(app).getNextStartedService());
    prefs.edit().putBoolean("watching", true).commit();
    receiver.onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
    assertNotNull(shadowOf(app).getNextStartedService());
    shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
    receiver.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
    assertNull(shadowOf(app).getNextStartedService());
    start();
    assertFalse(prefs.getBoolean("watching", true));
    assertTrue(shadowOf(service).isStoppedBySelf());
  }

  @Test
  public void bluetoothOffThenOnReArmsScan() {
    start();
    for (boolean on : new boolean[] {false, true}) {
      shadowOf(adapter).setEnabled(on);
      app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(
          BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
      // Idling the main looper delivers the broadcast before the checks run.
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals(on ? "watching" : "bluetoothOff", last(statuses));
      assertEquals(on, service.scanning);
    }
  }

  @Test
  public void periodicCheckReArmsStoppedScanAndRepublishes() {
    shadowOf(adapter).setEnabled(false);
    start();
    assertEquals("bluetoothOff", last(statuses));
    shadowOf(adapter).setEnabled(true);
    // Fifteen seconds in, the periodic check re-arms the scan now that Bluetooth is on; each of
    // the two checks publishes once.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
    assertTrue(service.scanning);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
    assertEquals(2, published.size());
  }
}
