/*
 * Hands React Native a new unmodifiable list with one entry, a fresh StaticServerModule bound to
 * the given context.
 */
package com.prirozo.staticserver;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

public class StaticServerPackage implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    return List.of(new StaticServerModule(reactContext));
  }
}
