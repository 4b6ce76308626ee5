// Stand-in for ML Kit's shaded field-descriptor property under the R8 name app.resources.ResourceProvider (not served): the twin of
// app.encoding.FieldTag for another shaded ML Kit family, holding the field tag it is built with.
package app.resources;

public final class ResourceProvider {
    public final int tag;

    public ResourceProvider(int tag) {
        this.tag = tag;
    }
}
