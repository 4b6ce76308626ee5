/*
 * Runs PhotoGrouper.load over photos written and indexed through PhotoFixtures, then inspects the
 * groups it caches. Each photo gets a files row and a stored fingerprint with a chosen perceptual
 * hash, so hash distance, capture time and embedding cosine are all set by hand. The tests cover
 * exact copies, near duplicates inside and outside the time window, and which member of a pair is
 * recommended.
 */
package app.search;

import static app.search.PhotoFixtures.BASE_TIME;
import static app.search.PhotoFixtures.direction;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The grouping and best-shot rules, on stored fingerprints and image embeddings. */
@RunWith(RobolectricTestRunner.class)
public class PhotoGrouperTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private PhotoFixtures fixtures;

    @Before
    public void setUp() throws IOException {
        // Each test gets its own DCIM folder and database; tearDown closes the database.
        fixtures = new PhotoFixtures(RuntimeEnvironment.getApplication(), temp.newFolder("DCIM"));
    }

    @After
    public void tearDown() {
        fixtures.database.close();
    }

    private List<Map<String, Object>> group() throws IOException {
        PhotoGrouper grouper = new PhotoGrouper(fixtures.database);
        // The two callbacks ignore progress and phase reports; the groups are read from
        // cachedGroups once load returns.
        grouper.load(true, progress -> Unit.INSTANCE, phase -> Unit.INSTANCE);
        return grouper.cachedGroups;
    }

    private File photo(String name, int seed, boolean blurred, long capturedAt, long hash, float[] embedding)
            throws IOException {
        File file = fixtures.image(name, seed, blurred);
        fixtures.indexFile(file, capturedAt);
        fixtures.indexAnalysis(file, hash, embedding);
        return file;
    }

    private static List<Map<String, Object>> members(Map<String, Object> group) {
        // Unchecked cast: members is a list of row maps.
        return (List<Map<String, Object>>) group.get("members");
    }

    @Test
    public void exactDuplicatesFormOneGroup() throws IOException {
        File original = photo("a.png", 1, false, BASE_TIME, 0x0f0f0f0f0f0f0f0fL, null);
        // Same bytes and same hash, and through copy the same modification time as the original.
        File copy = fixtures.copy(original, "b.png");
        fixtures.indexFile(copy, BASE_TIME);
        fixtures.indexAnalysis(copy, 0x0f0f0f0f0f0f0f0fL, null);

        List<Map<String, Object>> groups = group();

        assertEquals(1, groups.size());
        assertEquals("exact", groups.get(0).get("kind"));
        assertEquals(2, groups.get(0).get("count"));
        assertEquals("照片内容完全相同", groups.get(0).get("recommendation"));
        // Keeping one copy frees the size of the other, so the reclaimable bytes equal one file's
        // length.
        assertEquals(copy.length(), ((Number) groups.get(0).get("reclaimableBytes")).longValue());
    }

    @Test
    public void nearDuplicatesWithinTheTimeWindowGroupAndOtherPhotosStayOut() throws IOException {
        // The two burst hashes differ only in the low byte (8 bits), the shots are 5 s apart, and
        // their embeddings have cosine 0.95.
        File first = photo("burst1.png", 2, false, BASE_TIME, 0xffff0000ffff0000L, direction(512, 0, 1.0));
        File second = photo("burst2.png", 3, false, BASE_TIME + 5_000, 0xffff0000ffff00ffL, direction(512, 0, 0.95));
        // Unrelated content taken in the same minute.
        photo("other.png", 4, false, BASE_TIME + 10_000, 0x0000ffff0000ffffL, direction(512, 2, 1.0));
        // Alike, but 8 hash bits apart and ten minutes later.
        photo("later.png", 5, false, BASE_TIME + 600_000, 0xffff0000ffffff00L, direction(512, 0, 0.95));

        // other.png differs from first in all 64 hash bits and its embedding is orthogonal.
        // later.png is also 8 bits from first (and 16 from second), so only the 600 s gap keeps it
        // out.
        List<Map<String, Object>> groups = group();

        assertEquals(1, groups.size());
        assertEquals(2, groups.get(0).get("count"));
        // Members are compared after sorting, since the test does not fix their order.
        assertEquals(List.of(first.getPath(), second.getPath()).stream().sorted().toList(),
                members(groups.get(0)).stream().map(member -> (String) member.get("path")).sorted().toList());
    }

    @Test
    public void theBestShotIsTheSharperPhotoOfAPair() throws IOException {
        // Both use seed 6, so the photos differ only by the blur. Their hashes differ in one bit,
        // they are 1 s apart and their cosine is 0.99. indexAnalysis stores the same analysis
        // values for both, so only the pixels that image writes tell them apart.
        File soft = photo("soft.png", 6, true, BASE_TIME, 0x1234567812345678L, direction(512, 0, 1.0));
        File sharp = photo("sharp.png", 6, false, BASE_TIME + 1_000, 0x1234567812345679L, direction(512, 0, 0.99));

        List<Map<String, Object>> groups = group();

        assertEquals(1, groups.size());
        assertEquals(sharp.getPath(), groups.get(0).get("coverPath"));
        // The best shot is listed first among the members and is marked recommended.
        Map<String, Object> best = members(groups.get(0)).get(0);
        assertEquals(sharp.getPath(), best.get("path"));
        assertTrue((Boolean) best.get("recommended"));
        assertEquals(soft.getPath(), members(groups.get(0)).get(1).get("path"));
    }
}
