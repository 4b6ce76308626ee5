// Stand-in for Flutter's MethodChannel (the Flutter embedding is not served): registers the call handler with the
// messenger under the channel name. The result type is a6.o_2 (MethodChannel.Result under its R8 name).
package io.flutter.plugin.common;

public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler);
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, a6.o_2 result);
    }
}
