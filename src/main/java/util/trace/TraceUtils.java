/*
 * Opens Android trace sections with names cut to fit the platform's 127-character limit.
 */
package util.trace;

import android.os.Trace;

import com.google.android.gms.internal.mlkit_vision_internal_vkp.of;

public abstract class TraceUtils implements AutoCloseable {
    public static String truncate(String line) {
        int MAX_LENGTH = 124;
        // A name of 124 characters or more becomes its first 124 characters plus "...", giving
        // 127, so even an exactly 124-character name is cut.
        return line.length() < MAX_LENGTH ? line : line.substring(0, MAX_LENGTH).concat("...");
    }

    public static void beginTraceSection(final String s) {
        Trace.beginSection(of.b(truncate(s)));
    }
}
