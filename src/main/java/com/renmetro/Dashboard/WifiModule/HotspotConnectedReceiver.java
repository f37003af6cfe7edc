/*
 * Watches network-state broadcasts for a connection to one SSID and reports the outcome through
 * HotspotConnectionCallback. Construction arms a timeout on a shared Handler; if it fires, the
 * callback gets TIMEOUT_OCCURRED, and each broadcast showing the SSID connected calls onSuccess.
 * The owner registers the receiver for NETWORK_STATE_CHANGED_ACTION and calls
 * cancelOngoingTimeouts when finished.
 */
package com.renmetro.Dashboard.WifiModule;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;

public class HotspotConnectedReceiver extends BroadcastReceiver {

  private final WifiManager wifiManager;
  private final String SSID;
  private int millisecondsTimeout;
  /**
   * Static, so every instance shares one Handler, tied to the looper of the thread that first
   * loads this class.
   */
  private static Handler timeoutHandler = new Handler();
  private final HotspotConnectionCallback callback;

  public HotspotConnectedReceiver(WifiManager wifiManager, String SSID, int millisecondsTimeout, HotspotConnectionCallback callback) {
    // Held strongly: nothing else holds the callback, and the attempt must settle after a garbage
    // collection. Unregistering cancels the timeout, which releases it.
    this.callback = callback;
    this.wifiManager = wifiManager;
    this.SSID = SSID;
    this.millisecondsTimeout = millisecondsTimeout;
    startTimeoutHandler();
  }

  public void cancelOngoingTimeouts() {
    timeoutHandler.removeCallbacks(timeoutRunnable);
  }

  private void startTimeoutHandler() {
    cancelOngoingTimeouts();
    timeoutHandler.postDelayed(timeoutRunnable, millisecondsTimeout);
  }

  /**
   * Field initializers run before the constructor body, so this is already set when
   * startTimeoutHandler posts it.
   */
  private final Runnable timeoutRunnable = new Runnable() {
    @Override
    public void run() {
      if (callback != null) {
        callback.onError(ConnectionError.TIMEOUT_OCCURRED);
      }
      timeoutHandler.removeCallbacks(this);
    }
  };

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();

    if (!WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
      return;
    }

    if (MKIWifiUtils.isConnectedToSSID(wifiManager, SSID)) {
      if (callback == null) {
        return;
      }
      callback.onSuccess();
    }
  }
}
