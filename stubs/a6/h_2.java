// Stand-in under the R8 name a6.h_2: Flutter's EventChannel.EventSink (the Flutter embedding is not served).
// a = success(event).
package a6;

public interface h_2 {
    void a(Object event);
}
