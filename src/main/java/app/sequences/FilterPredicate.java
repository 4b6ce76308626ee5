/*
 * Applies one of several one-argument functions chosen by kind, to PDF renderers or directories.
 * The file functions trade exceptions for a fixed fallback, so filtering a directory list does not
 * abort on one unreadable entry.
 */
package app.sequences;

import android.graphics.pdf.PdfRenderer;

import java.io.File;

import kotlin.jvm.functions.Function1;

/**
 * The app's lambdas under this name, one per kind. Kind 4 reads a PDF's page count. Kinds 17 to 19 serve the
 * scan-scope list of top-level directories, as the indexer skips them: 17 tells a hidden directory (its name starts
 * with a dot), 18 one that holds a .nomedia file (false when it cannot be checked), and 19 gives the directory's
 * canonical file, or null when that cannot be resolved.
 */
public final class FilterPredicate implements Function1 {
    public final int kind;

    public FilterPredicate(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 4:
                // Reads the count from an already opened renderer. Opening and closing it is left
                // to the caller.
                return Integer.valueOf(((PdfRenderer) obj).getPageCount());
            case 17:
                // A name that is exactly "." or ".." also counts as hidden.
                return Boolean.valueOf(((File) obj).getName().startsWith("."));
            case 18:
                try {
                    // isFile is false for a missing .nomedia entry and for a directory with that
                    // name.
                    return Boolean.valueOf(new File((File) obj, ".nomedia").isFile());
                } catch (SecurityException e) {
                    return Boolean.FALSE;
                }
            // Every kind other than 4, 17 and 18 resolves the canonical file. Any failure,
            // including IOException and SecurityException, gives null instead of an exception.
            default:
                try {
                    return ((File) obj).getCanonicalFile();
                } catch (Throwable t) {
                    return null;
                }
        }
    }
}
