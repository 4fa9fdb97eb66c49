// Stand-in for React Native's Arguments (React Native can't run here): its maps print as JSON.
package com.facebook.react.bridge;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class Arguments {
  public static WritableMap createMap() {
    Map<String, String> map = new LinkedHashMap<>();
    return new WritableMap() {
      @Override
      public void putString(String key, String value) {
        map.put(key, value);
      }

      @Override
      public String toString() {
        return new JSONObject(map).toString();
      }
    };
  }
}
