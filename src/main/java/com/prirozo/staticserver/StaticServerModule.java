/*
 * Makes a local web server callable from JavaScript as the StaticServer module. start builds a
 * WebServer from host, port, root folder and domain and starts it, then resolves with its http
 * origin; an IOException from either step rejects with E_START. stop shuts down the last server
 * that started.
 */
package com.prirozo.staticserver;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.IOException;

public class StaticServerModule extends ReactContextBaseJavaModule {
  private WebServer server;

  public StaticServerModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return "StaticServer";
  }

  @ReactMethod
  public void start(String hostname, int port, String wwwroot, String domain, Promise promise) {
    try {
      WebServer webServer = new WebServer(getReactApplicationContext(), hostname, port, wwwroot, domain);
      webServer.start();
      // Stored only once start has succeeded, so a failed start leaves the field as it was for
      // stop.
      server = webServer;
      promise.resolve("http://" + hostname + ":" + port);
    } catch (IOException e) {
      promise.reject("E_START", e);
    }
  }

  @ReactMethod
  public void stop() {
    if (server != null) {
      server.stop();
      server = null;
    }
  }
}
