/*
 * Exposes one call to React Native under the name ActivityStarter: opening the system Wi-Fi
 * settings screen.
 */
package com.renmetro.Dashboard.ActivityStarter;

import android.content.Intent;
import android.provider.Settings;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

class ActivityStarterModule extends ReactContextBaseJavaModule {
    ActivityStarterModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    void navigateToWifiSettings() {
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        // Needed because the activity is started from the application context rather than from an
        // Activity, and Android refuses that without a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ReactApplicationContext context = getReactApplicationContext();
        if (context != null) {
            context.startActivity(intent);
        }
    }

    @Override
    public String getName() {
        return "ActivityStarter";
    }
}
