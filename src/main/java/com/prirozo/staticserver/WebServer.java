/*
 * Runs an embedded NanoHTTPD server inside a React Native app and sends each request to a handler
 * chosen by URI prefix in serve. Requests under /ih5/ are forwarded over HTTPS to the configured
 * domain. The /cache routes read, write, check and delete files under an "ivx" folder in the app
 * cache, and cacheget and cachegets fill a miss by downloading the file first. /extLib passes a
 * POST body to an IvxExtRouter, and every other path is served from encrypted classpath resources
 * that are decrypted as they stream. The router gets this object as its callback, so its events
 * reach HandleEvent and are emitted to JavaScript; handler failures become a logged warning and a
 * 400 plain-text reply.
 */
package com.prirozo.staticserver;

import android.util.Log;

import cn.ivx.extlib.IvxExtRouter;
import cn.ivx.extlib.IvxHandlerCallback;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.Key;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class WebServer extends NanoHTTPD implements IvxHandlerCallback{
  // 32-byte AES key used to decrypt the bundled web assets (placeholder)
  private static final byte[] aesKey ={0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
  /**
   * Chunk size in bytes for every request-body copy loop; each read also stops at the bytes still
   * owed by Content-Length.
   */
  private static final int REQUEST_BUFFER_LEN = 512;
  private final ReactApplicationContext reactContext;
  /**
   * Classpath prefix joined directly to the request URI, so it must not end in a slash when URIs
   * start with one: "www" plus "/index.html" gives "www/index.html".
   */
  private final String wwwroot;
  /**
   * Upstream host for proxy; it becomes the URL host and also replaces the client's Host header.
   */
  private final String domain;
  /**
   * Root of every cache route; cacheFile rejects any path that resolves outside it.
   */
  private final File cacheDir;
  /**
   * Built with this object as its callback, so events it raises arrive in HandleEvent.
   */
  private final IvxExtRouter router;

  /**
   * Lets proxy pass through any numeric upstream status, including codes absent from NanoHTTPD's
   * Status enum; the reason text is just the number, so a 418 reply reads "418 418".
   */
  public static class UpstreamStatus implements Response.IStatus {
    private final int statusCode;

    UpstreamStatus(int statusCode) {
      this.statusCode = statusCode;
    }

    @Override
    public int getRequestStatus() {
      return statusCode;
    }

    @Override
    public String getDescription() {
      return String.valueOf(statusCode);
    }
  }

  public WebServer(
    ReactApplicationContext context,
    String hostname,
    int port,
    String wwwroot,
    String domain
  ) throws IOException {
    super(hostname, port);
    this.reactContext = context;
    this.wwwroot = wwwroot;
    this.domain = domain;
    cacheDir = new File(context.getCacheDir(), "ivx");
    router = new IvxExtRouter(this);

    // These entries add to or replace NanoHTTPD's extension table, which getMimeTypeForFile reads
    // for every file and cache response.
    mimeTypes().put("xhtml", "application/xhtml+xml");
    mimeTypes().put("opf", "application/oebps-package+xml");
    mimeTypes().put("ncx", "application/xml");
    mimeTypes().put("epub", "application/epub+zip");
    mimeTypes().put("otf", "application/x-font-otf");
    mimeTypes().put("ttf", "application/x-font-ttf");
    mimeTypes().put("js", "application/javascript");
    mimeTypes().put("svg", "image/svg+xml");
  }

  @Override
  public Response serve(IHTTPSession session) {
    if (session.getUri().startsWith("/ih5/")) {
      return proxy(session);
    } else if (session.getUri().startsWith("/cacheget/")) {
      return cacheGet(session, "http");
    } else if (session.getUri().startsWith("/cachegets/")) {
      return cacheGet(session, "https");
    } else if (session.getUri().startsWith("/cacheload/")) {
      return cacheGet(session, "");
    } else if (session.getUri().startsWith("/cachesave/")) {
      return cacheSave(session);
    } else if (session.getUri().startsWith("/cachecheck/")) {
      return cacheCheck(session);
    } else if (session.getUri().startsWith("/cachedelete/")) {
      return cacheDelete(session);
    } else if (session.getUri().equals("/extLib")) {
      return extLib(session);
    } else {
      return getFile(session);
    }
  }

  /**
   * Deletes children before the entry itself, because Files.delete fails on a non-empty directory.
   * NOFOLLOW_LINKS means a symbolic link to a directory is removed as a link and its target's
   * contents are left alone.
   */
  private static void deleteDirectoryRecursion(Path path) throws IOException {
    if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
      try (DirectoryStream<Path> entries = Files.newDirectoryStream(path)) {
        for (Path entry : entries) {
          deleteDirectoryRecursion(entry);
        }
      }
    }
    Files.delete(path);
  }

  /**
   * Compares canonical paths, so "a/../../x" or a symlink leading out of cacheDir is rejected with
   * an IOException, which every caller turns into a 400.
   */
  private File cacheFile(String cachePath) throws IOException {
    File fp = new File(cacheDir, cachePath);
    if (!fp.getCanonicalFile().toPath().startsWith(cacheDir.getCanonicalFile().toPath())) {
      throw new IOException("Outside the cache: " + cachePath);
    }
    return fp;
  }

  private Response cacheCheck(IHTTPSession session) {
    try {
      String uri = session.getUri();
      // Drops the route segment: for "/cachecheck/a/b.json", indexOf('/', 1) is 11 and cachePath
      // is "a/b.json".
      String cachePath = uri.substring(uri.indexOf('/', 1) + 1);
      File fp = cacheFile(cachePath);
      if (fp.exists()) {
        return newFixedLengthResponse(Response.Status.OK, "text/plain", Response.Status.OK.getDescription());
      } else {
        return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", Response.Status.NOT_FOUND.getDescription());
      }
    } catch (Exception e){
      Log.w("ReactNative", e);
      return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", Response.Status.BAD_REQUEST.getDescription());
    }
  }

  private Response cacheDelete(IHTTPSession session) {
    try {
      String uri = session.getUri();
      String cachePath = uri.substring(uri.indexOf('/', 1) + 1);
      File fp = cacheFile(cachePath);
      if (fp.exists()) {
        // Works for plain files and whole directories alike.
        deleteDirectoryRecursion(fp.toPath());
        return newFixedLengthResponse(Response.Status.OK, "text/plain", Response.Status.OK.getDescription());
      } else {
        return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", Response.Status.NOT_FOUND.getDescription());
      }
    } catch (Exception e){
      Log.w("ReactNative", e);
      return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", Response.Status.BAD_REQUEST.getDescription());
    }
  }

  private Response cacheSave(IHTTPSession session) {
    try {
      String uri = session.getUri();
      String cachePath = uri.substring(uri.indexOf('/', 1) + 1);
      File fp = cacheFile(cachePath);
      // Any method other than POST falls through to the 400 at the end.
      if (session.getMethod() == Method.POST) {
        long requestContentLen = 0;
        Map<String, String> headers = session.getHeaders();
        // Without a Content-Length header the length stays 0, the copy loop never runs, and an
        // empty file is saved with a reply of "0".
        for (Map.Entry<String, String> entry : headers.entrySet()) {
          String key = entry.getKey();
          String value = entry.getValue();
          if (key.equalsIgnoreCase("content-length")) {
            requestContentLen = Long.parseLong(value);
          }
        }
        // Whatever occupies the path is removed first, even a directory, so the FileOutputStream
        // can create a plain file there.
        if (fp.exists()) {
          deleteDirectoryRecursion(fp.toPath());
        }
        Objects.requireNonNull(fp.getParentFile()).mkdirs();
        InputStream inputStream = session.getInputStream();
        byte[] buffer = new byte[REQUEST_BUFFER_LEN];
        int rlen = 0;
        final long bytes = requestContentLen;
        try (FileOutputStream fos = new FileOutputStream(fp)) {
          // A read returning -1 ends the loop through the rlen check, so a body shorter than its
          // declared length writes what arrived and still replies with the declared count.
          while (rlen >= 0 && requestContentLen > 0) {
            rlen = inputStream.read(buffer, 0, (int) Math.min(requestContentLen, buffer.length));
            requestContentLen -= rlen;
            if (rlen > 0) {
              fos.write(buffer, 0, rlen);
            }
          }
        }
        // The reply body is the Content-Length value captured before the loop consumed it.
        return newFixedLengthResponse(Response.Status.OK, "text/plain", "" + bytes);
      }
    } catch (Exception e){
      Log.w("ReactNative", e);
    }
    return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", Response.Status.BAD_REQUEST.getDescription());
  }

  private Response cacheGet(IHTTPSession session, String scheme) {
    try {
      String uri = session.getUri();
      // For "/cacheget/example.com/a/b.js" the second slash is at 9, so offset is 10 and cachePath
      // is "example.com/a/b.js".
      int offset = uri.indexOf('/', 1) + 1;
      String cachePath = uri.substring(offset);
      File fp = cacheFile(cachePath);
      // A cached copy is always served without contacting the network, whatever its age.
      if (fp.exists()) {
        final FileInputStream fis = new FileInputStream(fp);
        final int streamLen = fis.available();
        final String mime = getMimeTypeForFile(cachePath);
        return newFixedLengthResponse(Response.Status.OK, mime, fis, streamLen);
      } else {
        if (scheme.equals("")) {
          return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", Response.Status.NOT_FOUND.getDescription());
        }
        String urlToRequest = scheme + "://" + cachePath;
        // Gives "example.com" in the example; a path with no slash after the host makes indexOf
        // return -1, substring throws, and the request gets a 400.
        String host = uri.substring(offset, uri.indexOf('/', offset));
        HttpURLConnection connection = (HttpURLConnection) new URL(urlToRequest).openConnection();
        connection.setRequestMethod("GET");
        Map<String, String> headers = session.getHeaders();
        for (Map.Entry<String, String> entry : headers.entrySet()) {
          String key = entry.getKey();
          String value = entry.getValue();
          // Client headers are copied except Accept-Encoding, so the server's reply is not
          // compressed and the cached bytes are the plain file; Host is rewritten to the target
          // host.
          if (key.equalsIgnoreCase("host")) {
            connection.setRequestProperty(key, host);
          } else if (!key.equalsIgnoreCase("accept-encoding")) {
            connection.setRequestProperty(key, value);
          }
        }
        Objects.requireNonNull(fp.getParentFile()).mkdirs();
        // REPLACE_EXISTING overwrites the file in place. On failure the connection is closed and
        // the rethrown error becomes a 400.
        try (InputStream inputStream = connection.getInputStream()) {
          Files.copy(inputStream,
            fp.toPath(),
            StandardCopyOption.REPLACE_EXISTING
          );
        } catch (IOException e) {
          connection.disconnect();
          throw e;
        }
        // Serves the new file from disk, the same way as a cache hit.
        final FileInputStream fis = new FileInputStream(fp);
        final int streamLen = fis.available();
        final String mime = getMimeTypeForFile(cachePath);
        return newFixedLengthResponse(Response.Status.OK, mime, fis, streamLen);
      }
    } catch (Exception e){
      Log.w("ReactNative", e);
      return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", Response.Status.BAD_REQUEST.getDescription());
    }
  }

  private Response extLib(IHTTPSession session) {
    try {
      if (session.getMethod() == Method.POST) {
        long requestContentLen = 0;
        Map<String, String> headers = session.getHeaders();
        for (Map.Entry<String, String> entry : headers.entrySet()) {
          String key = entry.getKey();
          String value = entry.getValue();
          if (key.equalsIgnoreCase("content-length")) {
            requestContentLen = Long.parseLong(value);
          }
        }
        InputStream inputStream = session.getInputStream();
        byte[] buffer = new byte[REQUEST_BUFFER_LEN];
        int rlen = 0;
        // Collect raw bytes so multi-byte characters split across reads decode correctly
        ByteArrayOutputStream requestContent = new ByteArrayOutputStream();
        while (rlen >= 0 && requestContentLen > 0) {
          rlen = inputStream.read(buffer, 0, (int) Math.min(requestContentLen, buffer.length));
          requestContentLen -= rlen;
          if (rlen > 0) {
            requestContent.write(buffer, 0, rlen);
          }
        }
        // Whatever string the router returns becomes the plain-text 200 body.
        String result = router.route(new String(requestContent.toByteArray(), StandardCharsets.UTF_8));
        return newFixedLengthResponse(Response.Status.OK, "text/plain", result);
      }
    } catch (Exception e){
      Log.w("ReactNative", e);
    }
    return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", Response.Status.BAD_REQUEST.getDescription());
  }

  @Override
  public void HandleEvent(String eventName, String eventParam) {
    // Emits a React Native device event named "FPEvent" whose map always has "name"; "param" is
    // left out rather than set to null when no parameter is given.
    WritableMap params = Arguments.createMap();
    params.putString("name", eventName);
    if (eventParam != null) {
      params.putString("param", eventParam);
    }
    this.reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("FPEvent", params);
  }

  private Response proxy(IHTTPSession session) {
    try {
      String urlToRequest = "https://" + domain + session.getUri();
      String query = session.getQueryParameterString();
      if (query != null && query.length() > 0) {
        urlToRequest += "?" + query;
      }
      HttpURLConnection connection = (HttpURLConnection) new URL(urlToRequest).openConnection();
      long requestContentLen = 0;
      // Only POST sends a body upstream; every other client method, PUT and DELETE included, goes
      // out as GET.
      if (session.getMethod() == Method.POST) {
        connection.setRequestMethod("POST");
      } else {
        connection.setRequestMethod("GET");
      }
      Map<String, String> headers = session.getHeaders();
      for (Map.Entry<String, String> entry : headers.entrySet()) {
        String key = entry.getKey();
        String value = entry.getValue();
        if (key.equalsIgnoreCase("host")) {
          connection.setRequestProperty(key, domain);
        } else {
          connection.setRequestProperty(key, value);
          // The forwarded Content-Length also limits the body copy below, so the upstream gets
          // exactly the bytes the client declared.
          if (key.equalsIgnoreCase("content-length")) {
            requestContentLen = Long.parseLong(value);
          }
        }
      }
      if (session.getMethod() == Method.POST) {
        // Must be set before getOutputStream, which needs output enabled on the connection.
        connection.setDoOutput(true);
        InputStream inputStream = session.getInputStream();
        OutputStream outputStream = connection.getOutputStream();
        byte[] buffer = new byte[REQUEST_BUFFER_LEN];
        int rlen = 0;
        while (rlen >= 0 && requestContentLen > 0) {
          rlen = inputStream.read(buffer, 0, (int) Math.min(requestContentLen, buffer.length));
          requestContentLen -= rlen;
          if (rlen > 0) {
            outputStream.write(buffer, 0, rlen);
          }
        }
        outputStream.close();
      }
      UpstreamStatus status = new UpstreamStatus(connection.getResponseCode());
      Response response = newFixedLengthResponse(
          status,
          connection.getContentType(),
          connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream(),
          connection.getContentLength()
      );
      Map<String, List<String>> headerFields = connection.getHeaderFields();
      for (Map.Entry<String, List<String>> entry : headerFields.entrySet()) {
        String key = entry.getKey();
        // The null key holds the HTTP status line. Transfer-Encoding and Content-Length are
        // skipped so they do not clash with the framing NanoHTTPD writes for its fixed-length
        // response.
        if (key == null || key.equalsIgnoreCase("transfer-encoding") || key.equalsIgnoreCase("content-length")) {
          continue;
        }
        List<String> values = entry.getValue();
        for (String value : values) {
          response.addHeader(key, value);
        }
      }
      return response;
    } catch (Exception e){
      Log.w("ReactNative", e);
      return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", Response.Status.BAD_REQUEST.getDescription());
    }
  }

  private Response getFileOld(IHTTPSession session) {
    String uri = session.getUri();
    // Serves the resource as stored, without the decryption getFile applies.
    InputStream stream = getClass().getClassLoader().getResourceAsStream(wwwroot + uri);
    if (stream != null) {
      int streamLen;
      try {
        streamLen = stream.available();
      }catch (Exception e){
        return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", Response.Status.BAD_REQUEST.getDescription());
      }
      String mime = getMimeTypeForFile(uri);
      return newFixedLengthResponse(Response.Status.OK, mime, stream, streamLen);
    } else {
      return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", Response.Status.NOT_FOUND.getDescription());
    }
  }

  private Response getFile(IHTTPSession session) {
    String uri = session.getUri();
    InputStream stream = getClass().getClassLoader().getResourceAsStream(wwwroot + uri);
    if (stream != null) {
      int streamLen;
      try {
        // Set-up failures such as a missing cipher or a bad IV become a 400 before any bytes are
        // sent.
        Cipher decrypt = Cipher.getInstance("AES/CBC/PKCS7Padding");
        Key key = new SecretKeySpec(aesKey, "AES");
        // Header: 4-byte little-endian plain length, then 16-byte IV
        byte[] streamLenBytes = new byte[4];
        stream.read(streamLenBytes);
        streamLen = 0;
        // Rebuilds an unsigned little-endian int: a signed byte of -16 becomes 240, and header
        // bytes 0x10 0x27 0x00 0x00 give 16 + 39*256 = 10000.
        for (int i = 0; i < streamLenBytes.length; i++){
          int v;
          if (streamLenBytes[i] < 0){
            v = streamLenBytes[i]+256;
          }else{
            v = streamLenBytes[i];
          }
          streamLen += v << (i*8);
        }
        byte[] iv = new byte[16];
        // The IV is the 16 bytes after the length, so the ciphertext starts at byte 20 of the
        // resource.
        stream.read(iv);
        decrypt.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
        // Wrapping means decryption happens as NanoHTTPD reads the body, so the response length
        // comes from the header and not from the ciphertext size.
        stream = new CipherInputStream(stream, decrypt);
      }catch (Exception e){
        Log.w("ReactNative", e);
        return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", Response.Status.BAD_REQUEST.getDescription());
      }
      String mime = getMimeTypeForFile(uri);
      // The MIME type comes from the request URI's extension, not from the decrypted content.
      return newFixedLengthResponse(Response.Status.OK, mime, stream, streamLen);
    } else {
      return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", Response.Status.NOT_FOUND.getDescription());
    }
  }

  @Override
  protected boolean useGzipWhenAccepted(Response r) {
    return false;
  }
}
