/*
 * Tests the Wi-Fi and hotspot native modules through Host's call lines, as JavaScript makes them.
 * Lines such as Host.sdk, Host.grant, Host.wifi, Host.hotspot and Host.timeout set up the
 * simulated device between calls. settled() gathers each promise result in the order it was
 * printed. The results are checked together with the WifiManager and ConnectivityManager state
 * that Robolectric keeps. encrypt is checked against keys and certificates made by
 * stubs/ca/issue.sh and openssl.
 */
package com.renmetro.Dashboard.WifiModule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.stream.Collectors;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class WifiJobsTest {
    /**
     * The join request used throughout the tests: SSID "cam" with a passphrase.
     */
    private static final String JOIN = "HotspotManager.connectTo(\"cam\", \"secret123\")";
    /**
     * The serial that issue() puts in the device certificate, and the value encrypt must be given
     * to accept that certificate.
     */
    private static final String SERIAL = "Q2XX-1234-ABCD";

    @Test
    public void navigateToWifiSettingsStartsTheWifiSettingsScreen() throws Exception {
        host("ActivityStarter.navigateToWifiSettings()");
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, started.getAction());
    }

    @Test
    public void connectToFromQResolvesOnceTheHotspotIsAvailableAndBound() throws Exception {
        Host host = host(JOIN);
        // Nothing has settled yet: the promise waits until a hotspot named cam appears.
        assertEquals("", settled(host));
        host.call("Host.hotspot(\"cam\")");
        assertEquals("resolved null", settled(host));
        // Resolving also binds the whole process to the hotspot's network, here the one with id
        // 100.
        assertEquals(100, connectivity().getBoundNetworkForProcess().getNetId());
    }

    @Test
    public void connectToBeforeQTurnsWifiOnSavesTheNetworkOnTopAndDisablesTheOthers() throws Exception {
        Host host = host();
        WifiConfiguration home = new WifiConfiguration();
        home.SSID = "\"home\"";
        home.priority = 7;
        // A saved home network with priority 7 that is already enabled. The join must rank cam
        // above it and disable it.
        int homeId = wifi().addNetwork(home);
        wifi().enableNetwork(homeId, false);
        // Runs the pre-Q path on SDK 28 with both permissions granted and Wi-Fi off, so the join
        // must also turn Wi-Fi on.
        calls(host, "Host.sdk(28)", "Host.grant(\"android.permission.ACCESS_FINE_LOCATION\")",
            "Host.grant(\"android.permission.ACCESS_WIFI_STATE\")", "Host.wifi(false)", JOIN);
        // The attempt must outlive a garbage collection while it waits for the hotspot.
        System.gc();
        host.call("Host.hotspot(\"cam\")");
        assertTrue(wifi().isWifiEnabled());
        assertEquals("resolved null", settled(host));
        WifiConfiguration cam = saved("\"cam\"");
        // 8 is one above home's 7, which puts cam on top.
        assertEquals(8, cam.priority);
        assertTrue(cam.hiddenSSID);
        // WifiConfiguration takes a WPA passphrase inside double quotes.
        assertEquals("\"secret123\"", cam.preSharedKey);
        assertTrue(shadowOf(wifi()).isNetworkEnabled(cam.networkId));
        assertFalse(shadowOf(wifi()).isNetworkEnabled(homeId));
        ConnectivityManager connectivity = connectivity();
        assertEquals(ConnectivityManager.TYPE_WIFI, connectivity.getNetworkInfo(connectivity.getBoundNetworkForProcess()).getType());
    }

    @Test
    public void disconnectFromRemovesTheNetworkUnbindsAndReleasesTheRequest() throws Exception {
        // The hotspot is present before the join, so the join resolves at once. cam is saved by
        // hand so that disconnectFrom has a saved network to remove.
        Host host = host("Host.grant(\"android.permission.ACCESS_FINE_LOCATION\")", "Host.hotspot(\"cam\")", JOIN);
        WifiConfiguration cam = new WifiConfiguration();
        cam.SSID = "\"cam\"";
        wifi().addNetwork(cam);
        // Makes the shadow strict about unregistering callbacks, so releasing the same request
        // twice would be noticed.
        shadowOf(connectivity()).setStrictUnregistration(true);
        host.call("HotspotManager.disconnectFrom(\"cam\")");
        assertNull(saved("\"cam\""));
        assertNull(connectivity().getBoundNetworkForProcess());
        assertTrue(shadowOf(connectivity()).getNetworkCallbacks().isEmpty());
        // A second disconnect with nothing left to undo must still resolve. That gives three
        // resolutions in all: the join and two disconnects.
        host.call("HotspotManager.disconnectFrom(\"cam\")");
        assertEquals("resolved null\nresolved null\nresolved null", settled(host));
        assertTrue("a released request is not released again", ShadowLog.getLogsForTag("ShadowConnectivityManager").isEmpty());
    }

    @Test
    public void encryptGivesBase64ThatTheDeviceKeyDecrypts() throws Exception {
        // issue.sh writes the device key, device_key.pem, into this directory.
        Path dir = Files.createTempDirectory("ca");
        Host host = host("HotspotManager.encrypt(\"wifi-pass\", \"" + issue(dir) + "\", \"" + SERIAL + "\")");
        String result = settled(host);
        assertTrue(result, result.startsWith("resolved "));
        // substring(9) drops "resolved ", which is 9 characters. Wrapping the rest in brackets
        // lets JSONArray unquote the JSON string before Base64 decoding.
        byte[] sealed = Base64.getDecoder().decode(new JSONArray("[" + result.substring(9) + "]").getString(0));
        // Strips the PEM header and footer lines and all whitespace, leaving the Base64 of the
        // PKCS#8 key.
        String pem = Files.readString(dir.resolve("device_key.pem")).replaceAll("-----[^-]+-----|\\s", "");
        // Only the device's private key can turn the sealed bytes back into the password, using
        // RSA with PKCS#1 v1.5 padding.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem))));
        assertEquals("wifi-pass", new String(cipher.doFinal(sealed)));
    }

    @Test
    public void connectToFromQRejectsWhenWifiIsOffOrNoHotspotAnswers() throws Exception {
        Host host = host("Host.wifi(false)", JOIN);
        assertTrue("a rejected attempt leaves no request that could bind the process later",
            shadowOf(connectivity()).getNetworkCallbacks().isEmpty());
        // With Wi-Fi off, the join fails with 2001. With Wi-Fi on, only a hotspot named other
        // answers before the timeout, which gives 2002.
        calls(host, "Host.wifi(true)", JOIN, "Host.hotspot(\"other\")", "Host.timeout()");
        assertEquals("rejected MKI_HOTSPOT_ERROR 2001\nrejected MKI_HOTSPOT_ERROR 2002", settled(host));
    }

    @Test
    public void connectToBeforeQRejectsWithoutPermissionsAndOnTimeout() throws Exception {
        // On SDK 28 the join fails with 2006 without any permission, and with 2019 with fine
        // location alone. With both permissions it waits and fails with 2009 on timeout.
        Host host = host("Host.sdk(28)", JOIN, "Host.grant(\"android.permission.ACCESS_FINE_LOCATION\")", JOIN,
            "Host.grant(\"android.permission.ACCESS_WIFI_STATE\")", JOIN, "Host.timeout()");
        assertEquals("rejected MKI_HOTSPOT_ERROR 2006\nrejected MKI_HOTSPOT_ERROR 2019\nrejected MKI_HOTSPOT_ERROR 2009", settled(host));
    }

    @Test
    public void encryptRejectsAWrongSerialAnotherIssuerAndNoCertificate() throws Exception {
        Path dir = Files.createTempDirectory("ca");
        // A self-signed certificate that names the same serial but comes from another key, so only
        // its issuer differs. It is printed as Base64 DER.
        String other = run("sh", "-c", "openssl req -x509 -newkey rsa:2048 -nodes -keyout " + dir + "/other_key.pem -subj /CN=" + SERIAL
            + " -days 1 2>/dev/null | openssl x509 -outform DER | base64 -w0");
        String device = issue(dir);
        // Three wrong serials, including an empty one, are each expected to give 2015. The foreign
        // certificate gives 2014, and a Base64 value that is no certificate gives 2012.
        Host host = host("HotspotManager.encrypt(\"s\", \"" + device + "\", \"Q2XX-0000-0000\")",
            "HotspotManager.encrypt(\"s\", \"" + device + "\", \"1234\")", "HotspotManager.encrypt(\"s\", \"" + device + "\", \"\")",
            "HotspotManager.encrypt(\"s\", \"" + other + "\", \"" + SERIAL + "\")",
            "HotspotManager.encrypt(\"s\", \"bm8gY2VydGlmaWNhdGU=\", \"" + SERIAL + "\")");
        assertEquals("rejected MKI_HOTSPOT_ERROR 2015\nrejected MKI_HOTSPOT_ERROR 2015\nrejected MKI_HOTSPOT_ERROR 2015\n"
            + "rejected MKI_HOTSPOT_ERROR 2014\nrejected MKI_HOTSPOT_ERROR 2012", settled(host));
    }

    /**
     * Starts a new Host and runs the given call lines in order.
     */
    private static Host host(String... calls) throws Exception {
        Host host = new Host();
        host.start();
        calls(host, calls);
        return host;
    }

    private static void calls(Host host, String... calls) {
        for (String call : calls) {
            host.call(call);
        }
    }

    /** The promise results printed so far, one a line. */
    private static String settled(Host host) {
        // Also keeps "error" lines, so a call that throws shows up in the compared text instead of
        // vanishing.
        return host.out.stream().filter(line -> line.startsWith("resolved") || line.startsWith("rejected") || line.startsWith("error"))
            .collect(Collectors.joining("\n"));
    }

    private static String issue(Path dir) throws Exception {
        // The script's trimmed standard output becomes the certificate text passed to encrypt.
        return run("sh", "stubs/ca/issue.sh", SERIAL, dir.toString());
    }

    private static String run(String... command) throws Exception {
        // Standard error goes to the test's own output so a failing script is visible. Any nonzero
        // exit fails the test.
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String out = new String(process.getInputStream().readAllBytes()).trim();
        assertEquals(0, process.waitFor());
        return out;
    }

    private static WifiManager wifi() {
        return RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
    }

    private static ConnectivityManager connectivity() {
        return RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
    }

    private static WifiConfiguration saved(String ssid) {
        // SSIDs are compared in their quoted form. The method gives null when no saved network
        // matches.
        return wifi().getConfiguredNetworks().stream().filter(config -> ssid.equals(config.SSID)).findFirst().orElse(null);
    }
}
