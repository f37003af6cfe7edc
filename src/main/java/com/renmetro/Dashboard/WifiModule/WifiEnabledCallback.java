/*
 * Callback that a receiver invokes when Wi-Fi reports the enabled state.
 */
package com.renmetro.Dashboard.WifiModule;

public interface WifiEnabledCallback {
    void onWifiEnabled();
}
