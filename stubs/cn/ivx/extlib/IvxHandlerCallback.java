// Stand-in for the iVX extension library (served by no registry): the callback through which the router raises events.
package cn.ivx.extlib;

public interface IvxHandlerCallback {
  void HandleEvent(String eventName, String eventParam);
}
