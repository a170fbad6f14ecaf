/*
 * ProjectionController's HTTP routes as the app starts them: browser output is chosen and
 * ProjectionService gets the START MainActivity sends, which opens port 8787; a session against
 * the stand-in source (stubs/source) is the picture and sound. Each job is called as the pages
 * call it (claim, start, state, offer, compat open, frame, touch and audio, sound, disconnect),
 * with the browser's way back after the phone ends the projection, then the request rules the
 * pages meet: exact Host, same origin, a bearer token, one browser.
 * Robolectric's MediaCodec decodes nothing, so no JPEG is ever displayed here and the compat
 * page's touch and audio stay refused, as they must until a picture shows.
 */
package dev.carmode.carplusprobe;

import static org.junit.Assert.*;

import android.content.Intent;

import dev.carmode.source.LoopbackSource;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProjectionRoutesTest {
  private static final String HOST = "Host: 127.0.0.1:8787\r\n";
  private static final String CLIENT = "{\"client\":\"0123456789abcdef0123456789abcdef\"}";
  private ProbeApplication app;

  @Before public void browserOutput() {
    app = (ProbeApplication) RuntimeEnvironment.getApplication();
    app.settings.output(AppSettings.BROWSER);
    app.browserIntent = true;
    app.browserGeneration++;
    Robolectric.buildService(ProjectionService.class, new Intent("START")
        .putExtra("generation", app.browserGeneration)).create().startCommand(0, 1);
    assertTrue(app.projection.status(), app.projection.enabled());
  }

  @After public void stop() { app.projection.stop(); }

  /** One request on its own connection; returns the status, the head and the body. */
  private static String[] http(String line, String headers, String body) throws IOException {
    byte[] data = body.getBytes(StandardCharsets.UTF_8);
    try (Socket socket = new Socket("127.0.0.1", 8787)) {
      socket.setSoTimeout(30_000);
      socket.getOutputStream().write((line + " HTTP/1.1\r\n" + headers + "Connection: close\r\n"
          + "Content-Type: application/json\r\nContent-Length: " + data.length + "\r\n\r\n")
          .getBytes(StandardCharsets.UTF_8));
      socket.getOutputStream().write(data);
      String reply = new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      int end = reply.indexOf("\r\n\r\n");
      return new String[] {reply.substring(9, 12), reply.substring(0, end), reply.substring(end + 4)};
    }
  }

  /** A POST as the pages send it: same origin, the token as bearer when there is one. */
  private static String[] post(String path, String token, String body) throws IOException {
    return http("POST " + path, HOST + "Origin: http://127.0.0.1:8787\r\n"
        + (token == null ? "" : "Authorization: Bearer " + token + "\r\n"), body);
  }

  private static JSONObject json(String[] reply, String status) throws Exception {
    assertEquals(reply[2], status, reply[0]);
    return new JSONObject(reply[2]);
  }

  private static String claim() throws Exception {
    return json(post("/access/claim", null, CLIENT), "200").getString("token");
  }

  /** Polls /state until its phase is the one named or 20 s pass. */
  private static JSONObject state(String token, String phase) throws Exception {
    JSONObject state = json(post("/state", token, "{}"), "200");
    for (int i = 0; i < 200 && !state.getString("phase").equals(phase); i++) {
      Thread.sleep(100);
      state = json(post("/state", token, "{}"), "200");
    }
    return state;
  }

  @Test public void pageClaimAndStart() throws Exception {
    String[] page = http("GET /", HOST, "");
    assertEquals("200", page[0]);
    assertTrue(page[1].contains("script-src 'self'; style-src 'self'"));
    assertTrue(page[2].contains("/startup.js"));
    assertTrue(http("GET /compat.js", HOST, "")[1].contains("text/javascript"));
    String token = claim();
    assertTrue(token.matches("[0-9a-f]{64}"));
    assertEquals("idle", json(post("/state", token, "{}"), "200").getString("phase"));
    assertTrue(json(post("/start", token, "{}"), "200").getBoolean("requested"));
    assertEquals("请在手机打开 CarMode，继续车联连接", json(post("/state", token, "{}"), "200").getString("message"));
  }

  @Test public void sessionFeedsStateOfferFallsBackToCompat() throws Exception {
    try (LoopbackSource source = new LoopbackSource(new LoopbackSource.Options(), line -> { })) {
      source.start();
      String token = claim();
      json(post("/start", token, "{}"), "200");
      // The phone's connect, as MainActivity does it for browser output.
      app.settings.sourceMode(1);
      app.wantSession = true;
      app.projection.startFromPhone();
      assertTrue(app.startSession());
      JSONObject ready = state(token, "ready");
      assertEquals(ready.toString(), "ready", ready.getString("phase"));
      assertTrue(ready.getBoolean("sourceFresh"));
      assertEquals(app.session.touchWidth(), ready.getInt("touchWidth"));
      // The libdatachannel stand-in makes no peer: /offer answers 503 and the page goes to /compat.
      json(post("/offer", token, "{}"), "503");
      assertTrue(app.projection.status(), app.projection.status().contains("UnsatisfiedLinkError"));
      String view = "{\"view\":\"0123456789abcdef0123456789abcdef\",\"epoch\":" + ready.getLong("epoch");
      String[] open = post("/compat/open", token, view + ",\"edge\":1280}");
      json(open, "200");
      assertTrue(open[1], open[1].contains("; Path=/compat/frame; HttpOnly; SameSite=Strict"));
      String cookie = open[1].replaceAll("(?s).*Set-Cookie: (carmode_image=[^;]+);.*", "$1");
      String frame = "GET /compat/frame?epoch=" + ready.getLong("epoch") + "&n=1";
      assertEquals("204", http(frame, HOST + "Cookie: " + cookie + "\r\n", "")[0]);
      assertEquals("403", http(frame, HOST, "")[0]);
      JSONObject compat = json(post("/compat/state", token, view + ",\"visible\":true,\"displayed\":true}"), "200");
      assertTrue(compat.getBoolean("imageOpen"));
      assertFalse(compat.getBoolean("imageReady"));
      // Touch and sound wait for a displayed picture; the phone keeps the sound meanwhile.
      assertFalse(json(post("/compat/touch", token, view + ",\"tick\":" + compat.getLong("tick")
          + ",\"seq\":1,\"action\":\"down\",\"x\":0.5,\"y\":0.5}"), "200").getBoolean("accepted"));
      json(post("/compat/audio", token, view + ",\"audioRun\":1,\"active\":true,\"buffered\":true}"), "409");
      json(post("/compat/audio", token, view + ",\"audioRun\":2,\"active\":false}"), "200");
      json(post("/sound", token, "{}"), "409");
      source.close();
      assertFalse(state(token, "preparing").getBoolean("sourceFresh"));
    }
  }

  @Test public void endedProjectionSendsTheBrowserBackToThePhone() throws Exception {
    try (LoopbackSource source = new LoopbackSource(new LoopbackSource.Options(), line -> { })) {
      source.start();
      app.settings.sourceMode(1);
      app.wantSession = true;
      app.projection.startFromPhone();
      assertTrue(app.startSession());
      state(claim(), "ready");
      // 浏览器接入管理 → 结束投屏 ends the session too, so the browser's start waits for the phone.
      app.projection.endProjection();
      String token = claim();
      assertEquals("请在手机打开 CarMode，继续车联连接", json(post("/start", token, "{}"), "200").getString("message"));
      for (int i = 0; i < 100 && app.session != null; i++) Thread.sleep(100);
      // 继续车联连接 on the phone binds the new session.
      app.wantSession = true;
      app.projection.startFromPhone();
      assertTrue(app.startSession());
      assertEquals("ready", state(token, "ready").getString("phase"));
    }
  }

  @Test public void disconnectFreesTheBrowserSeat() throws Exception {
    String token = claim();
    json(post("/access/claim", null, CLIENT), "423");
    json(post("/disconnect", token, "{}"), "200");
    json(post("/state", token, "{}"), "403");
    assertFalse(app.projection.authorized());
    claim();
  }

  @Test public void requestRules() throws Exception {
    assertEquals("403", http("GET /", "Host: localhost:8787\r\n", "")[0]);
    assertEquals("403", http("GET /", HOST + "Sec-Fetch-Site: cross-site\r\n", "")[0]);
    assertEquals("403", http("POST /access/claim", HOST + "Origin: http://evil.example\r\n", CLIENT)[0]);
    assertEquals("403", http("POST /access/claim", HOST, CLIENT)[0]);
    // Old browsers send no Origin; the compat routes take their marker header instead.
    String token = json(http("POST /compat/claim", HOST + "x-carmode-compat: 1\r\n", CLIENT), "200").getString("token");
    json(post("/state", null, "{}"), "403");
    json(post("/state", "0".repeat(64), "{}"), "403");
    json(post("/state", token, "{}"), "200");
  }
}
