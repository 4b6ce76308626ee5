// Stand-in for media3's androidx.media3.common.util.Consumer under the R8 name consumers.ValueConsumer (not served).
package consumers;

public interface ValueConsumer {
    void accept(Object value);
}
