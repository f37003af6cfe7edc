/*
 * Starts the app through Host and checks that MainActivity opens with AppTheme and the splash
 * layout. After a switch to night mode and a rotation, React must receive a dark appearanceChanged
 * event.
 */
package com.renmetro.Dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
  @Test
  public void startsWithThemeAndSplashAndHandsConfigurationChangesToReact() throws Exception {
    Host host = new Host();
    host.start();
    assertEquals("started MainActivity theme AppTheme content splash", host.out.get(0));

    MainActivity activity = host.activity.get();
    host.call("Appearance.getColorScheme()");
    RuntimeEnvironment.setQualifiers("+night");
    host.call("Host.rotate()");
    // The same instance shows that the activity handled the configuration change itself and was
    // not recreated.
    assertSame(activity, host.activity.get());
    assertTrue(host.out.toString(), host.out.contains("js RCTDeviceEventEmitter.emit \"appearanceChanged\" {\"colorScheme\":\"dark\"}"));
  }
}
