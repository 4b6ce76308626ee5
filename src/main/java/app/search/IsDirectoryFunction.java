/*
 * Kotlin function reference wrapping File.isDirectory as a one-argument function. Invoking it with
 * a File returns that file's isDirectory() result as a boxed Boolean.
 */
package app.search;

import java.io.File;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

public final class IsDirectoryFunction extends FunctionReferenceImpl implements Function1 {
    /**
     * Arity 1, owner File and the JVM signature isDirectory()Z describe the referenced method to
     * Kotlin.
     */
    public static final IsDirectoryFunction IS_DIRECTORY =
            new IsDirectoryFunction(1, File.class, "isDirectory", "isDirectory()Z", 0);

    @Override
    public final Object invoke(Object arg) {
        File file = (File) arg;
        return file.isDirectory();
    }

    public IsDirectoryFunction(int arity, Class owner, String name, String signature, int flags) {
        super(arity, owner, name, signature, flags);
    }
}
