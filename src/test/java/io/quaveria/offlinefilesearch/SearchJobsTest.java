/*
 * Fills a small index through SearchFixtures and builds a LocalFileSearchEngine whose status
 * callback ignores every update. It then runs the engine's async search jobs. Each job delivers
 * its map through into(future), and answer(future) waits for the result before the assertions run.
 * detach is called after each test. The tests check paging, grouping by type, the overview counts
 * and a match found only through an image embedding.
 */
package io.quaveria.offlinefilesearch;

import static io.quaveria.offlinefilesearch.ChannelHost.answer;
import static io.quaveria.offlinefilesearch.ChannelHost.into;
import static io.quaveria.offlinefilesearch.ChannelHost.paths;
import static org.junit.Assert.assertEquals;

import app.search.SearchFixtures;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import kotlin.Unit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The search jobs through the engine, on rows of a small index. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {
    private LocalFileSearchEngine engine;

    @Before
    public void setUp() throws Exception {
        SearchFixtures.index(RuntimeEnvironment.getApplication());
        // The callback has to return Unit.INSTANCE to satisfy the engine's Kotlin function type.
        // Status is not checked here.
        engine = new LocalFileSearchEngine(RuntimeEnvironment.getApplication(), status -> Unit.INSTANCE);
    }

    @After
    public void tearDown() {
        engine.detach();
    }

    @Test
    public void searchAsyncAnswersOnePage() throws Exception {
        CompletableFuture<Map<String, Object>> future = new CompletableFuture<>();
        // Offset 0 and limit 1 return one of two budget hits, so total is 2 and hasMore is true.
        engine.searchAsync("budget", 0, 1, "all", "all", "", true, into(future));
        Map<String, Object> page = answer(future);
        assertEquals(2L, page.get("total"));
        assertEquals(true, page.get("hasMore"));
        assertEquals(List.of(SearchFixtures.BUDGET), paths(page.get("results")));
    }

    @Test
    public void searchGroupedAsyncAnswersOneGroupPerType() throws Exception {
        CompletableFuture<Map<String, Object>> future = new CompletableFuture<>();
        // Groups come back in the requested type order. Documents are newest first (NOTES, then
        // BUDGET), and the image group has a total of 0.
        engine.searchGroupedAsync("budget", "newest", List.of("document", "image"), "", true, into(future));
        List<Map<String, Object>> groups = (List<Map<String, Object>>) answer(future).get("groups");
        assertEquals(List.of(SearchFixtures.NOTES, SearchFixtures.BUDGET), paths(groups.get(0).get("results")));
        assertEquals(0L, groups.get(1).get("total"));
    }

    @Test
    public void quickSearchOverviewAsyncCountsTypesAndPlaces() throws Exception {
        CompletableFuture<Map<String, Object>> future = new CompletableFuture<>();
        engine.quickSearchOverviewAsync(into(future));
        Map<String, Object> overview = answer(future);
        // Four indexed files, two of them images. The place list is non-empty, and its first entry
        // is checked by name.
        assertEquals(4L, overview.get("totalFiles"));
        assertEquals(2L, ((Map<String, Object>) overview.get("typeCounts")).get("image"));
        assertEquals("北京", ((List<Map<String, Object>>) overview.get("places")).get(0).get("name"));
    }

    @Test
    public void anImageEmbeddingIsMatchedThroughTheStandInModel() throws Exception {
        // "red" is no word of any file: only its text embedding can find the red photo.
        CompletableFuture<Map<String, Object>> future = new CompletableFuture<>();
        // The search is limited to images, and the red photo must be the only result.
        engine.searchAsync("red", 0, 20, "image", "all", "", true, into(future));
        assertEquals(List.of(SearchFixtures.RED), paths(answer(future).get("results")));
    }
}
