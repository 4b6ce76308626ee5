package app.search;

import reflect.PropertyAccessor;

/** Property reference reading a stored face's path. */
public final class PathProperty extends PropertyAccessor {
    /**
     * Shared instance. The signature string names a getPath() getter returning String.
     */
    public static final PathProperty PATH = new PathProperty("path", "getPath()Ljava/lang/String;");

    public PathProperty(String name, String signature) {
        super(name, signature);
    }

    @Override
    public final Object get(Object receiver) {
        String path = ((StoredPersonFace) receiver).path;
        return path;
    }
}
