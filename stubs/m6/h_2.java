// Stand-in under the R8 name m6.h_2: hands on to kotlin.collections.CollectionsKt. getOrNull (u) takes the index
// first at the call, and joinToString (w) keeps R8's default mask; both are handed on in the real form.
package m6;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;

public final class h_2 {
    /** The chunk size R8 folded into n: each chunk with the identity id stays under SQLite's 999 parameters. */
    private static final int CHUNK_SIZE = 500;

    private h_2() {
    }

    /** minOrNull of doubles. */
    public static Double A(Iterable values) {
        return CollectionsKt.minOrNull((Iterable<Double>) values);
    }

    /** plus. */
    public static List B(Collection first, Iterable second) {
        return CollectionsKt.plus(first, second);
    }

    /** singleOrNull (R8 named the members in the order of the real names, and D lies between plus and sorted). */
    public static Object D(Iterable items) {
        return CollectionsKt.singleOrNull(items);
    }

    /** sorted. */
    public static List E(Iterable items) {
        return CollectionsKt.sorted((Iterable<Comparable>) items);
    }

    /** sortedWith. */
    public static List F(Iterable items, Comparator comparator) {
        return CollectionsKt.sortedWith(items, comparator);
    }

    /** toCollection. */
    public static Collection H(Iterable items, Collection destination) {
        return CollectionsKt.toCollection(items, destination);
    }

    /** toList. */
    public static List I(Iterable items) {
        return CollectionsKt.toList(items);
    }

    /** toMutableSet. */
    public static Set K(Iterable items) {
        return CollectionsKt.toMutableSet(items);
    }

    /** toSet. */
    public static Set L(Iterable items) {
        return CollectionsKt.toSet(items);
    }

    /** asSequence. */
    public static Sequence l(Iterable items) {
        return CollectionsKt.asSequence(items);
    }

    /** average of floats. */
    public static double m(Iterable values) {
        return CollectionsKt.averageOfFloat((Iterable<Float>) values);
    }

    /** chunked. */
    public static List n(List items) {
        return CollectionsKt.chunked(items, CHUNK_SIZE);
    }

    /** drop. */
    public static List p(Iterable items, int count) {
        return CollectionsKt.drop(items, count);
    }

    /** first. */
    public static Object q(Iterable items) {
        return CollectionsKt.first(items);
    }

    /** first. */
    public static Object r(List items) {
        return CollectionsKt.first(items);
    }

    /** firstOrNull. */
    public static Object t(List items) {
        return CollectionsKt.firstOrNull(items);
    }

    /** getOrNull(items, index). */
    public static Object u(int index, List items) {
        return CollectionsKt.getOrNull(items, index);
    }

    /** joinToString; mask bits 2, 4 and 32 mean the prefix, postfix and transform were left out. */
    public static String w(Iterable items, CharSequence separator, CharSequence prefix, CharSequence postfix,
                           Function1 transform, int mask) {
        return CollectionsKt.joinToString(items, separator, (mask & 2) != 0 ? "" : prefix,
                (mask & 4) != 0 ? "" : postfix, -1, "...", (mask & 32) != 0 ? null : transform);
    }

    /** last. */
    public static Object x(List items) {
        return CollectionsKt.last(items);
    }

    /** min. */
    public static Comparable z(Iterable items) {
        return CollectionsKt.minOrThrow((Iterable<Comparable>) items);
    }
}
