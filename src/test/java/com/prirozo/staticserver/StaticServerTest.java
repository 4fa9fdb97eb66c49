/*
 * Tests the module end to end over real loopback sockets. Before each test the module starts on a
 * free port, with the bundled www root and an HTTPS Upstream as its domain; the tests then drive
 * it with HttpURLConnection. Upstream echoes method, path, query, Host header, body and a content
 * field a test may change, so a cached answer can be told apart from a fresh one. setUp trusts the
 * test keystore for every HttpsURLConnection in this JVM.
 */
package com.prirozo.staticserver;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Robolectric supplies the Android Application whose context, and whose cache directory, the tests
 * use.
 */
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
      // Only the throwable is kept; the code string is dropped.
      error = throwable;
    }
  }

  /** An upstream on this machine's loopback: echoes what it got, with a body that a test may change. */
  static class Upstream extends NanoHTTPD {
    String content = "first";

    Upstream(boolean https) throws IOException {
      // Port 0 lets the OS pick a free port, which host() reads back with getListeningPort.
      super("localhost", 0);
      if (https) {
        // Uses the same keystore that start trusts, so HTTPS clients in this JVM accept its
        // certificate.
        makeSecure(makeSSLSocketFactory("/localhost.p12", "changeit".toCharArray()), null);
      }
      // The upstream listens as soon as it is built, so each one must be stopped: https in stop, a
      // local one in a finally block.
      start();
    }

    String host() {
      return "localhost:" + getListeningPort();
    }

    @Override
    public Response serve(IHTTPSession session) {
      try {
        // getBodySize is declared on HTTPSession, not IHTTPSession, hence the cast. Reading
        // exactly that many bytes stops at the end of the body instead of waiting for the socket
        // to close.
        String body = new String(session.getInputStream().readNBytes((int) ((HTTPSession) session).getBodySize()), UTF_8);
        // For a GET of /ih5/api/list?q=1 this yields "GET /ih5/api/list?q=1 host=localhost:P body=
        // first". With no query string the text reads "?null".
        String echo = session.getMethod() + " " + session.getUri() + "?" + session.getQueryParameterString()
            + " host=" + session.getHeaders().get("host") + " body=" + body + " " + content;
        // POST answers chunked with 201, and every other method answers fixed length with 200, so
        // tests can check that status and transfer encoding pass through.
        Response response = session.getMethod() == Method.POST
            ? newChunkedResponse(Response.Status.CREATED, "text/plain", new ByteArrayInputStream(echo.getBytes(UTF_8)))
            : newFixedLengthResponse(Response.Status.OK, "text/plain", echo);
        response.addHeader("X-Upstream", "seen");
        return response;
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }
  }

  private StaticServerModule module;
  private String origin;
  private Upstream https;

  @Before
  public void start() throws Exception {
    // setDefaultSSLSocketFactory is static, so every later HttpsURLConnection in this JVM trusts
    // the keystore's certificate.
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    keyStore.load(getClass().getResourceAsStream("/localhost.p12"), "changeit".toCharArray());
    TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    trust.init(keyStore);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(null, trust.getTrustManagers(), null);
    HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
    https = new Upstream(true);

    ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    module = (StaticServerModule) new StaticServerPackage().createNativeModules(context).get(0);
    int port;
    // Asks the OS for a free port and closes the socket so the module can bind that port.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    Result started = new Result();
    module.start("localhost", port, "www", https.host(), started);
    origin = (String) started.value;
    assertEquals("http://localhost:" + port, origin);
  }

  @After
  public void stop() {
    module.stop();
    https.stop();
  }

  /**
   * With a null body the connection stays unopened, so callers can still set request headers, as
   * cachesRemoteFiles does.
   */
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
    // getInputStream throws for codes of 400 and above, so those bodies are read from the error
    // stream.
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
    // The running server already holds this port, so start rejects with an IOException and nothing
    // resolves.
    module.start("localhost", new URL(origin).getPort(), "www", https.host(), taken);
    assertNull(taken.value);
    assertTrue(taken.error instanceof IOException);

    module.stop();
    // Once stopped, a connection to the port is refused.
    assertThrows(IOException.class, () -> new Socket("localhost", new URL(origin).getPort()).close());
  }

  @Test
  public void proxiesToTheDomainWithItsStatus() throws Exception {
    HttpURLConnection get = call("GET", "/ih5/api/list?q=1", null);
    assertEquals(200, get.getResponseCode());
    // Exactly one Content-Length header means the forwarded response carries no duplicate.
    assertEquals(1, get.getHeaderFields().get("Content-Length").size());
    // The path, the query and the Host header all reach the upstream as the domain.
    assertEquals("GET /ih5/api/list?q=1 host=" + https.host() + " body= first", text(get));

    HttpURLConnection post = call("POST", "/ih5/api/save?id=2", "payload");
    assertEquals(201, post.getResponseCode());
    assertEquals("seen", post.getHeaderField("X-Upstream"));
    // The upstream's chunked encoding comes through as a single value.
    assertEquals(List.of("chunked"), post.getHeaderFields().get("Transfer-Encoding"));
    assertEquals("POST /ih5/api/save?id=2 host=" + https.host() + " body=payload first", text(post));
  }

  @Test
  public void cachesRemoteFiles() throws Exception {
    Upstream http = new Upstream(false);
    try {
      for (Upstream upstream : new Upstream[] {http, https}) {
        // /cacheget/ goes to plain HTTP and /cachegets/ to HTTPS, followed by the host and path.
        String route = (upstream == http ? "/cacheget/" : "/cachegets/") + upstream.host() + "/lib/a.js";
        HttpURLConnection fetched = call("GET", route, null);
        // The assertion below shows the reply is plain text even though the client accepts gzip.
        fetched.setRequestProperty("Accept-Encoding", "gzip");
        assertEquals("application/javascript", fetched.getContentType());
        assertEquals("GET /lib/a.js?null host=" + upstream.host() + " body= first", text(fetched));
        upstream.content = "changed";
        // The upstream now says "changed", yet "first" comes back, so the second request was
        // answered from the cache.
        assertEquals("GET /lib/a.js?null host=" + upstream.host() + " body= first", text(call("GET", route, null)));
      }
      // A file that was never fetched is not in the cache, so cacheload answers 404.
      assertEquals(404, call("GET", "/cacheload/" + http.host() + "/never.js", null).getResponseCode());
    } finally {
      http.stop();
    }
  }

  @Test
  public void savesChecksLoadsAndDeletesCacheFiles() throws Exception {
    // The reply is the number of bytes saved: "saved" is 5.
    assertEquals("5", text(call("POST", "/cachesave/dir/file.txt", "saved")));
    assertEquals(200, call("GET", "/cachecheck/dir/file.txt", null).getResponseCode());
    assertEquals("saved", text(call("GET", "/cacheload/dir/file.txt", null)));
    // Deleting the directory removes the file inside it, so the next check and delete both give
    // 404.
    assertEquals(200, call("GET", "/cachedelete/dir", null).getResponseCode());
    assertEquals(404, call("GET", "/cachecheck/dir/file.txt", null).getResponseCode());
    assertEquals(404, call("GET", "/cachedelete/dir", null).getResponseCode());
    // Saving without a body is refused.
    assertEquals(400, call("GET", "/cachesave/dir/file.txt", null).getResponseCode());

    File outside = new File(RuntimeEnvironment.getApplication().getCacheDir(), "outside.txt");
    // Any path holding .. is refused with 400 on every cache route. Nothing is written, and the
    // file created below survives load, check and delete.
    assertEquals(400, call("POST", "/cachesave/../outside.txt", "escaped").getResponseCode());
    assertFalse(outside.exists());
    Files.write(outside.toPath(), "kept".getBytes(UTF_8));
    for (String route : new String[] {"/cacheload/", "/cachecheck/", "/cachedelete/"}) {
      assertEquals(400, call("GET", route + "../outside.txt", null).getResponseCode());
    }
    assertTrue(outside.exists());
  }

  @Test
  public void routesExtensionCallsAndRaisesTheirEvents() throws Exception {
    // Each repeat is 9 characters but 14 UTF-8 bytes, 560 bytes in all. The body therefore has to
    // be read and decoded by bytes, not characters.
    String param = "héllo 中文 ".repeat(40);
    HttpURLConnection routed = call("POST", "/extLib", "{\"name\":\"greet\",\"param\":\"" + param + "\"}");
    assertEquals("{\"handled\":\"greet\"}", text(routed));
    // The event reaches JavaScript through RCTDeviceEventEmitter as FPEvent, with a name and param
    // map. The stub context logs it under this tag.
    String event = ShadowLog.getLogsForTag("ReactNativeJS").get(0).msg;
    assertEquals("RCTDeviceEventEmitter.emit [FPEvent, {\"name\":\"greet\",\"param\":\"" + param + "\"}]", event);

    // Both a missing body and a body that is not JSON give 400.
    assertEquals(400, call("GET", "/extLib", null).getResponseCode());
    assertEquals(400, call("POST", "/extLib", "not json").getResponseCode());
  }
}
