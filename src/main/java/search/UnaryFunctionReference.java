/*
 * Function reference whose invoke switches on kind: it calls one of two static normalizers or
 * looks the argument up in the bound receiver. The receiver comes from FunctionReferenceImpl and
 * must be a ConcurrentHashMap key set for kind 6 or a LinkedHashMap for the default.
 */
package search;

import java.util.LinkedHashMap;
import java.util.concurrent.ConcurrentHashMap;

import app.search.QueryParser;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

/**
 * The app's one-argument function references, merged by R8 into one class; kind picks the
 * reference. Kind 6 is trashedUris::contains, 7 QueryParser::normalizeTerm, 8
 * TextScorer::normalizeEvidenceTerm and 9 labelScoreMap::get. The same class is also built under
 * the names functions.FunctionReference and references.FunctionReference.
 */
public class UnaryFunctionReference extends FunctionReferenceImpl implements Function1 {
    /**
     * Chosen at construction and fixed; it alone decides which branch invoke takes.
     */
    public final int kind;

    /**
     * The first six values are those of the real reference; the seventh is a tag R8 added when it
     * merged the classes.
     */
    public UnaryFunctionReference(int arity, Object receiver, Class owner, String name, String signature, int flags, int merged,
                int kind) {
        // The descriptive values go to the Kotlin reference base class, which keeps the receiver
        // read by invoke.
        super(arity, receiver, owner, name, signature, flags);
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object p) {
        switch (this.kind) {
            case 6:
                // The receiver is cast on each call. ConcurrentHashMap does not accept null, so a
                // null argument throws instead of returning false.
                return Boolean.valueOf(((ConcurrentHashMap.KeySetView) this.receiver).contains(p));
            case 7:
                return QueryParser.normalizeTerm((String) p);
            case 8:
                return TextScorer.normalizeEvidenceTerm((String) p);
            // Kind 9 and every other unlisted kind do a map lookup. A missing key gives null.
            default:
                return ((LinkedHashMap) this.receiver).get(p);
        }
    }
}
