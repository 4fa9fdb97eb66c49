package com.prirozo.staticserver;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StaticServerTest {
  /** Records what the module hands to JavaScript's promise. */
  static class Result implements Promise {
    Object value;
    Throwable error;

    @Override
    public void resolve(Object value) {
      this.value = value;
    }

    @Override
    public void reject(String code, Throwable throwable) {
      error = throwable;
    }
  }

  private StaticServerModule module;
  private String origin;

  @Before
  public void start() throws Exception {
    ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    module = (StaticServerModule) new StaticServerPackage().createNativeModules(context).get(0);
    int port;
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    Result started = new Result();
    module.start("localhost", port, "www", "localhost", started);
    origin = (String) started.value;
    assertEquals("http://localhost:" + port, origin);
  }

  @After
  public void stop() {
    module.stop();
  }

  private HttpURLConnection call(String method, String path, String body) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(origin + path).openConnection();
    connection.setRequestMethod(method);
    if (body != null) {
      connection.setDoOutput(true);
      connection.getOutputStream().write(body.getBytes(UTF_8));
    }
    return connection;
  }

  private static String text(HttpURLConnection connection) throws IOException {
    InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
    return new String(in.readAllBytes(), UTF_8);
  }

  @Test
  public void servesBundledPagesUntilStopped() throws Exception {
    HttpURLConnection page = call("GET", "/index.html", null);
    assertEquals(200, page.getResponseCode());
    assertEquals("text/html", page.getContentType());
    assertEquals("<html><body>Hello from the bundled page</body></html>\n", text(page));
    assertEquals(404, call("GET", "/missing.html", null).getResponseCode());

    Result taken = new Result();
    module.start("localhost", new URL(origin).getPort(), "www", "localhost", taken);
    assertNull(taken.value);
    assertTrue(taken.error instanceof IOException);

    module.stop();
    assertThrows(IOException.class, () -> new Socket("localhost", new URL(origin).getPort()).close());
  }
}
