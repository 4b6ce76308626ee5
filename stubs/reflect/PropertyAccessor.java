// Stand-in under the R8 name reflect.PropertyAccessor: kotlin.jvm.internal.PropertyReference1Impl built from the name
// and signature that R8 kept (it dropped the owner class).
package reflect;

import kotlin.jvm.internal.PropertyReference1Impl;

public abstract class PropertyAccessor extends PropertyReference1Impl {
    public PropertyAccessor(String name, String signature) {
        super((Class) null, name, signature, 0);
    }
}
