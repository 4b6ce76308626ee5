/*
 * Kotlin property reference that reads identityId from a StoredPersonFace, shared as one INSTANCE.
 * get casts its argument, so any other type throws ClassCastException.
 */
package app.search;

import kotlin.jvm.internal.PropertyReference1Impl;

public final class IdentityIdProperty extends PropertyReference1Impl {
    public static final IdentityIdProperty INSTANCE = new IdentityIdProperty("identityId", "getIdentityId()Ljava/lang/String;");

    @Override
    public final Object get(Object obj) {
        return ((StoredPersonFace) obj).identityId;
    }

    public IdentityIdProperty(String s, String s1) {
        super((Class) null, s, s1, 0);
    }
}
