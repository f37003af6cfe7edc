/*
 * Static Wi-Fi helpers for the hotspot code: comparing the current connection's SSID, stripping
 * quotes, and finding the highest saved network priority.
 */
package com.renmetro.Dashboard.WifiModule;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.List;

public class MKIWifiUtils {
  public static boolean isConnectedToSSID(WifiManager wifiManager, String SSID) {
    String currentSSID = wifiManager.getConnectionInfo().getSSID();
    return MKIWifiUtils.trimQuotes(currentSSID).equals(SSID);
  }

  public static String trimQuotes(String original) {
    // Strips every leading and trailing double quote, so ""Cam" becomes Cam; null or empty input
    // is returned unchanged.
    return original != null && !original.isEmpty() ?  original.replaceAll("^\"*", "").replaceAll("\"*$", "") : original;
  }

  public static int getMaxPriority(WifiManager wifiManager) {
    // Starting at 0 means the result is never negative.
    int maxPriority = 0;
    if (wifiManager == null) {
      return 0;
    }

    List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
    if (configuredNetworks == null) {
      return 0;
    }

    for (WifiConfiguration wifiConfiguration : configuredNetworks) {
      if (wifiConfiguration.priority > maxPriority) {
        maxPriority = wifiConfiguration.priority;
      }
    }

    return maxPriority;
  }
}
