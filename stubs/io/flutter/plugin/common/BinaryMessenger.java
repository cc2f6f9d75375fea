// Stand-in for Flutter's BinaryMessenger. It is the Dart side, implemented by the host: it is
// handed each channel's handler and each call that a plugin makes to Dart. No codecs: calls pass
// as they are.
package io.flutter.plugin.common;

public interface BinaryMessenger {
  /** Takes the handler for calls from Dart on the channel; null removes it. */
  void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

  /** Takes a call from a plugin to Dart. */
  void send(String channel, MethodCall call);
}
