// Stand-in for the camera's video server and the telemetry endpoint: sample media and a live HLS list on 127.0.0.1.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MediaServer {
  public static final int PORT = 8765;
  public static final String BASE = "http://127.0.0.1:" + PORT + "/media/";
  private static final Path DIR = Path.of("stubs", "media");
  /** The telemetry bodies this server received, for tests. */
  public static final List<String> TELEMETRY = Collections.synchronizedList(new ArrayList<>());
  private static HttpServer server;

  /** Starts unless running: when the port is taken, the server started earlier (by any sandbox) is kept. */
  public static synchronized void start() throws Exception {
    if (server != null) {
      return;
    }
    try {
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
    } catch (BindException e) {
      return;
    }
    server.createContext("/media/", MediaServer::media);
    server.createContext("/telemetry", ex -> {
      String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      System.out.println("telemetry " + body.replace('\n', ' '));
      TELEMETRY.add(body);
      send(ex, 200, "text/plain", new byte[0]);
    });
    // The dispatcher thread inherits daemon status from the thread that starts the server.
    Thread t = new Thread(server::start);
    t.setDaemon(true);
    t.start();
    t.join();
  }

  /** Makes the video server and the telemetry endpoint unreachable until the next start. */
  public static synchronized void stop() {
    if (server != null) {
      server.stop(0);
      server = null;
    }
  }

  private static void media(HttpExchange ex) throws IOException {
    String name = ex.getRequestURI().getPath().substring("/media/".length());
    if (name.equals("live.m3u8")) {
      send(ex, 200, "application/vnd.apple.mpegurl", live().getBytes(StandardCharsets.UTF_8));
      return;
    }
    Path file = DIR.resolve(name);
    if (!Files.isRegularFile(file)) {
      send(ex, 404, "text/plain", new byte[0]);
      return;
    }
    String type = name.endsWith(".mp4") ? "video/mp4"
        : name.endsWith(".ts") ? "video/mp2t" : "application/vnd.apple.mpegurl";
    // Ranges are ignored: the whole file with 200, and ExoPlayer's HTTP sources skip to the offset.
    send(ex, 200, type, Files.readAllBytes(file));
  }

  /**
   * A live window of the last four whole 2 s slots of the wall clock, cycling over seg0/seg1. Each
   * segment restarts its timestamps, so each one follows a discontinuity.
   */
  private static String live() {
    long seq = System.currentTimeMillis() / 2000 - 4;
    StringBuilder s = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n")
        .append("#EXT-X-MEDIA-SEQUENCE:").append(seq)
        .append("\n#EXT-X-DISCONTINUITY-SEQUENCE:").append(seq).append('\n');
    for (long i = seq; i < seq + 4; i++) {
      s.append("#EXT-X-DISCONTINUITY\n#EXT-X-PROGRAM-DATE-TIME:").append(Instant.ofEpochMilli(i * 2000))
          .append("\n#EXTINF:2.0,\nseg").append(i % 2).append(".ts\n");
    }
    return s.toString();
  }

  private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
    ex.getResponseBody().write(body);
    ex.close();
  }
}
