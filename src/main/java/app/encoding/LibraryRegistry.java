/*
 * Looks up a LibraryHandle for a library name in a shared cache, which is created on first use
 * under the class lock.
 */
package app.encoding;

import com.google.android.gms.internal.mlkit_vision_internal_vkp.bj;

public abstract class LibraryRegistry {
    public static bj instanceCache;

    public static synchronized LibraryHandle forLibrary(String str) {
        LibraryHandle libraryHandle;
        // This value is always 3, since 1 | 2 is 3, so only a null name reaches the error path.
        // There the message is "Missing required properties: libraryName".
        byte setFlags = (byte) ((byte) 1 | 2);
        if (setFlags == 3 && str != null) {
            LibraryKey libraryKey = new LibraryKey(str);
            // This block takes the class monitor that the synchronized method already holds;
            // reentrant locking lets it proceed without blocking.
            synchronized (LibraryRegistry.class) {
                if (instanceCache == null) {
                    instanceCache = new bj(3);
                }
                libraryHandle = (LibraryHandle) instanceCache.get(libraryKey);
            }
            return libraryHandle;
        }
        StringBuilder sb = new StringBuilder();
        if (str == null) {
            sb.append(" libraryName");
        }
        if ((setFlags & 1) == 0) {
            sb.append(" enableFirelog");
        }
        if ((setFlags & 2) == 0) {
            sb.append(" firelogEventType");
        }
        throw new IllegalStateException("Missing required properties:".concat(sb.toString()));
    }
}
