/*
 * Applies one of several small one-argument functions chosen by kind. The group functions read map
 * entries, and the default formats a byte.
 */
package app.search;

import java.util.Map;

import kotlin.jvm.functions.Function1;

/**
 * R8 merged app lambdas into this one function; kind picks the lambda. Kind 6 gives
 * a people group's member list and 7 a member's path, null when it has none; both read the maps of
 * FileIndexDatabase.loadGroupSummaries. Kind 15 tells whether a photo-group member is suggested for
 * the trash, and 16 writes a byte of the group id as two lower-case hex digits.
 */
public final class ValueSelector implements Function1 {
    public final int kind;

    public ValueSelector(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object p) {
        switch (this.kind) {
            // Returns the raw map value without a cast, so a missing key gives null.
            case 6:
                return ((Map) p).get("members");
            case 7:
                return ((Map) p).get("path");
            case 15:
                // Only a Boolean TRUE under the key counts. A missing key, null or a non-Boolean
                // value gives false.
                return Boolean.valueOf(Boolean.TRUE.equals(((Map) p).get("suggestedForTrash")));
            // Every kind other than 6, 7 and 15 lands here and expects a Byte. Any other argument
            // type throws ClassCastException.
            default:
                // A negative byte prints as its unsigned value, e.g. -1 as "ff".
                return String.format("%02x", (Byte) p);
        }
    }
}
