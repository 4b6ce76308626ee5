/*
 * Finds where any of the query's words occur, ignoring case, in the indexed text of one previewed
 * file, and returns a map with a "matches" list of offset/length maps and a "truncated" flag.
 * invoke splits and dedupes the query, then walks the text in overlapping chunks fetched through
 * the activity's preview manager, keeping the longest match at each code point offset. Matches
 * from all chunks are merged by offset, sorted and cut to the clamped limit.
 */
package app.search;

import kotlin.ranges.RangesKt;
import kotlin.collections.CollectionsKt;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function0;
import app.media.DispatchFunction;
import kotlin.text.StringsKt;

import io.quaveria.offlinefilesearch.MainActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TextMatchSearch implements Function0 {

    public final MainActivity activity;

    public final String path;

    public final String query;

    public final int limit;

    public TextMatchSearch(MainActivity mainActivity, String path, String query, int limit) {
        this.activity = mainActivity;
        this.path = path;
        this.query = query;
        this.limit = limit;
    }

    @Override
    public final Object invoke() {
        PreviewCache previewManager = this.activity.previewManager;
        // previewManager is a late-initialized activity field; reading it before it is set throws
        // the uninitialized-property exception.
        if (previewManager == null) {
            Intrinsics.throwUninitializedPropertyAccessException("previewManager");
            throw null;
        }
        String path = this.path;
        path.getClass();
        previewManager.checkAvailable();
        PreviewSession previewSession = previewManager.findSession(path);
        // Caps the result count: a limit of 0 becomes 1 and a limit of 500 becomes 200.
        int maxMatches = RangesKt.coerceIn(this.limit, 1, 200);
        String trimmedQuery = StringsKt.trim(this.query).toString();
        // Query splitting example: "  Cat  dog cat " trims to "Cat  dog cat" and splits on
        // whitespace into Cat, dog and cat; the case-insensitive dedupe below keeps Cat and dog,
        // in first-seen order.
        Pattern pattern = Pattern.compile("\\s+");
        Matcher matcher = pattern.matcher(trimmedQuery);
        List<String> rawTerms;
        if (!matcher.find()) {
            // With no whitespace the whole trimmed query is the one term; an empty query becomes a
            // single empty term that the filter below drops.
            rawTerms = CollectionsKt.listOf(trimmedQuery.toString());
        } else {
            ArrayList parts = new ArrayList(10);
            int start = 0;
            do {
                parts.add(trimmedQuery.subSequence(start, matcher.start()).toString());
                start = matcher.end();
            } while (matcher.find());
            parts.add(trimmedQuery.subSequence(start, trimmedQuery.length()).toString());
            rawTerms = parts;
        }
        ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(rawTerms, 10));
        for (String rawTerm : rawTerms) {
            arrayList.add(StringsKt.trim(rawTerm).toString());
        }
        ArrayList nonEmptyTerms = new ArrayList();
        int size = arrayList.size();
        int i = 0;
        while (i < size) {
            Object next = arrayList.get(i);
            i++;
            if (((String) next).length() > 0) {
                nonEmptyTerms.add(next);
            }
        }
        HashSet seen = new HashSet();
        ArrayList distinctTerms = new ArrayList();
        int distinctSize = nonEmptyTerms.size();
        int j = 0;
        while (j < distinctSize) {
            Object candidate = nonEmptyTerms.get(j);
            j++;
            String candidateTerm = (String) candidate;
            Locale locale = Locale.ROOT;
            locale.getClass();
            String lowerCase = candidateTerm.toLowerCase(locale);
            lowerCase.getClass();
            if (seen.add(lowerCase)) {
                distinctTerms.add(candidate);
            }
        }
        List<String> terms = CollectionsKt.take(distinctTerms, 8);
        if (terms.isEmpty()) {
            return MapsKt.mapOf(new Pair("matches", CollectionsKt.emptyList()), new Pair("truncated", Boolean.FALSE));
        }
        LinkedHashMap matchesByOffset = new LinkedHashMap();
        Iterator termIterator = terms.iterator();
        if (termIterator.hasNext()) {
            String firstTerm = (String) termIterator.next();
            // Lengths are in code points, so a character stored as a surrogate pair counts once.
            int longestTerm = firstTerm.codePointCount(0, firstTerm.length());
            while (termIterator.hasNext()) {
                String otherTerm = (String) termIterator.next();
                int otherLength = otherTerm.codePointCount(0, otherTerm.length());
                if (longestTerm < otherLength) {
                    longestTerm = otherLength;
                }
            }
            int termLength = Math.max(longestTerm, 1);
            // With a longest term of 5 code points the overlap is 4, so the next chunk starts 4
            // code points before the previous one ended.
            int overlap = termLength - 1;
            boolean truncated = false;
            int offset = 0;
            // Chunks overlap by the longest term so matches across chunk borders are still found.
            while (!truncated) {
                // Availability is checked again before every chunk request, not only once at the
                // start.
                previewManager.checkAvailable();
                // Fetches the chunk at offset for the session's path, passing 32768 and a dispatch
                // bound to this manager and session; an empty text ends the scan.
                IndexedPreviewTextChunk chunk = (IndexedPreviewTextChunk) previewManager.searchEngine.withResolvedIndexedTextChunk(previewSession.path, offset, 32768, new AnalyzerDispatch(0, previewManager, previewSession));
                String text = chunk.text;
                if (text.length() == 0) {
                    break;
                }
                LinkedHashMap chunkMatches = new LinkedHashMap();
                for (String term : terms) {
                    int index = 0;
                    // indexOf ignores case; after each hit the search resumes at its end, so
                    // overlapping hits of the same term are skipped, e.g. "aa" in "aaa" is found
                    // only at 0.
                    while (index < text.length() && (index = StringsKt.indexOf(text, term, index, true)) >= 0) {
                        // codePointsBefore turns the UTF-16 index into a code point count, so
                        // offset plus it gives the absolute code point position of the match.
                        int codePointsBefore = text.codePointCount(0, index);
                        int end = term.length() + index;
                        int textLength = text.length();
                        if (end > textLength) {
                            end = textLength;
                        }
                        int matchLength = text.codePointCount(index, end);
                        int matchOffset = offset + codePointsBefore;
                        Integer existing = (Integer) chunkMatches.get(matchOffset);
                        // One entry per offset keeps the longest match: if "cat" and "cats" both
                        // start at offset 10, length 4 is stored.
                        if (matchLength > (existing != null ? existing.intValue() : 0)) {
                            chunkMatches.put(matchOffset, matchLength);
                        }
                        index = end > index ? end : index + 1;
                    }
                }
                Set chunkEntries = chunkMatches.entrySet();
                chunkEntries.getClass();
                for (Map.Entry entry : (List<Map.Entry>) CollectionsKt.sortedWith(chunkEntries, new search.Mapper(0))) {
                    // Because chunks overlap, the same match can be found twice; merging by offset
                    // keeps one entry with the longer length.
                    Integer known = (Integer) matchesByOffset.get(entry.getKey());
                    int knownLength = known != null ? known.intValue() : 0;
                    if (((Number) entry.getValue()).intValue() > knownLength) {
                        matchesByOffset.put(entry.getKey(), entry.getValue());
                    }
                    // truncated becomes true once more than maxMatches distinct offsets are known;
                    // the rest of this chunk is still merged before the scan stops.
                    if (matchesByOffset.size() > maxMatches) {
                        truncated = true;
                    }
                }
                if (truncated) {
                    break;
                }
                int characterCount = chunk.characterCount;
                // Ends after the chunk that reaches totalChars.
                if (characterCount + offset >= chunk.totalChars) {
                    break;
                }
                // A chunk no longer than the overlap advances by just 1 so the scan always moves
                // forward, e.g. 3 characters with an overlap of 4.
                offset += characterCount <= overlap ? 1 : characterCount - overlap;
            }
            Set allEntries = matchesByOffset.entrySet();
            allEntries.getClass();
            // Sorted with Mapper(1) and cut to maxMatches, so a truncated scan still returns
            // exactly maxMatches entries.
            List<Map.Entry> topEntries = CollectionsKt.take(CollectionsKt.sortedWith(allEntries, new search.Mapper(1)), maxMatches);
            ArrayList results = new ArrayList(CollectionsKt.collectionSizeOrDefault(topEntries, 10));
            for (Map.Entry match : topEntries) {
                Object key = match.getKey();
                key.getClass();
                Integer matchStart = (Integer) key;
                Object value = match.getValue();
                value.getClass();
                // Each match is reported as its code point offset and length.
                results.add(MapsKt.mapOf(new Pair("offset", matchStart), new Pair("length", (Integer) value)));
            }
            return MapsKt.mapOf(new Pair("matches", results), new Pair("truncated", Boolean.valueOf(truncated)));
        }
        // Reached only when terms is empty, which the earlier return already excludes.
        DispatchFunction.throwNoSuchElement();
        return null;
    }
}
