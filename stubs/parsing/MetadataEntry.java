// Stand-in under the R8 name parsing.MetadataEntry (a media3 key/value holder that was not identified; not served).
package parsing;

public final class MetadataEntry {
    public final Object key;
    public final Object value;

    public MetadataEntry(Object key, Object value) {
        this.key = key;
        this.value = value;
    }
}
