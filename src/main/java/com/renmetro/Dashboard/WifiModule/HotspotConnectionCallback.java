/*
 * Reports whether a hotspot connection attempt succeeded, or which ConnectionError it hit.
 */
package com.renmetro.Dashboard.WifiModule;

public interface HotspotConnectionCallback {
  void onSuccess();
  void onError(ConnectionError error);
}
