/*
 * Indexes an original image, a copy of it and an unrelated image at BASE_TIME, one second later
 * and one minute later. It then drives photo organization through a ChannelHost that records
 * status events. organize starts a non-rebuild pass, waits for background jobs and requires
 * photoPhase "completed" before anything is read. The tests check the exact-duplicate group, the
 * snapshot before and after a run, invalidation and the reported progress.
 */
package io.quaveria.offlinefilesearch;

import static app.search.PhotoFixtures.BASE_TIME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.search.PhotoFixtures;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Photo organization through the method channel: two copies of one photo and an unrelated photo. */
@RunWith(RobolectricTestRunner.class)
public class PhotoOrganizationTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private PhotoFixtures fixtures;
    private ChannelHost host;
    private File photo;
    private File copy;

    @Before
    public void setUp() throws IOException {
        fixtures = new PhotoFixtures(RuntimeEnvironment.getApplication(), temp.newFolder("DCIM"));
        photo = fixtures.image("IMG_0001.png", 1, false);
        // Copies the original to a second name, so the two are exact duplicates.
        copy = fixtures.copy(photo, "IMG_0002.png");
        // A different seed gives an image that must stay out of the duplicate group.
        File other = fixtures.image("IMG_0003.png", 9, true);
        fixtures.indexFile(photo, BASE_TIME);
        fixtures.indexFile(copy, BASE_TIME + 1_000);
        fixtures.indexFile(other, BASE_TIME + 60_000);
        host = ChannelHost.start();
        host.listen();
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
        fixtures.database.close();
    }

    private Object call(String method) {
        // Every call sends the same rebuild false map, including snapshot and invalidate, which
        // ignore nothing the tests rely on.
        return host.call(method, Map.of("rebuild", false)).ok();
    }

    private void organize() {
        assertEquals(true, call("startPhotoOrganization"));
        host.awaitJobs();
        assertEquals("completed", host.activity.getSearchEngine().getStatus().get("photoPhase"));
    }

    private List<Map<String, Object>> groups() {
        return (List<Map<String, Object>>) call("photoGroupsSnapshot");
    }

    @Test
    public void startPhotoOrganizationGroupsTheCopies() {
        organize();

        List<Map<String, Object>> groups = groups();
        // Only the copies form a group, of kind "exact". Members are listed original first, and
        // the original is also the cover.
        assertEquals(1, groups.size());
        assertEquals("exact", groups.get(0).get("kind"));
        List<Map<String, Object>> members = (List<Map<String, Object>>) groups.get(0).get("members");
        assertEquals(List.of(photo.getPath(), copy.getPath()), members.stream().map(m -> m.get("path")).toList());
        assertEquals(photo.getPath(), groups.get(0).get("coverPath"));
    }

    @Test
    public void groupsSnapshotHoldsTheLastCompletedRun() {
        // Before any run the snapshot is empty rather than an error.
        assertTrue(groups().isEmpty());

        organize();

        assertEquals(1, groups().size());
    }

    @Test
    public void invalidationDropsTheGroups() {
        organize();

        // Invalidation empties the photo groups and also sets peoplePhase back to waiting.
        call("invalidatePhotoGroups");

        assertTrue(groups().isEmpty());
        assertEquals("waiting", host.activity.getSearchEngine().getStatus().get("peoplePhase"));
    }

    @Test
    public void photoProgressReachesTheStatusEvents() {
        organize();
        ChannelHost.idle();

        Map<String, Object> status = host.activity.getSearchEngine().getStatus();
        // All three images are counted, one group was found and the run is no longer active. The
        // events must show both the analyzing and completed phases.
        assertEquals(3, status.get("photoTotal"));
        assertEquals(1, status.get("photoGroupCount"));
        assertEquals(false, status.get("photoRunning"));
        assertTrue(host.events.stream().anyMatch(event -> "analyzing".equals(((Map) event).get("photoPhase"))));
        assertTrue(host.events.stream().anyMatch(event -> "completed".equals(((Map) event).get("photoPhase"))));
    }
}
