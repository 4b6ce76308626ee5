// Stand-in for Flutter's BinaryMessenger (the Flutter embedding is not served): channels register their handler
// under the channel name; nothing is encoded, since no Dart side exists.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMessageHandler(String channel, Object handler);
}
