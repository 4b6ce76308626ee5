// Stand-in for ML Kit's shaded field-descriptor property under the R8 name app.config.ConfigProvider (not served): the twin of
// app.encoding.FieldTag for another shaded ML Kit family, holding the field tag it is built with.
package app.config;

public final class ConfigProvider {
    public final int tag;

    public ConfigProvider(int tag) {
        this.tag = tag;
    }
}
