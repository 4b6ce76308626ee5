// Stand-in under a second R8 name of Flutter's MethodChannel.Result (the same thing as a6.o_2, which extends it):
// onEvent = success(value).
package app.events;

public interface ScanListener {
    void onEvent(Object value);
}
