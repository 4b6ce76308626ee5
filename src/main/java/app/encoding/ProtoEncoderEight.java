/*
 * Encoder singleton that EncoderConfigurator registers for ReceiptDetector; the registration's
 * first read of INSTANCE runs the static block.
 */
package app.encoding;

import app.search.AppHelpers;
import j5.ObjectEncoder;
import j5.ObjectEncoderContext;

public final class ProtoEncoderEight implements ObjectEncoder {
    public static final ProtoEncoderEight INSTANCE = new ProtoEncoderEight();

    static {
        Class<ProtoEvent> eventClass = ProtoEvent.class;
        Class<ProtoEvent> eventClass2 = ProtoEvent.class;
        // Nests three newSessionEntryMap calls, each on ProtoEvent.class because both locals hold
        // that class, around FieldTag(1), joined by providers numbered 2 and 3.
        AppHelpers.buildSessionEntryMap(AppHelpers.newSessionEntryMap(ProtoEvent.class, AppHelpers.createSessionProvider(AppHelpers.newSessionEntryMap(eventClass2, AppHelpers.createSessionProvider(AppHelpers.newSessionEntryMap(eventClass, new FieldTag(1)), 2)), 3)));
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
