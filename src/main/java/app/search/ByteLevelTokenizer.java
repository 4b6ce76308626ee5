/*
 * Holds a token vocabulary and its inverse, a regex for pre-splitting text, and a table built once
 * in the constructor that maps each of the 256 byte values to one char; the cache map starts
 * empty.
 */
package app.search;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.ranges.IntProgression;
import kotlin.ranges.IntProgressionIterator;
import kotlin.ranges.IntRange;
import kotlin.text.Regex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.concurrent.ConcurrentHashMap;

public final class ByteLevelTokenizer {

    /**
     * Alternatives are tried left to right: the two marker tokens, apostrophe suffixes, a run of
     * letters, a single digit, or a run of characters that are not whitespace, letters or digits;
     * whitespace is never part of a match.
     */
    public static final Regex TOKEN_PATTERN = new Regex("<\\|startoftext\\|>|<\\|endoftext\\|>|'s|'t|'re|'ve|'m|'ll|'d|[\\p{L}]+|[\\p{N}]|[^\\s\\p{L}\\p{N}]+");

    public static final Regex WHITESPACE = new Regex("\\s+");

    public final HashMap vocab;

    public final HashMap inverseVocab;

    public final LinkedHashMap byteEncoder;

    public final ConcurrentHashMap cache;

    public ByteLevelTokenizer(HashMap vocab, HashMap inverseVocab) {
        this.vocab = vocab;
        this.inverseVocab = inverseVocab;
        // Printable byte values map to themselves; the remaining bytes are shifted above 255.
        ArrayList bs = new ArrayList();
        CollectionsKt.addAll(bs, new IntProgression(33, 126, 1));
        CollectionsKt.addAll(bs, new IntProgression(161, 172, 1));
        CollectionsKt.addAll(bs, new IntProgression(174, 255, 1));
        // cs starts as a copy of bs, so each of the 188 printable bytes maps to its own code
        // point.
        ArrayList cs = new ArrayList(bs);
        int n = 0;
        // The 68 missing bytes get 256, 257 and so on in ascending order: bytes 0–32 take 256–288,
        // so space (32) becomes 288, 127 becomes 289 and 173 becomes 323.
        for (int b = 0; b < 256; b++) {
            if (!bs.contains(Integer.valueOf(b))) {
                bs.add(Integer.valueOf(b));
                cs.add(Integer.valueOf(n + 256));
                n++;
            }
        }
        IntRange indices = CollectionsKt.getIndices(bs);
        int capacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(indices, 10));
        if (capacity < 16) {
            capacity = 16;
        }
        LinkedHashMap linkedHashMap = new LinkedHashMap(capacity);
        Iterator it = indices.iterator();
        while (true) {
            IntProgressionIterator iter = (IntProgressionIterator) it;
            if (!iter.hasNext()) {
                break;
            }
            int index = iter.nextInt();
            // Insertion order follows bs, so the printable bytes come first in byteEncoder.
            linkedHashMap.put(bs.get(index), Character.valueOf((char) ((Number) cs.get(index)).intValue()));
        }
        this.byteEncoder = linkedHashMap;
        this.cache = new ConcurrentHashMap();
    }
}
