// Stand-in for React Native's WritableMap (React Native can't run here).
package com.facebook.react.bridge;

/**
 * React Native's WritableMap also has putInt, putBoolean, putMap and more.
 */
public interface WritableMap {
  void putString(String key, String value);
}
