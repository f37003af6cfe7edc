package com.calbera.mvmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import kotlin.Unit;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = android.app.Application.class)
public class StreamTelemetryTest {
  private static final TelemetryEvent INIT_ABORT = new TelemetryEvent(
      new CameraInfo("n1", "g1", "o1", "v1", "MV12", "4.18", "b7", "tunnel.local"),
      new StreamProperties("s1", VideoMode.live, StreamType.hls, CameraFeature.Unknown, null, 720, "wifi"),
      null, EventType.initialization, false, FailureReason.Abort, 1000L, 1500L, 500L, null, null, null);

  /** Returns whether onSuccess ran within the wait. */
  private static boolean send(long waitMs) throws InterruptedException {
    CountDownLatch success = new CountDownLatch(1);
    StreamTelemetryKt.sendStreamTelemetry(3, "N_1", new Client("Android", "35", "u1", "u1@x"),
        new ClientApp("mobile-app", "4.8.0", "194794"), new TelemetryEvent[] {INIT_ABORT},
        () -> { success.countDown(); return Unit.INSTANCE; });
    return success.await(waitMs, TimeUnit.MILLISECONDS);
  }

  @Test
  public void onSuccessRunsOnlyFor2xxAndBodyCarriesEvents() throws Exception {
    AtomicInteger status = new AtomicInteger(200);
    BlockingQueue<String> bodies = new LinkedBlockingQueue<>();
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
    server.createContext("/telemetry", exchange -> {
      bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      exchange.sendResponseHeaders(status.get(), -1);
      exchange.close();
    });
    server.start();
    try {
      assertTrue(send(5000));
      JSONObject body = new JSONObject(bodies.poll(1, TimeUnit.SECONDS));
      assertEquals("N_1", body.getString("nodeId"));
      assertEquals(3, body.getInt("shardId"));
      assertEquals("u1", body.getJSONObject("client").getString("userId"));
      JSONObject event = body.getJSONArray("events").getJSONObject(0);
      assertEquals("initialization", event.getString("type"));
      assertEquals("Abort", event.getString("failureReason"));
      assertEquals("live", event.getJSONObject("streamProperties").getString("videoMode"));
      assertFalse(event.has("performance"));
      assertFalse(event.getJSONObject("streamProperties").has("bitrate"));

      status.set(500);
      assertFalse(send(1500));
      assertNotNull(bodies.poll(1, TimeUnit.SECONDS));
    } finally {
      server.stop(0);
    }
    assertFalse(send(1500));
  }
}
