// Stand-in for the phone's Wi-Fi hardware and the camera's hotspot, played through Robolectric's shadows.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.ConnectivityManager.NetworkCallback;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.time.Duration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Simulates the phone's Wi-Fi and the camera's hotspot in shared static state that tests drive
 * with hotspot, wifi, grant, sdk and timeout. Each step with a new Host resets that state,
 * broadcasts Wi-Fi enabled once the app turns it on, then posts join on the main looper. join
 * answers each pending callback whose requested SSID matches the hotspot with onAvailable, once
 * each. For the older saved-network path, it fills in the connection and active-network info from
 * the last enabled matching configuration, then broadcasts a network-state change.
 */
public class WifiDevice {
  private static Host host;
  private static String hotspot;
  private static boolean on;
  private static int joinedId;
  private static final Set<NetworkCallback> answered = new HashSet<>();

  /** That hotspot appears; the device joins it when the app asks for it. */
  public static void hotspot(String ssid) {
    hotspot = ssid;
  }

  /** The minute of a connection request's timeout passes at once. */
  public static void timeout() {
    for (NetworkCallback callback : requests().keySet()) {
      answered.add(callback);
      callback.onUnavailable();
    }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
  }

  public static void wifi(boolean enabled) {
    wifi().setWifiEnabled(enabled);
    on = enabled;
  }

  public static void grant(String permission) {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
  }

  /** Runs as that Android version; Robolectric restores the real one before the next test. */
  public static void sdk(int level) {
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", level);
  }

  public static void step(Host current) {
    if (host != current) {
      host = current;
      hotspot = null;
      joinedId = -1;
      answered.clear();
      on = wifi().isWifiEnabled();
    }
    if (!on && wifi().isWifiEnabled()) {
      // The app turned Wi-Fi on: the system reports it.
      on = true;
      host.print("device wifi on");
      RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
          .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
    }
    // After the broadcasts just sent have been delivered.
    new Handler(Looper.getMainLooper()).post(WifiDevice::join);
  }

  private static void join() {
    if (hotspot == null || !on) {
      return;
    }
    for (Map.Entry<NetworkCallback, String> request : requests().entrySet()) {
      if (request.getValue().equals(hotspot) && answered.add(request.getKey())) {
        host.print("device joined " + hotspot);
        request.getKey().onAvailable(ShadowNetwork.newInstance(100));
      }
    }
    // Before Q: the network the app saved and enabled last.
    WifiManager wifi = wifi();
    int id = shadowOf(wifi).getLastEnabledNetwork() == null ? -1 : shadowOf(wifi).getLastEnabledNetwork().first;
    WifiConfiguration config = shadowOf(wifi).getWifiConfiguration(id);
    if (config != null && id != joinedId && shadowOf(wifi).isNetworkEnabled(id) && config.SSID.equals("\"" + hotspot + "\"")) {
      joinedId = id;
      host.print("device joined " + hotspot);
      WifiInfo info = ShadowWifiInfo.newInstance();
      shadowOf(info).setSSID(config.SSID);
      shadowOf(info).setNetworkId(joinedId);
      shadowOf(wifi).setConnectionInfo(info);
      shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
          ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
      RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
    }
  }

  /** The SSIDs asked for by registered callbacks that have no answer yet. */
  private static Map<NetworkCallback, String> requests() {
    Map<NetworkCallback, Object> registrations = ReflectionHelpers.getStaticField(ShadowConnectivityManager.class, "networkCallbacks");
    Map<NetworkCallback, String> requests = new LinkedHashMap<>();
    registrations.forEach((callback, registration) -> {
      NetworkRequest request = ReflectionHelpers.getField(registration, "request");
      if (request != null && request.getNetworkSpecifier() instanceof WifiNetworkSpecifier && !answered.contains(callback)) {
        requests.put(callback, ((WifiNetworkSpecifier) request.getNetworkSpecifier()).ssidPatternMatcher.getPath());
      }
    });
    return requests;
  }

  private static WifiManager wifi() {
    return RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
  }
}
