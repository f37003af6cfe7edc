/*
 * Exposes calls to React Native as HotspotManager: join a hotspot by SSID and WPA2 passphrase,
 * leave it, and encrypt a secret with a certificate, settling each through a Promise. On Android Q
 * and later, joining is a ConnectivityManager network request built with a WifiNetworkSpecifier.
 * Earlier versions turn Wi-Fi on if needed, add a saved configuration, disable the other saved
 * networks, and wait for a broadcast receiver to see the SSID. Both paths bind the app process to
 * the joined network, and disconnectFrom undoes that binding and removes the saved configuration.
 * Failures reject with the MKI_HOTSPOT_ERROR code and a numeric ConnectionError code as the
 * message.
 */
package com.renmetro.Dashboard.WifiModule;

import android.Manifest;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HotspotManagerModule extends ReactContextBaseJavaModule {

    /**
     * Static and reassigned by each constructor, so the context of the most recently created
     * module is the one used.
     */
    private static ReactApplicationContext reactContext;
    private WifiManager mWifiManager;
    /**
     * Static, like networkCallback, so a new Q request replaces the callback left by one made
     * through any instance.
     */
    private static ConnectivityManager connectivityManager;
    private static ConnectivityManager.NetworkCallback networkCallback;

    private HotspotConnectedReceiver mHotspotConnectedReceiver;
    private WifiEnabledReceiver mWifiEnabledReceiver;
    private final String MKI_HOTSPOT_ERROR = "MKI_HOTSPOT_ERROR";
    /**
     * 60 seconds, used both as the Q network-request timeout and as the pre-Q wait for the
     * connection broadcast.
     */
    private final int TIMEOUT_IN_MILLISECONDS = 60000;

    public HotspotManagerModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        connectivityManager = (ConnectivityManager) getReactApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        mWifiManager = (WifiManager) getReactApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        // JavaScript reads this constant to recognise the code on rejected promises.
        constants.put(MKI_HOTSPOT_ERROR, MKI_HOTSPOT_ERROR);
        return constants;
    }

    void promiseRejectionWrapper(Promise promise, ConnectionError connectionError) {
        String errorCode = connectionError.codeForError();
        // The fixed code identifies this module, and the message names the failure; for example,
        // NETWORK_NOT_FOUND rejects with message 2002.
        promise.reject(MKI_HOTSPOT_ERROR, errorCode);
    }

    void promiseRejectionWrapper(Promise promise, WirelessOnboardingException exception) {
        String errorCode = exception.getErrorCode();
        promise.reject(MKI_HOTSPOT_ERROR, errorCode);
    }

    @ReactMethod
    public void connectTo(String SSID, String WPAPassphrase, Promise promise) {
        // The Q path checks no permissions up front; a missing CHANGE_WIFI_STATE permission
        // surfaces through the SecurityException catch in connectAndroidQHidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            connectAndroidQHidden(SSID, WPAPassphrase, promise);
        } else {
            // Fine location is checked before Wi-Fi state, so a caller lacking both gets 2006.
            if (ActivityCompat.checkSelfPermission(reactContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                promiseRejectionWrapper(promise, ConnectionError.MISSING_FINE_LOCATION_PERMISSION);
                return;
            }
            if (ActivityCompat.checkSelfPermission(reactContext, Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
                promiseRejectionWrapper(promise, ConnectionError.MISSING_ACCESS_WIFI_STATE_PERMISSION);
                return;
            }
            connectToWifiPreQ(SSID, WPAPassphrase, promise);
        }
    }

    @ReactMethod
    public void disconnectFrom(String SSID, Promise promise) {
        // The pending pre-Q timeout is cancelled first, so the earlier attempt's promise is not
        // rejected with TIMEOUT_OCCURRED after the disconnect.
        unregisterHotspotReceiver();
        // Without fine location permission no configuration is found, so nothing is removed.
        WifiConfiguration wifiConfiguration = getPreviouslyConfiguredWifi(mWifiManager, SSID);
        if (wifiConfiguration != null) {
            mWifiManager.removeNetwork(wifiConfiguration.networkId);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Null returns the process to the default network. Unregistering the Q callback
            // afterwards lets the system release the requested network.
            connectivityManager.bindProcessToNetwork(null);
            if (networkCallback != null) {
                connectivityManager.unregisterNetworkCallback(networkCallback);
                networkCallback = null;
            }
        } else {
            ConnectivityManager.setProcessDefaultNetwork(null);
        }
        // Resolves whether or not anything was connected.
        promise.resolve(null);
    }

    @ReactMethod
    public void encrypt(String secretToEncrypt, String encodedCertificate, String serialNumber, Promise promise) {
        String encrypted = "";
        try {
            // A WirelessOnboardingException rejects with that exception's own error code instead
            // of a ConnectionError code.
            encrypted = SecretEncrypter.encrypt(reactContext, secretToEncrypt, encodedCertificate, serialNumber);
        } catch (WirelessOnboardingException e) {
            promiseRejectionWrapper(promise, e);
            return;
        }
        promise.resolve(encrypted);
    }

    private void connectAndroidQHidden(String SSID, String WPAPassphrase, Promise promise) {
        if (connectivityManager == null) {
            promiseRejectionWrapper(promise, ConnectionError.CONNECTIVITY_MANAGER_BAD_INITIALIZATION);
            return;
        }

        // This path never switches Wi-Fi on itself; it rejects with 2001 instead.
        if (!mWifiManager.isWifiEnabled()) {
            promiseRejectionWrapper(promise, ConnectionError.COULD_NOT_TURN_ON_WIFI);
            return;
        }

        // Marking the SSID hidden lets the request match a network that does not broadcast its
        // name.
        WifiNetworkSpecifier.Builder networkSpecifierBuilder = new WifiNetworkSpecifier.Builder()
                .setSsid(SSID)
                .setWpa2Passphrase(WPAPassphrase)
                .setIsHiddenSsid(true);

        // Dropping the internet capability lets a hotspot with no internet access satisfy the
        // request.
        NetworkRequest networkRequest = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(networkSpecifierBuilder.build())
                .build();

        // The previous request callback is released before the static field is overwritten;
        // otherwise that request would stay registered with no way to reach it.
        if (networkCallback != null) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
        }

        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);

                // Binding sends all of the app's sockets over the hotspot even though it has no
                // internet; disconnectFrom removes the binding.
                boolean bound = connectivityManager.bindProcessToNetwork(network);
                if (bound) {
                    promise.resolve(null);
                } else {
                    promiseRejectionWrapper(promise, ConnectionError.COULD_NOT_BIND_TO_NETWORK);
                }
            }

            @Override
            public void onUnavailable() {
                super.onUnavailable();
                // Called when no matching network appears within the timeout passed to
                // requestNetwork below.
                promiseRejectionWrapper(promise, ConnectionError.NETWORK_NOT_FOUND);
            }
        };

        try {
            connectivityManager.requestNetwork(networkRequest, networkCallback, TIMEOUT_IN_MILLISECONDS);
        } catch (IllegalArgumentException e) {
            promiseRejectionWrapper(promise, ConnectionError.ILLEGAL_NETWORK_CONFIGURATION);
        } catch (SecurityException e) {
            promiseRejectionWrapper(promise, ConnectionError.MISSING_CHANGE_WIFI_STATE_PERMISSION);
        } catch (RuntimeException e) {
            promiseRejectionWrapper(promise, ConnectionError.RATE_LIMITED_CONNECTION_ATTEMPTS);
        }
    }


    private void unregisterHotspotReceiver() {
        if (mHotspotConnectedReceiver != null) {
            // The timeout is cancelled before unregistering, so a late TIMEOUT_OCCURRED cannot
            // reject a promise that has already settled. The field stays set, so repeated calls
            // land in the catch below.
            mHotspotConnectedReceiver.cancelOngoingTimeouts();
            try {
                reactContext.unregisterReceiver(mHotspotConnectedReceiver);
            } catch (IllegalArgumentException e) {
                // This occurs when we attempt to unregister the receiver when it was never registered
            }
        }
    }

    private void unregisterWifiEnabledReceiver() {
        if (mWifiEnabledReceiver != null) {
            try {
                reactContext.unregisterReceiver(mWifiEnabledReceiver);
            } catch (IllegalArgumentException e) {
                // same as above
            }
        }
    }

    private boolean bindTrafficToCurrentNetwork(ConnectivityManager connectivityManager) {
        Network activeNetwork = null;
        // Before M there is no getActiveNetwork, so the first Wi-Fi entry in getAllNetworks is
        // used, skipping networks whose info is null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Network[] allNetworks = connectivityManager.getAllNetworks();
            for (Network network : allNetworks) {
                NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                if (networkInfo == null) {
                    continue;
                }
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    activeNetwork = network;
                    break;
                }
            }
        } else {
            activeNetwork = connectivityManager.getActiveNetwork();
        }

        if (activeNetwork == null) {
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return connectivityManager.bindProcessToNetwork(activeNetwork);
        }
        // The pre-M counterpart of bindProcessToNetwork; like a missing network above, a failed
        // bind returns false.
        return ConnectivityManager.setProcessDefaultNetwork(activeNetwork);
    }

    private void startListeningForHotspotConnection(WifiManager wifiManager, String SSID, int millisecondsTimeout, Promise promise) {
        // The earlier receiver is cancelled and unregistered before the field is replaced;
        // otherwise its timeout would still fire.
        unregisterHotspotReceiver();
        // Constructing the receiver starts its timeout, so the clock runs from before registration
        // and before enableNetwork.
        mHotspotConnectedReceiver = new HotspotConnectedReceiver(wifiManager, SSID, millisecondsTimeout, new HotspotConnectionCallback() {
            @Override
            public void onSuccess() {
                // Unregistering first stops further broadcasts and the pending timeout; traffic is
                // then bound to the Wi-Fi network that is now active.
                unregisterHotspotReceiver();
                bindTrafficToCurrentNetwork(connectivityManager);
                promise.resolve(null);
            }

            @Override
            public void onError(ConnectionError connectionError) {
                unregisterHotspotReceiver();
                promiseRejectionWrapper(promise, connectionError);
            }
        });
        IntentFilter connectionIntentFilter = new IntentFilter();
        connectionIntentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        reactContext.registerReceiver(mHotspotConnectedReceiver, connectionIntentFilter);
    }

    private void connectToWifiPreQ(String SSID, String WPAPassphrase, Promise promise) {
        // Receivers from a previous attempt are torn down so that they cannot settle their own
        // promises while this attempt runs.
        unregisterHotspotReceiver();
        unregisterWifiEnabledReceiver();
        mWifiEnabledReceiver = new WifiEnabledReceiver(() -> {
            // When Wi-Fi was already on, this receiver was never registered, and the catch in
            // unregisterWifiEnabledReceiver absorbs the resulting exception.
            unregisterWifiEnabledReceiver();
            int newNetworkId = createNetworkConfiguration(mWifiManager, SSID, WPAPassphrase);
            // addNetwork returns -1 when it rejects the configuration.
            if (newNetworkId == -1) {
                promiseRejectionWrapper(promise, ConnectionError.COULD_NOT_CREATE_HOTSPOT_CONFIG);
                return;
            }
            disableAllNetworksExcept(mWifiManager, newNetworkId);

            // Registering the listener before enableNetwork means a connection broadcast sent
            // right after enabling is not missed.
            startListeningForHotspotConnection(mWifiManager, SSID, TIMEOUT_IN_MILLISECONDS, promise);

            boolean success = mWifiManager.enableNetwork(newNetworkId, true);
            // The just-started listener and its timeout are removed, so the promise is rejected
            // only once.
            if (!success) {
                unregisterHotspotReceiver();
                promiseRejectionWrapper(promise, ConnectionError.COULD_NOT_ENABLE_HOTSPOT_CONFIG);
            }
        });

        // With Wi-Fi already on, setup runs synchronously. Otherwise the receiver is registered
        // before setWifiEnabled(true), so the state-change broadcast is caught.
        if (mWifiManager.isWifiEnabled()) {
            mWifiEnabledReceiver.wifiStateCallback.onWifiEnabled();
        } else {
            IntentFilter wifiEnabledFilter = new IntentFilter();
            wifiEnabledFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            reactContext.registerReceiver(mWifiEnabledReceiver, wifiEnabledFilter);
            mWifiManager.setWifiEnabled(true);
        }
    }

    private int createNetworkConfiguration(WifiManager wifiManager, String SSID, String WPAPassphrase) {
        WifiConfiguration wifiConfiguration = getPreviouslyConfiguredWifi(wifiManager, SSID);
        // An existing entry with the same SSID is removed first, so addNetwork does not create a
        // duplicate.
        if (wifiConfiguration != null) {
            mWifiManager.removeNetwork(wifiConfiguration.networkId);
        }

        WifiConfiguration newConfiguration = new WifiConfiguration();
        // WifiConfiguration takes the SSID and passphrase wrapped in double quotes; for example,
        // Cam becomes "Cam".
        newConfiguration.SSID = String.format("\"%s\"", SSID);
        newConfiguration.preSharedKey = String.format("\"%s\"", WPAPassphrase);
        newConfiguration.hiddenSSID = true;
        // Rank above every other configured network
        newConfiguration.priority = MKIWifiUtils.getMaxPriority(mWifiManager) + 1;

        // For example, saved priorities 3 and 7 give 8; with none saved, or only negative ones,
        // the new network gets 1. Returns the new network id, or -1.
        return mWifiManager.addNetwork(newConfiguration);
    }

    // Returns false only when the fine location permission is missing
    private boolean disableAllNetworksExcept(WifiManager wifiManager, int networkID) {
        if (ActivityCompat.checkSelfPermission(reactContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        // A null or empty list leaves nothing to disable, and that counts as success.
        if (configuredNetworks == null || configuredNetworks.isEmpty()) {
            return true;
        }

        for (WifiConfiguration config: configuredNetworks) {
            if (config == null) {
                continue;
            }

            // Every other saved network is disabled, so the system cannot pick one of them while
            // the new one connects.
            if (config.networkId != networkID) {
                wifiManager.disableNetwork(config.networkId);
            }
        }

        return true;
    }

    /**
     * Matches on SSID with the surrounding quotes removed. Returns null without fine location
     * permission, without a configured network list (Wi-Fi off) or when nothing matches.
     */
    private WifiConfiguration getPreviouslyConfiguredWifi(WifiManager wifiManager, String SSID) {
        if (ActivityCompat.checkSelfPermission(reactContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }

        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        if (configuredNetworks == null) {
            return null;
        }

        for (WifiConfiguration wifiConfiguration : configuredNetworks) {
            String foundSsid = MKIWifiUtils.trimQuotes(wifiConfiguration.SSID);
            // The first match wins; a saved SSID of "Cam" matches the argument Cam.
            if (foundSsid.equals(SSID)) {
                return wifiConfiguration;
            }
        }
        return null;
    }

    @Override
    public String getName() {
        return "HotspotManager";
    }
}
