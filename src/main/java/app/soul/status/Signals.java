/*
 * Collects device status readings and turns them into display strings through value(key): time,
 * battery level and charge state, Wi-Fi, cell signal, Bluetooth and notification count. start()
 * registers a broadcast receiver, a default network callback, a media route callback and two
 * telephony listeners. Each callback updates cached fields, then calls changed(). changed() is
 * static and shared by every instance: it posts one main-thread dispatch and ignores further calls
 * until that dispatch runs, so a burst of events reaches the listeners once. close() undoes each
 * registration that start() recorded as successful.
 */
package app.soul.status;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaRouter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/** Battery, charging, Wi-Fi, network, Cell, BT and Notices signals. */
final class Signals {
  /**
   * Each of these seven names has its own case in value(); any other key falls through to
   * Indicators.value.
   */
  static final String[] KEYS = Indicators.keys(
      "Time", "Battery", "Charging", "Wi-Fi", "Mobile", "Notifications", "Bluetooth");
  /**
   * The copy-on-write set lets a listener be added or removed while dispatch is iterating, and it
   * stores a given Runnable only once.
   */
  static final Set<Runnable> listeners = new CopyOnWriteArraySet<>();
  static final Handler main = new Handler(Looper.getMainLooper());
  private static final Runnable dispatch = () -> {
    // The flag is cleared before the listeners run, so a changed() call made during or after them
    // schedules a new dispatch instead of being dropped.
    synchronized (Signals.class) {
      scheduled = false;
    }
    for (Runnable r : listeners) r.run();
  };
  private static boolean scheduled;

  /** Coalesces changes into one dispatch per 120ms. */
  static synchronized void changed() {
    if (scheduled) return;
    scheduled = true;
    // For example, events at 0, 30 and 90ms all lead to a single dispatch about 120ms after the
    // first.
    main.postDelayed(dispatch, 120);
  }

  final Context c;
  final WifiManager wifi;
  final TelephonyManager tel;
  final ConnectivityManager cm;
  /**
   * battery is a percentage from 0 to 100, or -1 when unknown; batteryStatus keeps the raw
   * BatteryManager status extra and stays -1 until the first battery broadcast.
   */
  int battery = -1, batteryStatus = -1;
  /**
   * Last bar count from the signal listener, used as a fallback when a live signal-strength read
   * returns null.
   */
  int level = -1;
  boolean closed;
  boolean routeListening, callListening, networkListening, listening;
  private boolean powerKnown, powered;

  Signals(Context c) {
    this.c = c;
    wifi = this.c.getApplicationContext().getSystemService(WifiManager.class);
    TelephonyManager service = this.c.getSystemService(TelephonyManager.class);
    if (service != null) {
      // Telephony is bound to the default data subscription when it is valid; otherwise the plain
      // service is used.
      int id = SubscriptionManager.getDefaultDataSubscriptionId();
      if (SubscriptionManager.isValidSubscriptionId(id)) service = service.createForSubscriptionId(id);
    }
    tel = service;
    cm = this.c.getSystemService(ConnectivityManager.class);
  }

  /**
   * chargeStart is stamped only on a change from unpowered to powered, and only if the source is a
   * connect broadcast or power was already known. The first battery reading after registration
   * therefore records an already-plugged device without making it look freshly connected.
   */
  void power(boolean now, boolean fromBroadcast) {
    if (now && !powered && (fromBroadcast || powerKnown)) chargeStart = SystemClock.uptimeMillis();
    if (!now) chargeStart = -10000;
    powered = now;
    powerKnown = true;
  }

  boolean powered() {
    return powered;
  }

  final MediaRouter.SimpleCallback routes = new MediaRouter.SimpleCallback() {
    @Override
    public void onRouteSelected(MediaRouter router, int type, MediaRouter.RouteInfo info) {
      changed();
    }

    @Override
    public void onRouteUnselected(MediaRouter router, int type, MediaRouter.RouteInfo info) {
      changed();
    }
  };
  /**
   * Raw state extra from the hotspot broadcast, -1 until one arrives.
   */
  int hotspot = -1;
  final PhoneStateListener calls = new PhoneStateListener() {
    @Override
    public void onCallStateChanged(int state, String number) {
      // The off-hook state is passed on only while this instance is open and hosted by BarService.
      if (!closed && c instanceof BarService)
        LiveActivities.phoneState(c, state == TelephonyManager.CALL_STATE_OFFHOOK);
      changed();
    }

    @Override
    public void onServiceStateChanged(ServiceState serviceState) {
      changed();
    }
  };

  /** When the battery last reached 100% while plugged in. */
  long fullStart = -10000;
  /** When power was last connected; reset on disconnect. */
  long chargeStart = -10000;

  final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context ctx, Intent in) {
      String action = in.getAction();
      if (c instanceof BarService) {
        if (Intent.ACTION_SCREEN_OFF.equals(action) || Intent.ACTION_SCREEN_ON.equals(action)
            || Intent.ACTION_USER_PRESENT.equals(action)) {
          ((BarService) c).recordScreen(action);
        }
      }
      if (Indicators.AP.equals(in.getAction()))
        hotspot = in.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
      if (Intent.ACTION_POWER_CONNECTED.equals(in.getAction())) power(true, true);
      if (Intent.ACTION_POWER_DISCONNECTED.equals(in.getAction())) power(false, true);
      if (Intent.ACTION_BATTERY_CHANGED.equals(in.getAction())) {
        int scale = in.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
        int lvl = in.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int previous = battery;
        // Example: level 45 on a scale of 50 gives 90; a zero scale or a missing level gives -1.
        battery = scale > 0 && lvl >= 0 ? lvl * 100 / scale : -1;
        // fullStart is stamped only when the level rises from a known value below 100 to exactly
        // 100 while plugged in.
        if (previous >= 0 && previous < 100 && battery == 100 && in.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0)
          fullStart = SystemClock.uptimeMillis();
        batteryStatus = in.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        power(in.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0, false);
      }
      // Every received broadcast, including time ticks and screen changes, requests a dispatch.
      changed();
    }
  };
  final ConnectivityManager.NetworkCallback network = new ConnectivityManager.NetworkCallback() {
    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
      changed();
    }

    @Override
    public void onLost(Network network) {
      changed();
    }
  };
  final PhoneStateListener phone = new PhoneStateListener() {
    @Override
    public void onSignalStrengthsChanged(SignalStrength strength) {
      level = strength == null ? -1 : strength.getLevel();
      changed();
    }
  };

  /**
   * Each registration that can throw is guarded, and its flag is set only on success, so close()
   * unregisters just those. The receiver itself is always registered.
   */
  void start() {
    try {
      c.getSystemService(MediaRouter.class)
          .addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, routes, 0);
      routeListening = true;
    } catch (RuntimeException ignored) {
    }
    IntentFilter changes = new IntentFilter();
    for (String s : new String[] {
        Intent.ACTION_POWER_CONNECTED, Intent.ACTION_POWER_DISCONNECTED,
        Intent.ACTION_BATTERY_CHANGED, Intent.ACTION_TIME_TICK, Intent.ACTION_TIME_CHANGED,
        Intent.ACTION_TIMEZONE_CHANGED, WifiManager.RSSI_CHANGED_ACTION,
        WifiManager.NETWORK_STATE_CHANGED_ACTION, BluetoothAdapter.ACTION_STATE_CHANGED,
        Indicators.AP, Intent.ACTION_AIRPLANE_MODE_CHANGED,
        Intent.ACTION_SCREEN_ON,
        Intent.ACTION_SCREEN_OFF, Intent.ACTION_USER_PRESENT
    }) changes.addAction(s);
    if (Build.VERSION.SDK_INT >= 33)
      c.registerReceiver(receiver, changes, Context.RECEIVER_EXPORTED);
    else c.registerReceiver(receiver, changes);
    try {
      cm.registerDefaultNetworkCallback(network);
      networkListening = true;
    } catch (RuntimeException ignored) {
    }
    listenCalls();
    try {
      tel.listen(phone, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
      listening = true;
    } catch (RuntimeException ignored) {
    }
  }

  /** Arms the call and service state listener once, unless closed. */
  void listenCalls() {
    // The guard turns repeated calls into no-ops.
    if (closed || callListening) return;
    try {
      tel.listen(calls, PhoneStateListener.LISTEN_CALL_STATE
          | PhoneStateListener.LISTEN_SERVICE_STATE);
      callListening = true;
    } catch (RuntimeException ignored) {
    }
  }

  void close() {
    // closed is set first, so late call callbacks skip LiveActivities; the call indicator is then
    // cleared explicitly.
    closed = true;
    if (c instanceof BarService) LiveActivities.phoneState(c, false);
    if (routeListening) c.getSystemService(MediaRouter.class).removeCallback(routes);
    if (callListening) try {
      tel.listen(calls, PhoneStateListener.LISTEN_NONE);
    } catch (RuntimeException ignored) {
    }
    // The receiver is unregistered unconditionally, so close() must follow start() and run only
    // once.
    c.unregisterReceiver(receiver);
    if (networkListening) cm.unregisterNetworkCallback(network);
    if (listening) try {
      tel.listen(phone, PhoneStateListener.LISTEN_NONE);
    } catch (RuntimeException ignored) {
    }
  }

  /** Signal level of one SIM. */
  static final class Radio {
    final int strength;
    final String badge;

    Radio(int strength, String badge) {
      this.strength = strength;
      this.badge = badge;
    }
  }

  /**
   * Returns one Radio per active subscription whose strength can be read, each with an empty
   * badge. An exception partway through keeps the radios already added.
   */
  List<Radio> radios() {
    List<Radio> result = new ArrayList<>();
    try {
      SubscriptionManager manager = c.getSystemService(SubscriptionManager.class);
      List<SubscriptionInfo> subscriptions = manager == null ? null
          : manager.getActiveSubscriptionInfoList();
      if (subscriptions != null) for (SubscriptionInfo info : subscriptions) {
        SignalStrength strength = tel.createForSubscriptionId(
            info.getSubscriptionId()).getSignalStrength();
        if (strength != null) result.add(new Radio(strength.getLevel(), ""));
      }
    } catch (RuntimeException ignored) {
    }
    // If no subscription gave a reading, the result falls back to a single radio from cellLevel()
    // when that level is known.
    if (result.isEmpty() && cellLevel() >= 0) result.add(new Radio(cellLevel(), ""));
    return result;
  }

  int cellLevel() {
    try {
      SignalStrength signal = tel.getSignalStrength();
      // A live reading is preferred; otherwise the listener's last level is used. A rejected read
      // gives -1.
      return signal == null ? level : signal.getLevel();
    } catch (RuntimeException ignored) {
      return -1;
    }
  }

  int wifiLevel() {
    try {
      WifiInfo info = wifi.getConnectionInfo();
      // An RSSI at or below -127 is treated as no reading; otherwise it maps onto levels 0 to 4.
      return info == null || info.getRssi() <= -127 ? -1
          : WifiManager.calculateSignalLevel(info.getRssi(), 5);
    } catch (RuntimeException ignored) {
      return -1;
    }
  }

  /**
   * null marks a value that is unknown or unreadable. An empty string marks a known state with no
   * text, such as Wi-Fi or Bluetooth switched off.
   */
  String value(String key) {
    try {
      switch (key) {
        case "Time":
          // The clock follows the 24-hour setting and the first configured locale.
          return new SimpleDateFormat(DateFormat.is24HourFormat(c) ? "HH:mm" : "h:mm",
              c.getResources().getConfiguration().getLocales().get(0)).format(new Date());
        case "Battery": return battery >= 0 ? battery + "%" : null;
        case "Charging":
          // A charging status gives "Charging". Full, or any other status above 1, gives an empty
          // string. Unknown (1) or not yet received (-1) gives null.
          return batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING ? "Charging"
              : batteryStatus == BatteryManager.BATTERY_STATUS_FULL
              || batteryStatus > BatteryManager.BATTERY_STATUS_UNKNOWN ? "" : null;
        case "Wi-Fi": {
          if (wifi == null) return null;
          if (!wifi.isWifiEnabled()) return "";
          // A strength is shown only if some network has Wi-Fi transport; Wi-Fi that is enabled
          // but not connected returns an empty string.
          for (Network n : cm.getAllNetworks()) {
            NetworkCapabilities cap = cm.getNetworkCapabilities(n);
            if (cap == null || !cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) continue;
            WifiInfo info = wifi.getConnectionInfo();
            return info == null || info.getRssi() <= -127 ? "Wi-Fi · strength unavailable"
                : "Wi-Fi " + WifiManager.calculateSignalLevel(info.getRssi(), 5) + "/4";
          }
          return "";
        }
        case "Mobile":
          // Without a ready SIM the value is unknown; the bar count falls back to the listener
          // level as cellLevel() does.
          if (tel == null || tel.getSimState() != TelephonyManager.SIM_STATE_READY) return null;
          SignalStrength strength = tel.getSignalStrength();
          int bars = strength == null ? level : strength.getLevel();
          return bars >= 0 ? "Cell " + bars + "/4" : null;
        case "Bluetooth": {
          BluetoothAdapter bt = c.getSystemService(BluetoothManager.class).getAdapter();
          return bt == null ? null : bt.isEnabled() ? "BT on" : "";
        }
        case "Notifications":
          // The icon count is shown only while the notification listener is connected, the music
          // pulse is visible or live activities exist.
          return Notices.connected || MusicPulse.visible != null || LiveActivities.hasItems() ? Notices.icons.size() + "" : null;
        default: return Indicators.value(this, key);
      }
    } catch (RuntimeException ignored) {
      // A rejected service read leaves the value unknown.
      return null;
    }
  }
}
