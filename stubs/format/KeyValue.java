// Stand-in under the R8 name format.KeyValue (a media3 key/value holder that was not identified; not served).
package format;

public final class KeyValue {
    public final Object key;
    public final Object value;

    public KeyValue(Object key, Object value) {
        this.key = key;
        this.value = value;
    }
}
