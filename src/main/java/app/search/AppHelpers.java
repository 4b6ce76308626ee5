/*
 * Static helpers for the search code: they map enum-style ordinals to and from names or table
 * indexes, do small integer and string arithmetic, build single-entry class-keyed maps and
 * providers, register listeners and release resources. The parsers walk the ordinals from
 * EnumValues and compare each ordinal's name with the argument. Every failure, checked or not,
 * goes through sneakyThrow, so callers need no throws clause. The index tables are plain switches
 * over ordinals 1 to 18. An ordinal outside a table ends in a NullPointerException from throw
 * null, while http2ErrorName returns the string "null" instead. No method keeps state, so calls
 * may come in any order.
 */
package app.search;

import android.content.res.TypedArray;
import android.media.MediaDrm;
import android.media.MediaMetadataRetriever;

import app.config.ConfigProvider;
import app.encoding.FieldTag;
import app.enums.EnumValues;
import app.listeners.Listener;
import app.listeners.ListenerAdapter;
import app.logging.Logger;
import app.models.ModelProvider;
import app.registry.ListenerRegistry;
import app.resources.ResourceProvider;
import app.tasks.TaskProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

public abstract class AppHelpers {
    /**
     * Returns the ordinal whose name equals arg: 1 for "Brightness.light" and 2 for
     * "Brightness.dark". A null or unknown arg ends in NoSuchFieldException, rethrown unchecked.
     * An ordinal other than 1 or 2 throws NullPointerException.
     */
    public static int parseBrightness(String arg) {
        try {
            for (int value : EnumValues.ordinals(2)) {
                String name;
                if (value != 1) {
                    if (value != 2) {
                        throw null;
                    }
                    name = "Brightness.dark";
                } else {
                    name = "Brightness.light";
                }
                if (name.equals(arg)) {
                    return value;
                }
            }
            String msg = "No such Brightness: " + arg;
            throw new NoSuchFieldException(msg);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Uses the same walk as parseBrightness over eight ordinals. Example:
     * "HapticFeedbackType.heavyImpact" matches ordinal 4. A null arg returns 1 rather than
     * failing.
     */
    public static int parseHapticFeedbackType(String arg) {
        try {
            for (int value : EnumValues.ordinals(8)) {
                String str = null;
                switch (value) {
                    case 1:
                        break;
                    case 2:
                        str = "HapticFeedbackType.lightImpact";
                        break;
                    case 3:
                        str = "HapticFeedbackType.mediumImpact";
                        break;
                    case 4:
                        str = "HapticFeedbackType.heavyImpact";
                        break;
                    case 5:
                        str = "HapticFeedbackType.selectionClick";
                        break;
                    case 6:
                        str = "HapticFeedbackType.successNotification";
                        break;
                    case 7:
                        str = "HapticFeedbackType.warningNotification";
                        break;
                    case 8:
                        str = "HapticFeedbackType.errorNotification";
                        break;
                    default:
                        throw null;
                }
                // The first value has no name and only matches a null argument.
                if (str == null && arg == null || str != null && str.equals(arg)) {
                    return value;
                }
            }
            String msg = "No such HapticFeedbackType: " + arg;
            throw new NoSuchFieldException(msg);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Several ordinals share one category index, for example 2 through 6 all give 1. Example: 9
     * gives 5, and 18 gives -1, meaning no index. A value outside 1..18 throws
     * NullPointerException.
     */
    public static int toCategoryIndex(int value) {
        switch (value) {
            case 1:
                return 0;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                return 1;
            case 7:
                return 2;
            case 8:
                return 3;
            case 9:
                return 5;
            case 10:
                return 6;
            case 11:
                return 7;
            case 12:
                return 8;
            case 13:
                return 9;
            case 14:
                return 10;
            case 15:
                return 11;
            case 16:
                return 12;
            case 17:
                return 13;
            case 18:
                return -1;
        }
        throw null;
    }

    /**
     * Only ordinals 1, 2 and 7 have a type index (0, 1 and 2). Every other ordinal in 1..18
     * returns -1, and a value outside that range throws NullPointerException.
     */
    public static int toTypeIndex(int value) {
        switch (value) {
            case 1:
                return 0;
            case 2:
                return 1;
            case 3:
            case 4:
            case 5:
            case 6:
                return -1;
            case 7:
                return 2;
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
                return -1;
        }
        throw null;
    }

    /**
     * Each ordinal that has a flag index gets its own value between 1 and 11. Ordinals 1, 9 and 13
     * to 17 return -1. Example: 11 gives 3 and 18 gives 10.
     */
    public static int toFlagIndex(int value) {
        switch (value) {
            case 1:
                return -1;
            case 2:
                return 1;
            case 3:
                return 2;
            case 4:
                return 4;
            case 5:
                return 8;
            case 6:
                return 9;
            case 7:
                return 6;
            case 8:
                return 7;
            case 9:
                return -1;
            case 10:
                return 11;
            case 11:
                return 3;
            case 12:
                return 5;
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
                return -1;
            case 18:
                return 10;
        }
        throw null;
    }

    /**
     * Multiplies before dividing, then truncates toward zero. Example: value 7, multiplier 3,
     * divisor 2, offset 10 gives 10 + 21/2 = 20. A zero divisor throws ArithmeticException, and a
     * large product wraps in int arithmetic before the division.
     */
    public static int scaleAndOffset(int value, int multiplier, int divisor, int offset) {
        return offset + ((value * multiplier) / divisor);
    }

    /**
     * Long.hashCode folds the two 32-bit halves together with XOR, and the sum and product then
     * wrap in int. Example: value 5, seed 1, multiplier 31 gives (5 + 1) * 31 = 186.
     */
    public static int mixHash(long value, int seed, int multiplier) {
        return (Long.hashCode(value) + seed) * multiplier;
    }

    public static String concatThree(String first, String second, String third) {
        return first + second + third;
    }

    /**
     * Each new...EntryMap method returns a mutable HashMap with one class-to-provider entry. The
     * raw return type leaves the entry types unchecked at call sites.
     */
    public static HashMap newConfigEntryMap(
        Class key,
        ConfigProvider value
    ) {
        HashMap<Class, ConfigProvider> entries = new HashMap<>();
        entries.put(key, value);
        return entries;
    }

    public static HashMap newModelEntryMap(Class key, ModelProvider value) {
        HashMap<Class<?>, ModelProvider> entries = new HashMap<>();
        entries.put(key, value);
        return entries;
    }

    public static HashMap newSessionEntryMap(Class key, FieldTag value) {
        HashMap<Class<?>, FieldTag> entries = new HashMap<>();
        entries.put(key, value);
        return entries;
    }

    public static HashMap newTaskEntryMap(Class key, TaskProvider value) {
        HashMap<Class<?>, TaskProvider> entries = new HashMap<>();
        entries.put(key, value);
        return entries;
    }

    public static HashMap newResourceEntryMap(Class key, ResourceProvider value) {
        HashMap<Class<?>, ResourceProvider> entries = new HashMap<>();
        entries.put(key, value);
        return entries;
    }

    /**
     * Returns a read-only view of a shallow copy, so later changes to entries do not show. A put
     * on the result throws UnsupportedOperationException, and a null map throws
     * NullPointerException from the HashMap constructor.
     */
    public static Map copyUnmodifiable(HashMap entries) {
        HashMap copy = new HashMap<>(entries);
        return Collections.unmodifiableMap(copy);
    }

    /**
     * Each create...Provider method passes only version to the constructor. entries must be
     * non-null because it is copied first.
     */
    public static ConfigProvider createConfigProvider(HashMap entries, int version) {
        copyUnmodifiable(entries);
        return new ConfigProvider(version);
    }

    public static ModelProvider createModelProvider(HashMap entries, int version) {
        copyUnmodifiable(entries);
        return new ModelProvider(version);
    }

    public static FieldTag createSessionProvider(HashMap entries, int version) {
        copyUnmodifiable(entries);
        return new FieldTag(version);
    }

    public static TaskProvider createTaskProvider(HashMap entries, int version) {
        HashMap entriesCopy = new HashMap(entries);
        Collections.unmodifiableMap(entriesCopy);
        return new TaskProvider(version);
    }

    public static ResourceProvider createResourceProvider(HashMap entries, int version) {
        HashMap entriesCopy = new HashMap(entries);
        Collections.unmodifiableMap(entriesCopy);
        return new ResourceProvider(version);
    }

    /**
     * The registry holds the new ListenerAdapter rather than listener itself.
     */
    public static void bindListener(Listener listener, ListenerRegistry registry) {
        registry.register(new ListenerAdapter(listener));
    }

    public static void closeResource(AutoCloseable resource) throws Exception {
        if (resource instanceof AutoCloseable) {
            resource.close();
            return;
        }
        if (resource instanceof ExecutorService) {
            ExecutorService service = (ExecutorService) resource;
            if (service != ForkJoinPool.commonPool()) {
                boolean terminated = service.isTerminated();
                if (!terminated) {
                    service.shutdown();
                    // Waits in one-day slices until the executor ends. The first interruption
                    // calls shutdownNow and later ones are swallowed. Once waiting is over the
                    // thread's interrupt flag is set again, so callers still see the interruption.
                    int terminationAttempts = 0;
                    while (!terminated) {
                        try {
                            terminated = service.awaitTermination(1, TimeUnit.DAYS);
                        } catch (InterruptedException ignored) {
                            if (terminationAttempts == 0) {
                                service.shutdownNow();
                                terminationAttempts = 1;
                            }
                        }
                    }
                    if (terminationAttempts != 0) Thread.currentThread().interrupt();
                }
            }
            return;
        }
        if (resource instanceof TypedArray) {
            ((TypedArray) resource).recycle();
            return;
        }
        if (resource instanceof MediaMetadataRetriever) {
            ((MediaMetadataRetriever) resource).release();
            return;
        }
        if (resource instanceof MediaDrm) {
            ((MediaDrm) resource).release();
            return;
        }
        Logger.reportUnsupported();
    }

    /**
     * Does nothing for null. Any other value throws IllegalStateException.
     */
    public static void failIfNotNull(Object requestedIndex) {
        if (requestedIndex == null) return;
        throw new IllegalStateException();
    }

    public static void addConcatenated(String first, String second, String third,
                                       ArrayList destination) {
        StringBuilder builder = new StringBuilder(first);
        builder.append(second);
        builder.append(third);
        destination.add(builder.toString());
    }

    public static void appendAll(StringBuilder builder, String first, String second,
                                 String third, String fourth) {
        builder.append(first);
        builder.append(second);
        builder.append(third);
        builder.append(fourth);
    }

    public static void validateMapCopy(HashMap entries) {
        HashMap copy = new HashMap<>(entries);
        Collections.unmodifiableMap(copy);
    }

    /**
     * Maps ordinals 1 to 18 to error names. Any other code returns the four-letter string "null",
     * not a null reference.
     */
    public static String http2ErrorName(int code) {
        switch (code) {
            case 1:
                return "NO_ERROR";
            case 2:
                return "PROTOCOL_ERROR";
            case 3:
                return "INVALID_STREAM";
            case 4:
                return "UNSUPPORTED_VERSION";
            case 5:
                return "STREAM_IN_USE";
            case 6:
                return "STREAM_ALREADY_CLOSED";
            case 7:
                return "INTERNAL_ERROR";
            case 8:
                return "FLOW_CONTROL_ERROR";
            case 9:
                return "STREAM_CLOSED";
            case 10:
                return "FRAME_TOO_LARGE";
            case 11:
                return "REFUSED_STREAM";
            case 12:
                return "CANCEL";
            case 13:
                return "COMPRESSION_ERROR";
            case 14:
                return "CONNECT_ERROR";
            case 15:
                return "ENHANCE_YOUR_CALM";
            case 16:
                return "INADEQUATE_SECURITY";
            case 17:
                return "HTTP_1_1_REQUIRED";
            case 18:
                return "INVALID_CREDENTIALS";
        }
        return "null";
    }

    // Rethrows any throwable, including checked ones, without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the throwable is thrown as it is. The RuntimeException
        // return type lets callers write throw sneakyThrow(...) so the compiler sees that path
        // end.
        throw (T) thrown;
    }
}
