/*
 * Application that owns a single ReactNativeHost and returns it from getReactNativeHost. The host
 * turns developer support on only in debug builds.
 */
package com.renmetro.Dashboard;

import android.app.Application;

import com.calbera.MkiVideoPackage;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.renmetro.Dashboard.ActivityStarter.ActivityStarterPackage;
import com.renmetro.Dashboard.WifiModule.HotspotManagerPackage;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {
  private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
    @Override
    public boolean getUseDeveloperSupport() {
      return BuildConfig.DEBUG;
    }

    @Override
    protected List<ReactPackage> getPackages() {
      // Builds a new list and new package instances on every call: the core package, then the
      // activity starter, hotspot and video packages.
      return Arrays.asList(
          new MainReactPackage(),
          new ActivityStarterPackage(),
          new HotspotManagerPackage(),
          new MkiVideoPackage());
    }
  };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }
}
