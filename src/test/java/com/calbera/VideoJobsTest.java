/*
 * Robolectric tests that play media from the stub MediaServer in MkiVideoView tag 1. They read
 * what reaches JavaScript from the stub Host's output lines, such as "event 1 onVideoTick" or
 * "resolved". host creates the view, waits for its first load end, then runs the given calls in
 * order. ticks parses the timestamps, and player reaches the ExoPlayer by reflection. File sources
 * start at the epoch times T or U, so a tick's value shows which file is playing.
 */
package com.calbera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.media3.exoplayer.ExoPlayer;

import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kotlin.Lazy;
import stubs.Host;
import stubs.MediaServer;

@RunWith(RobolectricTestRunner.class)
public class VideoJobsTest {
  /**
   * T / U is 0, and a tick from a file at U * i divided by U gives i. For example, a tick from
   * b.mp4?2 gives 2.
   */
  private static final long T = 1700000000000L, U = 1800000000000L;
  private static final String A = file("a.mp4", T, T, T + 3000), QUEUE = update("\"addNewSourceFileToQueue\": true");

  /** A file source from trueStartTime t to t + 3 s, trimmed to startTime and endTime. */
  private static String file(String name, long start, long t, long end) {
    // For example, file("a.mp4", T + 1000, T, T + 1800) keeps 1000 to 1800 ms of the 3 s that
    // start at T.
    return String.format("{\"url\": \"%s%s\", \"startTime\": %d, \"trueStartTime\": %d, \"endTime\": %d, \"trueEndTime\": %d}",
        MediaServer.BASE, name, start, t, end, t + 3000);
  }

  private static String update(String props) {
    return "UIManager.updateView(1, \"MkiVideoView\", {" + props + "})";
  }

  /** Starts the host, creates view 1 with props, waits until it has loaded (at most ~15 s) and runs the calls. */
  private static Host host(String props, String... calls) throws Exception {
    Host host = new Host();
    host.start();
    host.call("UIManager.createView(1, \"MkiVideoView\", {" + props + "})");
    // The calls run whether or not a load end arrived.
    for (int i = 0; i < 100 && lines(host, "event 1 onVideoLoadEnd").isEmpty(); i++) host.call("Host.wait(100)");
    for (String call : calls) host.call(call);
    return host;
  }

  private static ExoPlayer player(Host host) throws Exception {
    // Kotlin keeps a by lazy property in a field named with the $delegate suffix. getValue creates
    // the player if it does not exist yet.
    Field field = MkiVideoView.class.getDeclaredField("exoPlayer$delegate");
    field.setAccessible(true);
    return (ExoPlayer) ((Lazy<?>) field.get(host.uiManager.resolveView(1))).getValue();
  }

  private static List<String> lines(Host host, String start) {
    return host.out.stream().filter(line -> line.startsWith(start)).collect(Collectors.toList());
  }

  private static List<Long> ticks(Host host) {
    return lines(host, "event 1 onVideoTick").stream()
        .map(line -> (long) Double.parseDouble(line.replaceAll(".*:(.*)}", "$1"))).collect(Collectors.toList());
  }

  @Test
  public void filePlaysWithTrueTimestampTicksAndBadSourcesGiveErrors() throws Exception {
    Host host = host("\"source\": " + A, "Host.wait(1000)",
        "UIManager.createView(2, \"MkiVideoView\", {\"source\": {\"url\": \"no_video\"}})",
        "UIManager.createView(3, \"MkiVideoView\", {\"source\": {\"url\": \"" + MediaServer.BASE + "a.mp4\", \"startTime\": 1}})");
    String out = String.join("\n", host.out);
    // (?s) lets .* cross lines, so this checks the order of four events in the joined output.
    assertTrue(out, out.matches("(?s).*onVideoLoadStart.*onVideoBufferingStart.*onVideoLoadEnd.*\"playing\".*"));
    List<Long> ticks = ticks(host);
    // The ticks start at T or later, rise, and end before T + 3000.
    assertTrue(out, ticks.size() > 1 && ticks.get(0) >= T && ticks.get(1) > ticks.get(0) && ticks.get(ticks.size() - 1) < T + 3000);
    assertTrue(out, host.out.contains("event 2 onVideoError {\"error\":\"no_video\"}"));
    assertTrue(out, host.out.contains("event 3 onVideoError {\"error\":\"Video file is missing metadata\"}"));
  }

  @Test
  public void liveTicksAtWallClockLessOffsetAtOneXSeeksInItsWindowAndRestartsOnResume() throws Exception {
    Host host = host("\"source\": {\"url\": \"" + MediaServer.BASE + "live.m3u8\"}", "Host.wait(1500)", update("\"rate\": 2"));
    long now = System.currentTimeMillis();
    // Seeks one minute back, one minute ahead, then six seconds back. Only the last one resolves
    // true.
    for (long ts : new long[] {now - 60000, now + 60000, now - 6000}) host.call("MkiVideoModule.trySeekHls(1, " + ts + ")");
    assertEquals(List.of("resolved false", "resolved false", "resolved true"), lines(host, "resolved"));
    // The speed stays at 1 for the live source even though rate 2 was set.
    assertEquals(1f, player(host).getPlaybackParameters().speed, 0);
    int loads = lines(host, "event 1 onVideoLoadStart").size();
    host.call("Host.pause()");
    host.call("Host.resume()");
    // Pausing and resuming the host adds exactly one load start.
    assertEquals(loads + 1, lines(host, "event 1 onVideoLoadStart").size());
    List<Long> ticks = ticks(host);
    now = System.currentTimeMillis();
    assertFalse(ticks.isEmpty());
    // Every live tick lies within the 30 s before now.
    for (long tick : ticks) assertTrue(host.out.toString(), tick < now && tick > now - 30000);
  }

  @Test
  public void queuedFilesPlayInTurnAndThePlaylistLosesOneItemPerTransitionPastFive() throws Exception {
    Host host = host("\"source\": " + A, QUEUE);
    // The query strings give all six queued files different URLs, and each starts U * i.
    for (int i = 1; i <= 6; i++) host.call(update("\"source\": " + file("b.mp4?" + i, U * i, U * i, U * i + 3000)));
    host.call("MkiVideoModule.getPlaylistLength(1)");
    int ends = lines(host, "event 1 onQueueEndReached").size();
    host.call("Host.wait(3500)");
    assertEquals(ends + 1, lines(host, "event 1 onQueueEndReached").size());
    host.call("MkiVideoModule.getPlaylistLength(1)");
    host.call("MkiVideoModule.trySeekMp4(1, 3)");
    host.call("MkiVideoModule.getPlaylistLength(1)");
    host.call("Host.wait(300)");
    // The playlist holds 7 entries, then 6 after one transition. The seek resolves true, and the
    // length drops to 5.
    assertEquals(List.of("resolved 7", "resolved 6", "resolved true", "resolved 5"), lines(host, "resolved"));
    List<Long> ticks = ticks(host);
    // Some tick comes from b.mp4?1, and the last tick comes from b.mp4?2.
    assertTrue(host.out.toString(), ticks.stream().anyMatch(t -> t / U == 1) && ticks.get(ticks.size() - 1) / U == 2);
  }

  @Test
  public void commandsByNameOrNumberAndPropsDriveThePlayer() throws Exception {
    // Commands are sent by name ("pause") and by number. Command 2 with [2000] leaves the position
    // at 2000 ms.
    Host host = host("\"source\": " + A, update("\"isMuted\": true, \"rate\": 2"),
        "UIManager.dispatchViewManagerCommand(1, \"pause\", [])", "UIManager.dispatchViewManagerCommand(1, 2, [2000])");
    ExoPlayer player = player(host);
    assertFalse(player.getPlayWhenReady());
    assertEquals(2000, player.getCurrentPosition());
    assertEquals(0f, player.getVolume(), 0);
    // Command 0 starts playback, and the rate of 2 set earlier applies.
    host.call("UIManager.dispatchViewManagerCommand(1, 0, [])");
    assertTrue(player.isPlaying());
    assertEquals(2f, player.getPlaybackParameters().speed, 0);
  }

  @Test
  public void moduleCallsFindTheViewByTagAndMp4SeeksStayInThePlaylist() throws Exception {
    Host host = host("\"source\": " + A);
    for (String call : new String[] {"getPlaylistLength(1)", "trySeekMp4(1, 5)", "trySeekMp4(1, -5)", "trySeekMp4(1, 1)", "trySeekHls(1, " + T + ")", "getPlaylistLength(99)"}) {
      host.call("MkiVideoModule." + call);
    }
    // Filtering on "re" catches both resolved and rejected replies, in call order. Tag 99 rejects
    // with an error instead of resolving.
    assertEquals(List.of("resolved 1", "resolved false", "resolved false", "resolved true", "resolved false",
        "rejected Error Trying to resolve view with tag 99 which doesn't exist"), lines(host, "re"));
  }

  @Test
  public void hostPauseResumeAndDestroyReachThePlayer() throws Exception {
    Host host = host("\"source\": " + A, "Host.pause()");
    ExoPlayer player = player(host);
    List<String> status = lines(host, "event 1 onVideoPlaybackStatusChanged");
    // The last status line after Host.pause has to be paused.
    assertEquals("event 1 onVideoPlaybackStatusChanged {\"status\":\"paused\"}", status.get(status.size() - 1));
    host.call("Host.resume()");
    assertTrue(player.isPlaying());
    host.call("Host.destroy()");
    assertTrue(player.isReleased());
  }

  @Test
  public void fileTrimmedToStartAndEndTimeSkipsForwardAndMovesOnAtTheEnd() throws Exception {
    Host host = host("\"source\": " + file("a.mp4", T + 1000, T, T + 1800), QUEUE,
        update("\"source\": " + file("b.mp4", U, U, U + 3000)), "Host.wait(3000)");
    List<Long> ticks = ticks(host);
    assertTrue(ticks.toString(), ticks.get(ticks.size() - 1) / U == 1);
    for (int i = 1; i < ticks.size(); i++) {
      long tick = ticks.get(i);
      // Each tick is greater than the one before. A tick is either from b.mp4, at U or later, or
      // lies between T + 1000 and T + 2600.
      assertTrue(ticks.toString(), tick > ticks.get(i - 1) && (tick >= U || tick >= T + 1000 && tick < T + 2600));
    }
  }
}
