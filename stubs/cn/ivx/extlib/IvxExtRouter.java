// Small working replacement for the iVX extension library's router (served by no registry): it reads a
// request {"name": ..., "param": ...}, raises it as an event through the callback and answers a result.
package cn.ivx.extlib;

import org.json.JSONException;
import org.json.JSONObject;

public class IvxExtRouter {
  private final IvxHandlerCallback callback;

  public IvxExtRouter(IvxHandlerCallback callback) {
    this.callback = callback;
  }

  public String route(String request) throws JSONException {
    JSONObject json = new JSONObject(request);
    String name = json.getString("name");
    callback.HandleEvent(name, json.optString("param", null));
    return new JSONObject().put("handled", name).toString();
  }
}
