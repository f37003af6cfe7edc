// Stand-in for react-native-navigation's NavigationActivity (served only as source for Gradle's
// Android plug-in): the activity MainActivity extends, forwarding its resume, pause and destroy to
// the React instance manager.
package com.reactnativenavigation;

import android.app.Activity;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;

public class NavigationActivity extends Activity implements DefaultHardwareBackBtnHandler {
  @Override
  protected void onResume() {
    super.onResume();
    getReactInstanceManager().onHostResume(this, this);
  }

  @Override
  protected void onPause() {
    super.onPause();
    getReactInstanceManager().onHostPause(this);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    getReactInstanceManager().onHostDestroy(this);
  }

  @Override
  public void invokeDefaultOnBackPressed() {
    super.onBackPressed();
  }

  private ReactInstanceManager getReactInstanceManager() {
    return ((ReactApplication) getApplication()).getReactNativeHost().getReactInstanceManager();
  }
}
