/*
 * Checks FileIndexDatabase.search against the rows that SearchFixtures writes. It covers word
 * matching and ranking, type filtering by argument or by a type word in the query, place matching
 * on the location text, and the switch for live-photo motion files. Every query goes through
 * paths, which fixes the other search arguments and keeps only the path of each result row, in
 * result order.
 */
package app.search;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules FileIndexDatabase.search rests on: words, types and places. */
@RunWith(RobolectricTestRunner.class)
public class FileIndexSearchTest {
    private FileIndexDatabase database;

    @Before
    public void setUp() throws Exception {
        // Each test gets a freshly written index, so rows that one test adds (such as the .mov
        // below) never reach another.
        database = SearchFixtures.index(RuntimeEnvironment.getApplication());
    }

    private List<Object> paths(String query, String typeFilter) {
        return paths(query, typeFilter, true);
    }

    private List<Object> paths(String query, String typeFilter, boolean includeLivePhotoVideos) {
        Map<String, Object> answer = database.search(query, 0, 20, typeFilter, "all", "", includeLivePhotoVideos,
                Collections.emptyList());
        // The results entry is cast unchecked to a list of row maps; path order is the ranking
        // order, which the assertions compare exactly.
        return ((List<Map<String, Object>>) answer.get("results")).stream().map(row -> row.get("path")).toList();
    }

    @Test
    public void aWordInTheTextIsFoundAndRanked() {
        // budget.txt has the word in its name and its text, notes.docx only in its text.
        assertEquals(List.of(SearchFixtures.BUDGET, SearchFixtures.NOTES), paths("budget", "all"));
        // No fixture row holds this word, so the answer is an empty list rather than null.
        assertEquals(List.of(), paths("holiday", "all"));
    }

    @Test
    public void aTypeFilterKeepsOnlyThatType() {
        // The word filter keeps notes.docx and drops budget.txt, although both hold the word.
        assertEquals(List.of(SearchFixtures.NOTES), paths("budget", "word"));
        // A type word in the query filters the same way.
        assertEquals(List.of(SearchFixtures.NOTES), paths("budget docx", "all"));
    }

    @Test
    public void aPlaceWordMatchesTheLocationText() {
        assertEquals(List.of(SearchFixtures.RED), paths("北京", "all"));
        // "Taken in Beijing" is a place-only query: the place must be in the location text.
        assertEquals(List.of(SearchFixtures.RED), paths("在北京拍的照片", "all"));
    }

    @Test
    public void theMotionPartOfALivePhotoIsLeftOutUnlessAskedFor() {
        // The motion file shares RED's name with a .mov extension and has the same place text, so
        // it also matches the place word.
        String motion = SearchFixtures.RED.replace(".jpg", ".mov");
        SearchFixtures.file(database, motion, "mov", "video/quicktime", "", "北京", "北京", 3_000L);
        assertEquals(List.of(SearchFixtures.RED), paths("北京", "all", false));
        // With the switch on, both the photo and its motion file come back.
        assertEquals(2, paths("北京", "all", true).size());
    }
}
