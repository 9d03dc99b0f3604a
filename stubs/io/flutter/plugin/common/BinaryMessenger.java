// Stand-in for the Flutter embedding (not served here; the engine is the host): the engine's messenger. Without a Dart side there is no codec: a call on a channel name
// reaches the handler set for that name as a MethodCall, and its answer comes back through Result.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** What Dart does: sends a call on a channel; a channel without a handler answers notImplemented. */
    void send(String channel, MethodCall call, MethodChannel.Result result);
}
