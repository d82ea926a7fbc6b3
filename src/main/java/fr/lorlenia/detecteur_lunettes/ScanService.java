/*
 * Runs the watch as a foreground service. It scans BLE for the manufacturer IDs in Vendors and
 * merges results per company ID into SightingTracker. It saves sightings to History, posts one
 * alert per sighting and publishes the list as JSON through UiBridge. onCreate registers the
 * Bluetooth state receiver and sets UiBridge.serviceCallback. onStartCommand checks permission,
 * shows the ongoing notification, marks watching, starts the scan and schedules the periodic task.
 * onDestroy stops the scan, saves the tracked sightings, and publishes a stopped state with an
 * empty list.
 */
package fr.lorlenia.detecteur_lunettes;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.SparseArray;

import fr.lorlenia.nolens.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import unnamed.AppUtils;
import unnamed.BluetoothStateReceiver;
import unnamed.ContextHelper;
import unnamed.ForegroundStarter;
import unnamed.History;
import unnamed.NotificationAction;
import unnamed.NotificationBuilder;
import unnamed.NotificationManagerWrapper;
import unnamed.PeriodicCheck;
import unnamed.Permissions;
import unnamed.Prefs;
import unnamed.ScanResultCallback;
import unnamed.ServiceCallback;
import unnamed.Sighting;
import unnamed.SightingTracker;
import unnamed.UiBridge;
import unnamed.Vendor;
import unnamed.Vendors;

/** La veille elle-même : un scan BLE filtré sur les identifiants d'entreprise des
 * lunettes/casques, au premier plan. Une entrevue au-dessus du seuil déclenche une
 * seule notification ; les nouvelles adresses d'un même constructeur rafraîchissent
 * l'entrevue au lieu de la dupliquer. */
public final class ScanService extends Service {

  /**
   * Sightings keyed by company ID, plus the id counter and clock used by handleScanResult.
   */
  public final SightingTracker tracker = new SightingTracker();
  /**
   * Chooses low-latency or low-power mode in restartScan; set from whether a screen listener
   * exists.
   */
  public boolean foreground;

  public Prefs prefs;
  public History history;
  /**
   * Main-looper handler for periodicTask; onDestroy removes everything posted to it.
   */
  public final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * True only after startScan succeeded; it guards stopScan in restartScan and onDestroy.
   */
  public boolean scanning;

  @Override
  public IBinder onBind(Intent intent) {
    // Started-only service; binding is not supported.
    return null;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    prefs = new Prefs(this);
    history = new History(this);
    AppUtils.createNotificationChannels(this);
    IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      // From API 33, the receiver is registered as not exported with a flag.
      registerReceiver(stateReceiver, filter, null, null, Context.RECEIVER_NOT_EXPORTED);
    } else {
      // Before API 33, the receiver is protected by an app-specific permission. The package name
      // is tried first, then on Android 10+ the op package name; the service throws if neither is
      // granted.
      String permission =
          getApplicationContext().getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
      if (ContextHelper.checkPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
        boolean granted = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          permission = getOpPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
          granted = ContextHelper.checkPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
        }
        if (!granted) {
          throw new RuntimeException("Permission " + permission
              + " is required by your application to receive broadcasts, please add it to your manifest");
        }
      }
      registerReceiver(stateReceiver, filter, permission, null);
    }
    // MainActivity treats a non-null callback as "the service is running".
    UiBridge.serviceCallback = new ServiceCallback(this);
  }

  // STICKY : si le système tue le service, il le recrée.
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Without scan permission, watching is cleared so BootReceiver will not restart it, and
    // NOT_STICKY stops the system from recreating it.
    if (!Permissions.hasScanPermissions(this)) {
      prefs.preferences.edit().putBoolean("watching", false).apply();
      stopSelf();
      return START_NOT_STICKY;
    }

    int fgsType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
        ? ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
        : 0;
    // Snooze only changes the title here; its effect on alerts is checked per result in
    // handleScanResult.
    long snoozeUntil = prefs.preferences.getLong("snoozeUntil", 0);
    boolean inSnooze = snoozeUntil > System.currentTimeMillis();
    NotificationBuilder builder = new NotificationBuilder(this, "veille");
    Notification base = builder.notification;
    base.icon = R.drawable.ic_stat_veille;
    builder.contentTitle = NotificationBuilder.limitLength(inSnooze ? "Alertes en pause" : "Veille active");
    builder.contentText = NotificationBuilder.limitLength("Recherche de lunettes connectées autour de vous.");
    base.flags |= Notification.FLAG_ONGOING_EVENT;
    builder.showWhen = false;
    builder.contentIntent = PendingIntent.getActivity(this, 0,
        new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    // Request code 1 keeps the stop action distinct from the snooze action's code 2.
    builder.actions.add(new NotificationAction("Arrêter",
        PendingIntent.getBroadcast(this, 1,
            new Intent(this, ActionReceiver.class).setAction("fr.lorlenia.detecteur_lunettes.STOP"),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)));
    Notification notification = builder.build();
    // The foreground type is passed only from Android 10; older versions use the plain call with
    // notification id 1.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      ForegroundStarter.startForegroundApi34(this, notification, fgsType);
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      ForegroundStarter.startForegroundApi29(this, notification, fgsType);
    } else {
      // Le ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE n'existe pas avant Android 10 (Api 29)
      startForeground(1, notification);
    }
    // Persisted so BootReceiver and the snooze action know to restart the service.
    prefs.preferences.edit().putBoolean("watching", true).apply();
    foreground = UiBridge.listener != null;
    // Sent before restartScan so that its "bluetoothOff" or "permissionMissing" is what stays.
    UiBridge.sendStatus("watching");
    restartScan();
    // Removing before posting keeps repeated start commands from stacking timers; the first check
    // runs after 15 s.
    handler.removeCallbacks(periodicTask);
    handler.postDelayed(periodicTask, 15_000);
    return START_STICKY;
  }

  @Override
  public void onDestroy() {
    // Stops periodicTask and any other pending posts from running on a destroyed service.
    handler.removeCallbacksAndMessages(null);
    if (scanning) {
      try {
        BluetoothManager bm = getSystemService(BluetoothManager.class);
        BluetoothAdapter adapter = bm != null ? bm.getAdapter() : null;
        if (adapter != null) {
          BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
          if (scanner != null) {
            scanner.stopScan(scanCallback);
          }
        }
      } catch (Exception ignored) {
      }
      scanning = false;
    }
    //Debut historique
    for (Sighting sighting : tracker.snapshot()) {
      history.save(sighting.toJson());
    }
    //Fin historique
    try {
      unregisterReceiver(stateReceiver);
    } catch (Exception ignored) {
    }
    // Cleared first so the screen's next resume reads "stopped", then the stopped state and an
    // empty list are pushed to any open screen.
    UiBridge.serviceCallback = null;
    UiBridge.sendStatus("stopped");
    UiBridge.sendSightings("[]");
    super.onDestroy();
  }

  /** Arme (ou réarme) le scan avec les filtres constructeur. */
  public void restartScan() {
    // The old scan is stopped first so a changed foreground flag takes effect as a new scan mode.
    if (scanning) {
      try {
        BluetoothManager bm = getSystemService(BluetoothManager.class);
        BluetoothAdapter adapter = bm != null ? bm.getAdapter() : null;
        if (adapter != null) {
          BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
          if (scanner != null) {
            scanner.stopScan(scanCallback);
          }
        }
      } catch (Exception ignored) {
      }
      scanning = false;
    }
    BluetoothManager bm = getSystemService(BluetoothManager.class);
    BluetoothAdapter adapter = bm != null ? bm.getAdapter() : null;
    // With no adapter or Bluetooth off, scanning stays false and the screen shows bluetoothOff.
    if (adapter == null || !adapter.isEnabled()) {
      UiBridge.sendStatus("bluetoothOff");
      return;
    }
    BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
    if (scanner == null) {
      return;
    }
    // One filter per vendor. The empty data array matches any payload with that company ID, and a
    // result passes if any filter matches.
    List<ScanFilter> filters = new ArrayList<>(Vendors.all.size());
    for (Vendor vendor : Vendors.all) {
      filters.add(
          new ScanFilter.Builder()
              .setManufacturerData(vendor.companyId, new byte[] {})
              .build());
    }
    int scanMode =
        foreground ? ScanSettings.SCAN_MODE_LOW_LATENCY : ScanSettings.SCAN_MODE_LOW_POWER;
    ScanSettings settings = new ScanSettings.Builder().setScanMode(scanMode).build();
    try {
      scanner.startScan(filters, settings, scanCallback);
      scanning = true;
      // A successful start overrides an earlier bluetoothOff or permissionMissing status.
      UiBridge.sendStatus("watching");
    } catch (SecurityException e) {
      // Autorisation Bluetooth retirée après le démarrage du service.
      UiBridge.sendStatus("permissionMissing");
    }
  }

  /** Traite un résultat de scan : met à jour les entrevues et alerte si besoin. */
  public static void handleScanResult(ScanService service, ScanResult result) {
    ScanRecord scanRecord = result.getScanRecord();
    if (scanRecord == null) {
      return;
    }
    SparseArray<byte[]> manufacturerData = scanRecord.getManufacturerSpecificData();
    if (manufacturerData == null) {
      return;
    }
    int size = manufacturerData.size();
    // One advertisement can carry several company IDs; each known one updates its own sighting,
    // and unknown ones are skipped.
    for (int i = 0; i < size; i++) {
      Vendor vendor = Vendors.byCompanyId.get(manufacturerData.keyAt(i));
      if (vendor == null) {
        continue;
      }
      SightingTracker tracker = service.tracker;
      int companyId = vendor.companyId;
      String address = result.getDevice().getAddress();
      int rssi = result.getRssi();
      SharedPreferences prefs = service.prefs.preferences;
      int threshold = prefs.getInt("threshold", -80);
      boolean alertEnabled;
      // Glasses always alert; Meta devices alert by default; other kinds only when enabled.
      switch (vendor.kind) {
        case CAMERA_GLASSES:
          alertEnabled = true;
          break;
        case META_DEVICE:
          alertEnabled = prefs.getBoolean("alertAmbiguous", true);
          break;
        default:
          alertEnabled = prefs.getBoolean("alertHeadsets", false);
          break;
      }
      boolean snoozed = prefs.getLong("snoozeUntil", 0L) > System.currentTimeMillis();
      // Uses the tracker's clock, so the 3-minute window follows that clock, not
      // System.currentTimeMillis.
      long now = tracker.clock.invoke();
      Sighting sighting = tracker.sightings.get(companyId);
      // Une entrevue est reprise si le constructeur a été vu il y a moins de 3 minutes.
      boolean isNew = sighting == null || now - sighting.lastSeen > 180_000L;
      // Example: lastSeen 100,000 and now 250,000 gives a gap of 150,000, so the sighting is
      // resumed; at now 300,001 the gap of 200,001 creates a fresh sighting with a new id and
      // alerted still false, so it can alert again.
      if (isNew) {
        sighting = new Sighting(tracker.nextId++, companyId, now, now, rssi, rssi);
        tracker.sightings.put(companyId, sighting);
      }
      sighting.lastSeen = now;
      sighting.lastRssi = rssi;
      if (rssi > sighting.maxRssi) {
        sighting.maxRssi = rssi;
      }
      // Changing addresses from the same vendor collect in one sighting instead of creating new
      // ones.
      sighting.addresses.add(address);
      // Alerts at most once per sighting. Example: threshold -80 alerts at rssi -70 (-70 >= -80)
      // but not at -85.
      boolean shouldAlert = !sighting.alerted && alertEnabled && !snoozed && rssi >= threshold;
      if (shouldAlert) {
        sighting.alerted = true;
      }
      // History is written on creation and on alert, not on every update.
      if (isNew || shouldAlert) {
        service.history.save(sighting.toJson());
      }
      if (shouldAlert) {
        boolean sound = prefs.getBoolean("sound", false);
        Vendor alertVendor = Vendors.byCompanyId.get(sighting.companyId);
        if (alertVendor != null) {
          String title;
          switch (alertVendor.kind) {
            case CAMERA_GLASSES:
              title = "Lunettes à caméra à proximité";
              break;
            case META_DEVICE:
              title = "Appareil Meta à proximité";
              break;
            default:
              title = "Casque à caméras à proximité";
              break;
          }
          int lastRssi = sighting.lastRssi;
          // Labels by last RSSI: -55 gives "très proche", -70 "proche", -80 "dans les parages",
          // -95 "loin".
          String text = alertVendor.name + " · " + (lastRssi >= -60 ? "très proche"
              : lastRssi >= -75 ? "proche" : lastRssi >= -88 ? "dans les parages" : "loin");
          // Sound or vibration is chosen by picking one of two channels.
          String channel = sound ? "alerte_son" : "alerte_vibreur";
          NotificationBuilder builder = new NotificationBuilder(service, channel);
          Notification base = builder.notification;
          base.icon = R.drawable.ic_stat_veille;
          builder.contentTitle = NotificationBuilder.limitLength(title);
          builder.contentText = NotificationBuilder.limitLength(text);
          builder.category = "status";
          builder.priority = Notification.PRIORITY_HIGH;
          base.flags |= Notification.FLAG_AUTO_CANCEL;
          builder.contentIntent = PendingIntent.getActivity(service, 0,
              new Intent(service, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
              PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
          builder.actions.add(new NotificationAction("Pause 1 h",
              PendingIntent.getBroadcast(service, 2,
                  new Intent(service, ActionReceiver.class)
                      .setAction("fr.lorlenia.detecteur_lunettes.SNOOZE_1H"),
                  PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)));
          Notification notification = builder.build();
          try {
            // Un identifiant de notification par constructeur.
            new NotificationManagerWrapper(service).notify((sighting.companyId & 0xfff) + 1000, notification);
          } catch (SecurityException ignored) {
          }
        }
      }
    }
    // Called after every result but throttled to once per second inside publishSightings.
    service.publishSightings(false);
  }

  /**
   * A single instance, so stopScan receives the same callback object that startScan registered.
   */
  public final ScanResultCallback scanCallback = new ScanResultCallback(this);

  /** Publie les entrevues en JSON, au plus une fois par seconde sauf si forcé. */
  public void publishSightings(boolean force) {
    long now = System.currentTimeMillis();
    // lastPublishTime starts at 0, so the first call always publishes; later calls within 1000 ms
    // are dropped unless forced.
    if (!force && now - lastPublishTime < 1000) return;
    // Updated only when publishing, so dropped calls do not push the window forward.
    lastPublishTime = now;
    JSONArray array = new JSONArray();
    for (Sighting sighting : tracker.snapshot()) array.put(sighting.toJson());
    UiBridge.sendSightings(array.toString());
  }

  /**
   * Zero means "never published".
   */
  public long lastPublishTime = 0L;

  /**
   * Registered in onCreate and unregistered in onDestroy.
   */
  public final BluetoothStateReceiver stateReceiver = new BluetoothStateReceiver(this);

  /**
   * First posted 15 s after each start command.
   */
  public final PeriodicCheck periodicTask = new PeriodicCheck(this);
}
