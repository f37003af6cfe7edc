/*
 * Robolectric tests that create and update MkiVideoView tag 1 through the stub Host's UIManager
 * calls, then inspect the view's first child. They check that the private mesh equals
 * DewarpMapping.mesh for the current props, that pinches report a scale that never falls, and that
 * the child's height depends on the source file and on dewarp.
 */
package com.calbera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.nio.FloatBuffer;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class DewarpJobTest {
  /**
   * props must be a JSON fragment without braces, because it is appended after the 320 by 180
   * style.
   */
  private static Host show(String props) throws Exception {
    Host host = new Host();
    host.start();
    host.call("UIManager.createView(1, \"MkiVideoView\", {\"style\": {\"width\": 320, \"height\": 180}, " + props + "})");
    return host;
  }

  private static View gl(Host host) {
    return ((ViewGroup) host.uiManager.resolveView(1)).getChildAt(0);
  }

  /**
   * A buffer's position sits at its end after put, and FloatBuffer.equals compares only the
   * remaining elements. rewind on a duplicate compares the whole mesh without moving the view's
   * buffer. The grid size 32 has to match the view's.
   */
  private static void assertMesh(Host host, boolean processing, boolean wall, Orientation o) throws Exception {
    Field mesh = MkiVideoProcessingGLSurfaceView.class.getDeclaredField("mesh");
    mesh.setAccessible(true);
    assertEquals(FloatBuffer.wrap(DewarpMapping.INSTANCE.mesh(32, processing, wall, o)),
        ((FloatBuffer) mesh.get(gl(host))).duplicate().rewind());
  }

  @Test
  public void propsDriveTheDewarpMeshAndPinchReportsItsScale() throws Exception {
    Host host = show("\"dewarp\": true, \"wallMounted\": true, \"orientation\": \"portrait\"");
    assertMesh(host, true, true, Orientation.portrait);
    // dewarp is absent from this update, so it keeps the true it was given at creation.
    host.call("UIManager.updateView(1, \"MkiVideoView\", {\"wallMounted\": false, \"orientation\": \"landscape\"})");
    assertMesh(host, true, false, Orientation.landscape);

    host.call("Host.pinch(1, 2)");
    List<String> pinch = host.out.stream().filter(line -> line.contains("PinchStatus")).collect(Collectors.toList());
    double scale = 0;
    for (int i = 0; i < pinch.size(); i++) {
      JSONObject event = new JSONObject(pinch.get(i).substring(pinch.get(i).indexOf('{')));
      // Only the last pinch event has isPinching false, and each scale is at least the one before
      // it.
      assertEquals(pinch.toString(), i < pinch.size() - 1, event.getBoolean("isPinching"));
      assertTrue(pinch.toString(), event.getDouble("scale") >= scale);
      scale = event.getDouble("scale");
    }
    // A 2x pinch has to produce more than two events and end above 1.4x.
    assertTrue(pinch.toString(), pinch.size() > 2 && scale > 1.4);
  }

  private static Host ready(String file, boolean dewarp) throws Exception {
    Host host = show("\"dewarp\": " + dewarp + ", \"source\": {\"url\": \"http://127.0.0.1:8765/media/" + file
        + "\", \"startTime\": 0, \"trueStartTime\": 0, \"endTime\": 3000, \"trueEndTime\": 3000}");
    // Polls up to 50 times at 100 ms until the output shows onVideoLoadEnd.
    for (int i = 0; i < 50 && !host.out.toString().contains("onVideoLoadEnd"); i++) {
      host.call("Host.wait(100)");
    }
    assertTrue(host.out.toString(), host.out.toString().contains("onVideoLoadEnd"));
    return host;
  }

  @Test
  public void aSquareVideoWithoutDewarpIsLaidOutSquare() throws Exception {
    Host host = ready("a.mp4", false);
    // Without dewarp, a.mp4 makes the view as high as the 320 width. With dewarp on, whether
    // switched on later or set from the start, and also for b.mp4, the height stays at the style's
    // 180.
    assertEquals(320, gl(host).getHeight());
    host.call("UIManager.updateView(1, \"MkiVideoView\", {\"dewarp\": true})");
    assertEquals(180, gl(host).getHeight());
    assertEquals(180, gl(ready("b.mp4", false)).getHeight());
    assertEquals(180, gl(ready("a.mp4", true)).getHeight());
  }
}
