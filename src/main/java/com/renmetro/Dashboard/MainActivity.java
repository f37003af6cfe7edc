/*
 * Main screen of the React Native Navigation app. It applies the app theme, shows the splash
 * layout, and passes configuration changes on to the React instance manager.
 */
package com.renmetro.Dashboard;

import android.content.res.Configuration;
import android.os.Bundle;

import com.reactnativenavigation.NavigationActivity;

public class MainActivity extends NavigationActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The theme is set before super.onCreate so that it takes effect.
    setTheme(R.style.AppTheme);
    super.onCreate(savedInstanceState);
    setSplashLayout();
  }

  private void setSplashLayout() {
    setContentView(R.layout.splash);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    ((MainApplication) getApplication()).getReactNativeHost().getReactInstanceManager().onConfigurationChanged(this, newConfig);
  }
}
