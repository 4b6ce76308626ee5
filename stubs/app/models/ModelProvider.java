// Stand-in for ML Kit's shaded field-descriptor property under the R8 name app.models.ModelProvider (not served): the twin of
// app.encoding.FieldTag for another shaded ML Kit family, holding the field tag it is built with.
package app.models;

public final class ModelProvider {
    public final int tag;

    public ModelProvider(int tag) {
        this.tag = tag;
    }
}
