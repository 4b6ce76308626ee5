// Stand-in under the R8 name a6.o_2: Flutter's MethodChannel.Result (the Flutter embedding is not served).
// a = error(code, message, details), d = success(value), b = notImplemented(). PreviewBuilder reaches the same
// object under its second name app.events.ScanListener, whose onEvent is success.
package a6;

public interface o_2 extends app.events.ScanListener {
    void a(String code, String message, Object details);

    void b();

    void d(Object value);

    @Override
    default void onEvent(Object value) {
        d(value);
    }
}
