// Stand-in for Flutter's DartExecutor (the Flutter embedding is not served): the BinaryMessenger that keeps the
// handler registered for each channel name, so that the host side (standing where Dart would) can call a method
// and listen to an event stream.
package io.flutter.embedding.engine.dart;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, Object> handlers = new ConcurrentHashMap<>();

    @Override
    public void setMessageHandler(String channel, Object handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** A method call arriving from the Flutter side; an unregistered channel answers notImplemented. */
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
        Object handler = handlers.get(channel);
        // A handler's RuntimeException reaches the caller; Flutter's MethodChannel catches it and
        // replies with an error.
        if (handler instanceof MethodChannel.MethodCallHandler) {
            ((MethodChannel.MethodCallHandler) handler).onMethodCall(new MethodCall(method, arguments), result);
        } else {
            result.notImplemented();
        }
    }

    /** The Flutter side starts listening to an event channel. */
    public void listen(String channel, EventChannel.EventSink sink) {
        Object handler = handlers.get(channel);
        // onListen always gets null arguments; Flutter passes those of the listen call.
        if (handler instanceof EventChannel.StreamHandler) {
            ((EventChannel.StreamHandler) handler).onListen(null, sink);
        }
    }

    /** The Flutter side stops listening to an event channel. */
    public void cancel(String channel) {
        Object handler = handlers.get(channel);
        if (handler instanceof EventChannel.StreamHandler) {
            ((EventChannel.StreamHandler) handler).onCancel(null);
        }
    }
}
