// Stand-in for Flutter's EventChannel (the Flutter embedding is not served): registers the stream handler with the
// messenger under the channel name; EventSink takes the events sent to the Flutter side. The handler type is
// events.EventStreamHandler (EventChannel.StreamHandler under its R8 name).
package io.flutter.plugin.common;

public class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(events.EventStreamHandler handler) {
        messenger.setMessageHandler(name, handler);
    }

    public interface EventSink {
        void success(Object event);
    }
}
