/*
 * Kotlin property reference named path with no owner class; get casts the receiver to
 * StoredPersonFace, failing on any other type, and returns its path field through the shared PATH
 * instance.
 */
package app.search;

import kotlin.jvm.internal.PropertyReference1Impl;

/** Property reference reading a stored face's path. */
public final class PathProperty extends PropertyReference1Impl {
    public static final PathProperty PATH = new PathProperty("path", "getPath()Ljava/lang/String;");

    public PathProperty(String name, String signature) {
        super((Class) null, name, signature, 0);
    }

    @Override
    public final Object get(Object receiver) {
        String path = ((StoredPersonFace) receiver).path;
        return path;
    }
}
