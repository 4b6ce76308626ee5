// Stand-in under the R8 name events.EventStreamHandler: Flutter's EventChannel.StreamHandler (the Flutter embedding
// is not served). attachCallback = onListen(arguments, sink), onCancel = onCancel(arguments); R8 dropped the unused
// arguments parameter.
package events;

import io.flutter.plugin.common.EventChannel;

public interface EventStreamHandler {
    void attachCallback(EventChannel.EventSink sink);

    void onCancel();
}
