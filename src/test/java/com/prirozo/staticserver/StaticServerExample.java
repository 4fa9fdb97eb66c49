/*
 * Runs the module under Robolectric so it can be tried from a browser. Port, root and domain come
 * from system properties, defaulting to 8080, www and a null domain. The origin is printed once
 * start resolves.
 */
package com.prirozo.staticserver;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Does React Native's part: makes the app context, takes the module from the package and calls
 * start as JavaScript would, then serves until stopped. Run: mvn test -Dtest=StaticServerExample
 * [-Dport=8080] [-Droot=www] [-Ddomain=host].
 */
@RunWith(RobolectricTestRunner.class)
public class StaticServerExample {
  @Test
  public void serve() throws InterruptedException {
    // Sends Android log output to the console, including the JavaScript calls that the context
    // writes to the log.
    ShadowLog.stream = System.out;
    ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    NativeModule module = new StaticServerPackage().createNativeModules(context).get(0);
    ((StaticServerModule) module).start("localhost", Integer.getInteger("port", 8080),
        System.getProperty("root", "www"), System.getProperty("domain"), new Promise() {
          @Override
          public void resolve(Object origin) {
            System.out.println(module.getName() + " serves at " + origin);
          }

          @Override
          public void reject(String code, Throwable throwable) {
            // reject runs inside start on this thread, so a failed start ends the run here, before
            // the join below.
            throw new AssertionError(code, throwable);
          }
        });
    // A thread joining itself never returns, so the server keeps serving until the process is
    // killed.
    Thread.currentThread().join();
  }
}
