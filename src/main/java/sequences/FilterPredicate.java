/*
 * Applies one of several one-argument functions, chosen by kind, for sequence pipelines over
 * items, ZIP entries and content URIs.
 */
package sequences;

import android.net.Uri;

import java.util.zip.ZipEntry;

import kotlin.jvm.functions.Function1;

/**
 * The app's sequence lambdas under this name, one per kind. Kind 1 is the key of distinct() (the item itself); kind 5
 * tells a ZIP directory entry (dropped by the Office text reader); kinds 8 and 9 turn the still-trashed URI strings of
 * TrashedMediaScanner.filterTrashed into Uris and keep those of the media provider, which the trash, restore and
 * delete requests take.
 */
public final class FilterPredicate implements Function1 {
    public final int kind;

    public FilterPredicate(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 1:
                // The identity key makes distinct() compare the items themselves by equals.
                return obj;
            case 5:
                return Boolean.valueOf(((ZipEntry) obj).isDirectory());
            case 8:
                // Uri.parse doesn't validate, so a malformed string still yields a Uri, which the
                // next kind then tests by authority.
                return Uri.parse((String) obj);
            default:
                // Kind 9 and any other unlisted kind land here. A Uri without an authority gives
                // null, which fails the equals, so false.
                return Boolean.valueOf("media".equals(((Uri) obj).getAuthority()));
        }
    }
}
