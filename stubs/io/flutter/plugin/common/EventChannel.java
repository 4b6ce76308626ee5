// Stand-in for Flutter's EventChannel (the Flutter embedding is not served): registers the stream handler with the
// messenger under the channel name; EventSink takes the events sent to the Flutter side, and a StreamHandler is told
// when the Flutter side starts and stops listening.
package io.flutter.plugin.common;

public class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.setMessageHandler(name, handler);
    }

    /**
     * EventSink lacks error and endOfStream, which Flutter's has.
     */
    public interface EventSink {
        void success(Object event);
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }
}
