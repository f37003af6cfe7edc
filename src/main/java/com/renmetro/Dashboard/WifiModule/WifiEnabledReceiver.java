/*
 * Broadcast receiver that reads the Wi-Fi state extra and forwards only the enabled state to the
 * callback given at construction.
 */
package com.renmetro.Dashboard.WifiModule;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

public final class WifiEnabledReceiver extends BroadcastReceiver {
    final WifiEnabledCallback wifiStateCallback;

    public WifiEnabledReceiver(WifiEnabledCallback wifiStateCallback) {
        this.wifiStateCallback = wifiStateCallback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra yields 0, which is not WIFI_STATE_ENABLED, so the callback is skipped;
        // each enabled broadcast triggers it again.
        int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
        if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
            wifiStateCallback.onWifiEnabled();
        }
    }
}
