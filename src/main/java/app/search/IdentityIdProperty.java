package app.search;

import properties.PropertyReference;

/**
 * Reads identityId. Any object other than a StoredPersonFace throws ClassCastException.
 */
public final class IdentityIdProperty extends PropertyReference {
    public static final IdentityIdProperty INSTANCE = new IdentityIdProperty("identityId", "getIdentityId()Ljava/lang/String;");

    @Override
    public final Object get(Object obj) {
        return ((StoredPersonFace) obj).identityId;
    }

    public IdentityIdProperty(String s, String s1) {
        super(s, s1);
    }
}
