// Stand-in under the R8 name events.EventStreamHandler: Flutter's EventChannel.StreamHandler (the Flutter embedding
// is not served). attachCallback = onListen(arguments, sink), onCancel = onCancel(arguments); R8 dropped the unused
// arguments parameter.
package events;

public interface EventStreamHandler {
    void attachCallback(a6.h_2 sink);

    void onCancel();
}
