// Stand-in under the R8 name properties.PropertyReference: kotlin.jvm.internal.PropertyReference1Impl built from the
// name and signature that R8 kept (it dropped the owner class).
package properties;

import kotlin.jvm.internal.PropertyReference1Impl;

public abstract class PropertyReference extends PropertyReference1Impl {
    public PropertyReference(String name, String signature) {
        super((Class) null, name, signature, 0);
    }
}
