// Stand-in for ML Kit's shaded AtProtobuf property (the protobuf field tag of an encoder field) under the R8 name
// app.encoding.FieldTag (not served): it holds the tag it is built with.
package app.encoding;

public final class FieldTag {
    public final int tag;

    public FieldTag(int tag) {
        this.tag = tag;
    }
}
