/*
 * Encoder singleton that EncoderConfigurator registers for TrackSummary; the first read of
 * INSTANCE runs the static block.
 */
package app.encoding;

import app.search.AppHelpers;
import j5.ObjectEncoder;
import j5.ObjectEncoderContext;

public final class ProtoEncoderSeven implements ObjectEncoder {
    public static final ProtoEncoderSeven INSTANCE = new ProtoEncoderSeven();

    static {
        // Builds a single newSessionEntryMap on ProtoEvent.class around FieldTag(1), with no
        // provider level.
        AppHelpers.buildSessionEntryMap(AppHelpers.newSessionEntryMap(ProtoEvent.class, new FieldTag(1)));
    }

    @Override
    public final void encode(Object obj, Object obj2) {
        // Null values fail with a NullPointerException, anything else with a ClassCastException.
        if (obj == null) {
            // This cast runs first, so an obj2 of another type turns a null value's
            // NullPointerException into a ClassCastException.
            ObjectEncoderContext context = (ObjectEncoderContext) obj2;
            throw null;
        }
        throw new ClassCastException();
    }
}
