/*
 * Encoder singleton that EncoderConfigurator registers for ProtoMessageTwo; the registration's
 * first read of INSTANCE runs the static block.
 */
package app.encoding;

import app.search.AppHelpers;
import j5.ObjectEncoder;
import j5.ObjectEncoderContext;

public final class ProtoEncoderTwo implements ObjectEncoder {
    public static final ProtoEncoderTwo INSTANCE = new ProtoEncoderTwo();

    static {
        Class<ProtoEvent> eventClass = ProtoEvent.class;
        // Nests two newSessionEntryMap calls on ProtoEvent.class, with FieldTag(1) inside and a
        // single provider numbered 2 between them.
        AppHelpers.buildSessionEntryMap(AppHelpers.newSessionEntryMap(ProtoEvent.class, AppHelpers.createSessionProvider(AppHelpers.newSessionEntryMap(eventClass, new FieldTag(1)), 2)));
    }

    @Override
    public final void encode(Object obj, Object obj2) {
        // Null values fail with a NullPointerException, anything else with a ClassCastException.
        if (obj == null) {
            // This cast runs before throw null, so an obj2 of another type turns a null value's
            // NullPointerException into a ClassCastException.
            ObjectEncoderContext context = (ObjectEncoderContext) obj2;
            throw null;
        }
        throw new ClassCastException();
    }
}
