/*
 * Indexes three photos with face embeddings into the fixture database, starts a ChannelHost that
 * records status events, and drives people organization by method name. organize starts a pass,
 * waits for the background jobs and requires peoplePhase "completed" before reading the groups
 * snapshot. Every edit test therefore works on people that have already been clustered. In a fresh
 * snapshot, group 0 is the two-photo person (a1, a2) and group 1 holds b1. Tests take identity ids
 * from that order, then look people up by id after edits, because edits can reorder the list. Two
 * tests rerun with rebuild to show that names and removals survive. The last two read the database
 * directly or compare records by value.
 */
package io.quaveria.offlinefilesearch;

import static app.search.PhotoFixtures.BASE_TIME;
import static app.search.PhotoFixtures.direction;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import app.search.PersonFaceAnalysisRecord;
import app.search.PhotoFixtures;
import app.search.StoredPersonFace;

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

/**
 * People organization and person edits through the method channel. Three analysed photos: a1 and
 * a2 show one person (close face embeddings), b1 another.
 */
@RunWith(RobolectricTestRunner.class)
public class PeopleOrganizationTest {
    /**
     * Holds the DCIM folder that PhotoFixtures writes its images into, and is removed after each
     * test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private PhotoFixtures fixtures;
    private ChannelHost host;
    private File a1;
    private File a2;
    private File b1;

    @Before
    public void setUp() throws IOException {
        // The fixtures write images and index rows into their own database, which tearDown closes
        // after the host stops.
        fixtures = new PhotoFixtures(RuntimeEnvironment.getApplication(), temp.newFolder("DCIM"));
        a1 = photo("a1.png", 1, direction(128, 0, 1.0));
        a2 = photo("a2.png", 2, direction(128, 0, 0.9));
        b1 = photo("b1.png", 3, direction(128, 4, 1.0));
        // The host starts only after all three photos and their faces have been indexed.
        host = ChannelHost.start();
        // Listening is needed for host.events to fill up, which the progress test reads.
        host.listen();
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
        // Closed after host.stop so that the host is no longer using the fixture database.
        fixtures.database.close();
    }

    /**
     * Writes an image from the seed and indexes it at BASE_TIME plus seed seconds, so seed 3 is
     * indexed at BASE_TIME + 3000 ms. A null embedding indexes the file with no stored face, and a
     * people pass then has to find one itself.
     */
    private File photo(String name, int seed, float[] faceEmbedding) throws IOException {
        File file = fixtures.image(name, seed, false);
        fixtures.indexFile(file, BASE_TIME + seed * 1_000L);
        if (faceEmbedding != null) {
            fixtures.indexFace(file, faceEmbedding);
        }
        return file;
    }

    private Object call(String method, Map<String, Object> arguments) {
        // Every helper call goes through ok(), and the tests read its value directly.
        return host.call(method, arguments).ok();
    }

    /** Runs a people pass and answers the people summary's groups. */
    private List<Map<String, Object>> organize(boolean rebuild) {
        // rebuild is passed through unchanged. The phase check ensures the snapshot read next
        // belongs to a finished pass.
        assertEquals(true, call("startPeopleOrganization", Map.of("rebuild", rebuild)));
        host.awaitJobs();
        assertEquals("completed", host.activity.getSearchEngine().getStatus().get("peoplePhase"));
        return people();
    }

    private Map<String, Object> summary() {
        // The summary map carries groupCount, photoCount and the groups list.
        return (Map<String, Object>) call("peopleGroupsSnapshot", Map.of());
    }

    private List<Map<String, Object>> people() {
        return (List<Map<String, Object>>) summary().get("groups");
    }

    private Map<String, Object> person(String id) {
        // Looks a person up by id, since renames and edits can change the person's position in the
        // list.
        return people().stream().filter(person -> id.equals(person.get("id"))).findFirst().orElseThrow();
    }

    private static String id(Map<String, Object> person) {
        return (String) person.get("id");
    }

    private static List<Object> paths(Map<String, Object> person) {
        // Returns member paths in the order the snapshot lists them, which the assertions compare
        // exactly.
        return ((List<Map<String, Object>>) person.get("members")).stream().map(member -> member.get("path")).toList();
    }

    @Test
    public void startPeopleOrganizationFindsTheFaceInANewPhoto() throws IOException {
        // This photo is indexed with no face row, so the face can only come from the pass itself.
        File photo = photo("new.png", 7, null);

        List<Map<String, Object>> people = organize(false);

        assertTrue(people.stream().anyMatch(person -> paths(person).contains(photo.getPath())));
    }

    @Test
    public void peopleSummaryListsPeopleWithPhotoCounts() {
        organize(false);

        Map<String, Object> summary = summary();

        // Two people over three photos. The first group is the two-photo person, and the second
        // contains only b1.
        assertEquals(2, summary.get("groupCount"));
        assertEquals(3, summary.get("photoCount"));
        List<Map<String, Object>> groups = (List<Map<String, Object>>) summary.get("groups");
        assertEquals(2, groups.get(0).get("count"));
        assertEquals(List.of(b1.getPath()), paths(groups.get(1)));
    }

    @Test
    public void personPhotoManagementListsRemovedPhotosAndSuggestions() throws IOException {
        // Group 0 is the person with a1 and a2.
        String alice = id(organize(false).get(0));
        call("removePersonPhotos", Map.of("identityId", alice, "paths", List.of(a2.getPath())));
        // a3 is added after the pass with an embedding close to a1 and a2. After a2 is removed, it
        // is listed under removed and a3 as the only suggestion.
        File later = photo("a3.png", 4, direction(128, 0, 0.95));

        Map<String, Object> management = (Map<String, Object>) call("personPhotoManagement", Map.of("identityId", alice));

        List<Map<String, Object>> removed = (List<Map<String, Object>>) management.get("removed");
        List<Map<String, Object>> suggestions = (List<Map<String, Object>>) management.get("suggestions");
        assertEquals(List.of(a2.getPath()), removed.stream().map(face -> face.get("path")).toList());
        assertEquals(List.of(later.getPath()), suggestions.stream().map(face -> face.get("path")).toList());
    }

    @Test
    public void removeAndAddPersonPhotosAnswerTheFaceCount() {
        String alice = id(organize(false).get(0));
        Map<String, Object> edit = Map.of("identityId", alice, "paths", List.of(a2.getPath()));

        // Removing a2 answers 1 face changed and leaves only a1. Adding the same path back answers
        // 1 and restores a count of 2.
        assertEquals(1, call("removePersonPhotos", edit));
        assertEquals(List.of(a1.getPath()), paths(person(alice)));
        assertEquals(1, call("addPersonPhotos", edit));
        assertEquals(2, person(alice).get("count"));
    }

    @Test
    public void renamePersonShowsInTheNextSummary() {
        // Bob is group 1 before the rename.
        String bob = id(organize(false).get(1));

        // The padded name is stored trimmed, and after the rename Bob is listed at index 0.
        assertEquals(true, call("renamePersonIdentity", Map.of("identityId", bob, "name", "  Bob  ")));

        assertEquals("Bob", people().get(0).get("name"));
        assertEquals(List.of(b1.getPath()), paths(people().get(0)));
    }

    @Test
    public void mergePeopleShowsOnePersonWithAllPhotos() {
        List<Map<String, Object>> people = organize(false);

        // The source's photo joins the target, leaving one person with all three photos.
        assertEquals(true, call("mergePersonIdentities",
                Map.of("targetIdentityId", id(people.get(0)), "sourceIdentityId", id(people.get(1)))));

        assertEquals(1, people().size());
        assertEquals(3, people().get(0).get("count"));
    }

    @Test
    public void addSuggestedFacesToAPerson() throws IOException {
        String alice = id(organize(false).get(0));
        // a3 is indexed without a face first, so that indexFace can add the face separately and
        // return its id for the call below.
        long suggested = fixtures.indexFace(photo("a3.png", 4, null), direction(128, 0, 0.95));

        // Faces are added by id here rather than by path. The answer is the number added, 1, and
        // the person grows to 3.
        assertEquals(1, call("addFacesToPersonIdentity", Map.of("identityId", alice, "faceIds", List.of(suggested))));

        assertEquals(3, person(alice).get("count"));
    }

    @Test
    public void peopleProgressReachesTheStatusEvents() {
        organize(false);
        // Lets the queued status deliveries reach host.events before they are searched.
        ChannelHost.idle();

        Map<String, Object> status = host.activity.getSearchEngine().getStatus();
        // All three photos are counted and cached, into two groups. The recorded events must
        // include the clustering phase passed through on the way.
        assertEquals(3, status.get("peopleTotal"));
        assertEquals(3, status.get("peopleCached"));
        assertEquals(2, status.get("peopleGroupCount"));
        assertTrue(host.events.stream().anyMatch(event -> "clustering".equals(((Map) event).get("peoplePhase"))));
    }

    @Test
    public void aNamedPersonKeepsTheNameAcrossARebuild() {
        String alice = id(organize(false).get(0));
        call("renamePersonIdentity", Map.of("identityId", alice, "name", "Alice"));

        // A rebuild keeps the named identity's id and name, and its two photos.
        List<Map<String, Object>> people = organize(true);

        assertEquals(alice, id(people.get(0)));
        assertEquals("Alice", people.get(0).get("name"));
        assertEquals(2, people.get(0).get("count"));
    }

    @Test
    public void aRemovedPhotoStaysOutAfterARebuild() {
        String alice = id(organize(false).get(0));
        // a2 is removed from Alice before the rebuild, and the rebuilt groups still leave it out.
        call("removePersonPhotos", Map.of("identityId", alice, "paths", List.of(a2.getPath())));

        List<Map<String, Object>> people = organize(true);

        assertTrue(people.stream().noneMatch(person -> paths(person).contains(a2.getPath())));
    }

    @Test
    public void aMergeMovesEveryFaceOfTheSourceIncludingRemovedOnes() {
        List<Map<String, Object>> people = organize(false);
        String bob = id(people.get(1));
        // b1 is removed first, so Bob's only face is a removed one when the merge runs.
        call("removePersonPhotos", Map.of("identityId", bob, "paths", List.of(b1.getPath())));

        call("mergePersonIdentities", Map.of("targetIdentityId", id(people.get(0)), "sourceIdentityId", bob));

        // Read from the table directly, because removed faces do not appear in the snapshot. No
        // row may keep Bob's identity id after the merge.
        try (Cursor faces = fixtures.database.getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM person_faces WHERE identity_id = ?", new String[]{bob})) {
            faces.moveToFirst();
            assertEquals(0, faces.getInt(0));
        }
    }

    @Test
    public void faceRecordsCompareByValue() {
        // The float arrays are separate instances, so equality here compares contents and not
        // references.
        assertEquals(new PersonFaceAnalysisRecord(0, 0.1, 0.2, 0.3, 0.4, 0.9, new float[]{1f, 2f}),
                new PersonFaceAnalysisRecord(0, 0.1, 0.2, 0.3, 0.4, 0.9, new float[]{1f, 2f}));
        StoredPersonFace unassigned = new StoredPersonFace(7L, "a.jpg", 0, 0.9, new float[]{1f, 2f}, null, null, null, null, null, false, false);
        StoredPersonFace same = new StoredPersonFace(7L, "a.jpg", 0, 0.9, new float[]{1f, 2f}, null, null, null, null, null, false, false);
        // Equal faces must also give equal hash codes.
        assertEquals(unassigned, same);
        assertEquals(unassigned.hashCode(), same.hashCode());
        // Filling the nullable fields, from 0.1 through "p1", makes an otherwise identical face
        // unequal.
        assertNotEquals(unassigned, new StoredPersonFace(7L, "a.jpg", 0, 0.9, new float[]{1f, 2f}, 0.1, 0.2, 0.3, 0.4, "p1", false, false));
    }
}
