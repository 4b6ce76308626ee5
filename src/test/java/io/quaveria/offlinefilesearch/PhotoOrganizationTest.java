package io.quaveria.offlinefilesearch;

import static app.search.PhotoFixtures.BASE_TIME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.search.PhotoFixtures;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.Unit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Photo organization through the engine: two copies of one photo and an unrelated photo. */
@RunWith(RobolectricTestRunner.class)
public class PhotoOrganizationTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private final List<Map<String, ?>> events = new CopyOnWriteArrayList<>();
    private LocalFileSearchEngine engine;
    private File photo;
    private File copy;

    @Before
    public void setUp() throws IOException {
        PhotoFixtures fixtures = new PhotoFixtures(RuntimeEnvironment.getApplication(), temp.newFolder("DCIM"));
        photo = fixtures.image("IMG_0001.png", 1, false);
        copy = fixtures.copy(photo, "IMG_0002.png");
        File other = fixtures.image("IMG_0003.png", 9, true);
        fixtures.indexFile(photo, BASE_TIME);
        fixtures.indexFile(copy, BASE_TIME + 1_000);
        fixtures.indexFile(other, BASE_TIME + 60_000);
        engine = new LocalFileSearchEngine(RuntimeEnvironment.getApplication(), status -> {
            events.add(status);
            return Unit.INSTANCE;
        });
    }

    @After
    public void tearDown() {
        engine.detach();
    }

    private void organize() throws InterruptedException {
        assertTrue(engine.startPhotoOrganization(false));
        for (int wait = 0; wait < 600 && engine.isPhotoOrganizationRunning(); wait++) {
            Thread.sleep(50);
        }
        assertEquals("completed", engine.getStatus().get("photoPhase"));
    }

    @Test
    public void startPhotoOrganizationGroupsTheCopies() throws InterruptedException {
        organize();

        List<Map<String, Object>> groups = engine.photoGroupsSnapshot();
        assertEquals(1, groups.size());
        assertEquals("exact", groups.get(0).get("kind"));
        List<Map<String, Object>> members = (List<Map<String, Object>>) groups.get(0).get("members");
        assertEquals(List.of(photo.getPath(), copy.getPath()), members.stream().map(m -> m.get("path")).toList());
        assertEquals(photo.getPath(), groups.get(0).get("coverPath"));
    }

    @Test
    public void groupsSnapshotHoldsTheLastCompletedRun() throws InterruptedException {
        assertTrue(engine.photoGroupsSnapshot().isEmpty());

        organize();

        assertEquals(1, engine.photoGroupsSnapshot().size());
    }

    @Test
    public void invalidationDropsTheGroups() throws InterruptedException {
        organize();

        engine.invalidatePhotoGroups();

        assertTrue(engine.photoGroupsSnapshot().isEmpty());
        assertEquals("waiting", engine.getStatus().get("peoplePhase"));
    }

    @Test
    public void photoProgressReachesTheStatus() throws InterruptedException {
        organize();

        Map<String, Object> status = engine.getStatus();
        assertEquals(3, status.get("photoTotal"));
        assertEquals(1, status.get("photoGroupCount"));
        assertEquals(false, status.get("photoRunning"));
        assertTrue(events.stream().anyMatch(event -> "analyzing".equals(event.get("photoPhase"))));
        assertTrue(events.stream().anyMatch(event -> "completed".equals(event.get("photoPhase"))));
    }
}
