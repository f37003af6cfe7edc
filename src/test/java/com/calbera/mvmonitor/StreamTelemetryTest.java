/*
 * Tests MvMonitor's telemetry reports as MediaServer receives them, in JSON. The first test drives
 * a video view through Host's UIManager calls: telemetry props, then an HLS source, then dropping
 * the view. The other two tests drive MvMonitor directly with a player built by monitor() and call
 * its listener methods by hand. Each test first notes how many bodies MediaServer.TELEMETRY
 * already holds and checks only those that arrive after. received() waits for exactly one new body
 * and parses it.
 */
package com.calbera.mvmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import com.facebook.react.modules.network.OkHttpClientProvider;
import okhttp3.OkHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import stubs.Host;
import stubs.MediaServer;

@RunWith(RobolectricTestRunner.class)
public class StreamTelemetryTest {
  /**
   * Telemetry props as JavaScript would pass them. The report's nodeId is expected to be "N_1",
   * the networkEid value, not "n1". shardId 3, userId and appVersion must also reach the body, as
   * must the feature "Dewarp".
   */
  private static final String DATA = "{\"telemetryData\": {\"appVersion\": \"4.8\", \"buildVersion\": \"91\", \"userId\": \"u1\", "
      + "\"userEmail\": \"u@x\", \"orgId\": \"o1\", \"nodeId\": \"n1\", \"shardId\": 3, \"networkEid\": \"N_1\", \"nodeGroupId\": \"g1\", "
      + "\"videoChannelId\": \"v1\", \"model\": \"MV12\", \"firmwareVersion\": \"4.18\", \"firmwareBuild\": \"b7\", \"tunnelHost\": \"t\", "
      + "\"videoMode\": \"live\", \"streamType\": \"hls\", \"initializationTime\": 0, \"feature\": \"Dewarp\", \"height\": 720, \"connectionType\": \"wifi\"}}";
  /**
   * Points the view at the HLS playlist that MediaServer serves.
   */
  private static final String SOURCE = "{\"source\": {\"url\": \"" + MediaServer.BASE + "live.m3u8\"}}";
  /**
   * Static so that monitor() can build the player while the test that called it releases the
   * player at its end.
   */
  private static ExoPlayer player;

  @Test
  public void viewSendsInitAndStreamingEventsOnDropUnlessMonitorIsOff() throws Exception {
    Host host = new Host();
    host.start();
    // Host.start has already started MediaServer, so any body counted here came before this test.
    int before = MediaServer.TELEMETRY.size();
    host.call("UIManager.createView(1, \"MkiVideoView\", " + DATA + ")");
    host.call("UIManager.updateView(1, \"MkiVideoView\", " + SOURCE + ")");
    // Eight seconds of playback with no stall, which is why smoothness is expected to be exactly
    // 1.0 and bufferingCount 0.
    host.call("Host.wait(8000)");
    host.call("UIManager.dropView(1)");
    JSONObject body = received(before);
    assertEquals("N_1", body.getString("nodeId"));
    assertEquals(3, body.getInt("shardId"));
    assertEquals("u1", body.getJSONObject("client").getString("userId"));
    assertEquals("4.8", body.getJSONObject("clientApp").getString("appVersion"));
    // The events are expected in order: the initialization result first, then the streaming
    // summary.
    JSONArray events = body.getJSONArray("events");
    assertEquals("initialization", events.getJSONObject(0).getString("type"));
    assertTrue(events.getJSONObject(0).getBoolean("succeeded"));
    JSONObject streaming = events.getJSONObject(1);
    assertEquals("streaming", streaming.getString("type"));
    assertEquals("Dewarp", streaming.getJSONObject("streamProperties").getString("feature"));
    assertEquals(1.0, streaming.getJSONObject("performance").getDouble("smoothness"), 0.0);
    assertEquals(0, streaming.getJSONObject("performance").getInt("bufferingCount"));

    // The monitor flag is off from creation, before the telemetry data and the source arrive as
    // updates, so this view must add no body.
    host.call("UIManager.createView(2, \"MkiVideoView\", {\"canUseMvMonitor\": false})");
    host.call("UIManager.updateView(2, \"MkiVideoView\", " + DATA + ")");
    host.call("UIManager.updateView(2, \"MkiVideoView\", " + SOURCE + ")");
    host.call("Host.wait(1000)");
    host.call("UIManager.dropView(2)");
    // Real time after the drop, so a report sent by mistake would reach MediaServer before the
    // count is checked.
    Thread.sleep(1500);
    assertEquals(before + 1, MediaServer.TELEMETRY.size());
  }

  @Test
  public void initSucceedsAbortsOrTimesOutAndEventsStayUntilSent() throws Exception {
    int before = MediaServer.TELEMETRY.size();
    MvMonitor monitor = monitor();
    // Three starts in a row. The first succeeds once playing begins. The test expects the later
    // ones, with initialization times 0 and 10000, to show up as the Abort and then the Timeout
    // failure.
    monitor.monitorStream(data(0));
    monitor.onIsPlayingChanged(true);
    Thread.sleep(20);
    monitor.monitorStream(data(0));
    monitor.monitorStream(data(10000));
    // With the server down, the report that release() tries to send fails and no body is counted.
    // The same four events must still arrive in the next report.
    MediaServer.stop();
    try {
      monitor.release();
      Thread.sleep(1500);
      assertEquals(before, MediaServer.TELEMETRY.size());
    } finally {
      // Restarted in finally so that the rest of the test and later tests find the server.
      MediaServer.start();
    }
    OkHttpClient client = OkHttpClientProvider.getOkHttpClient();
    // An error arrives while the report is in flight.
    ReflectionHelpers.setStaticField(OkHttpClientProvider.class, "sClient", client.newBuilder().addInterceptor(chain -> {
      monitor.onPlayerError(new PlaybackException("lost", null, PlaybackException.ERROR_CODE_IO_UNSPECIFIED));
      return chain.proceed(chain.request());
    }).build());
    try {
      monitor.release();
      JSONArray events = received(before).getJSONArray("events");
      assertEquals(4, events.length());
      assertTrue(events.getJSONObject(0).getBoolean("succeeded"));
      assertEquals("streaming", events.getJSONObject(1).getString("type"));
      assertEquals("Abort", events.getJSONObject(2).getString("failureReason"));
      assertEquals("Timeout", events.getJSONObject(3).getString("failureReason"));
      Thread.sleep(500);
    } finally {
      ReflectionHelpers.setStaticField(OkHttpClientProvider.class, "sClient", client);
    }
    // This release sends the error that was held back from the in-flight report. It is then
    // checked as a report of its own that holds one event.
    monitor.release();
    player.release();
    JSONArray events = received(before + 1).getJSONArray("events");
    assertEquals(1, events.length());
    assertEquals("error", events.getJSONObject(0).getString("type"));
  }

  @Test
  public void bufferingBetweenPlayingSpansLowersSmoothness() throws Exception {
    int before = MediaServer.TELEMETRY.size();
    MvMonitor monitor = monitor();
    monitor.monitorStream(data(0));
    monitor.onIsPlayingChanged(true);
    // Plays 100 ms, buffers 200 ms, then plays 100 ms. That is one buffering span, and 200 of 400
    // ms spent playing gives the expected 0.5. The 0.15 leeway absorbs sleep jitter.
    Thread.sleep(100);
    monitor.onPlaybackStateChanged(Player.STATE_BUFFERING);
    monitor.onIsPlayingChanged(false);
    Thread.sleep(200);
    monitor.onPlaybackStateChanged(Player.STATE_READY);
    monitor.onIsPlayingChanged(true);
    Thread.sleep(100);
    monitor.release();
    player.release();
    JSONObject performance = received(before).getJSONArray("events").getJSONObject(1).getJSONObject("performance");
    assertEquals(1, performance.getInt("bufferingCount"));
    assertEquals(0.5, performance.getDouble("smoothness"), 0.15);
  }

  private static MvMonitor monitor() throws Exception {
    // A Host first: an ExoPlayer built before any Host in the sandbox leaves later Hosts' main looper stuck.
    Host host = new Host();
    host.start();
    player = new ExoPlayer.Builder(host.context).build();
    MvMonitor monitor = new MvMonitor(player);
    // Lets the first slice and report, which run at once on the timers' threads, pass while nothing is recorded.
    Thread.sleep(200);
    return monitor;
  }

  /**
   * Builds monitor data for a live HLS stream at 720p with the camera feature Unknown. Only the
   * initialization time varies between calls.
   */
  private static MvMonitorData data(int initializationTime) {
    return new MvMonitorData(new Client("Android", "35", "u1", "u@x"), new ClientApp("mobile-app", "4.8", "91"),
        new Camera("o1", "n1", 3, "N_1", "g1", "v1", "MV12", "4.18", "b7", "t"),
        new Stream(VideoMode.live, StreamType.hls, initializationTime, CameraFeature.Unknown, 720, "wifi", null));
  }

  /** The one body received after the first {@code before}, waiting up to 5 s for it. */
  private static JSONObject received(int before) throws Exception {
    // Polls every 10 ms, at most 500 times, and stops as soon as one new body is there.
    for (int i = 0; i < 500 && MediaServer.TELEMETRY.size() < before + 1; i++) {
      Thread.sleep(10);
    }
    // Exactly one new body is required, so a duplicate report fails here as well.
    assertEquals(before + 1, MediaServer.TELEMETRY.size());
    return new JSONObject(MediaServer.TELEMETRY.get(before));
  }
}
