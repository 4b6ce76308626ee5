package io.quaveria.offlinefilesearch;

import static app.search.PhotoFixtures.BASE_TIME;
import static app.search.PhotoFixtures.direction;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import app.search.MediaSummaryProvider;
import app.search.PersonIdentityTask;
import app.search.PhotoFixtures;
import app.search.RecentlyDeletedPreviewTask;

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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * People organization and person edits. Three analysed photos: a1 and a2 show one face (close
 * embeddings), b1 another.
 */
@RunWith(RobolectricTestRunner.class)
public class PeopleOrganizationTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private final List<Map<String, ?>> events = new CopyOnWriteArrayList<>();
    private PhotoFixtures fixtures;
    private LocalFileSearchEngine engine;
    private File a1;
    private File a2;
    private File b1;

    @Before
    public void setUp() throws IOException {
        fixtures = new PhotoFixtures(RuntimeEnvironment.getApplication(), temp.newFolder("DCIM"));
        a1 = photo("a1.png", 1, direction(128, 0, 1.0));
        a2 = photo("a2.png", 2, direction(128, 0, 0.9));
        b1 = photo("b1.png", 3, direction(128, 4, 1.0));
    }

    @After
    public void tearDown() {
        if (engine != null) {
            engine.detach();
        }
    }

    private File photo(String name, int seed, float[] embedding) throws IOException {
        File file = fixtures.image(name, seed, false);
        fixtures.indexFile(file, BASE_TIME + seed * 1_000L);
        if (embedding != null) {
            fixtures.indexFace(file, embedding);
        }
        return file;
    }

    private LocalFileSearchEngine engine() {
        engine = new LocalFileSearchEngine(RuntimeEnvironment.getApplication(), status -> {
            events.add(status);
            return Unit.INSTANCE;
        });
        return engine;
    }

    private List<Map<String, Object>> organize(LocalFileSearchEngine engine, boolean rebuild) throws InterruptedException {
        assertTrue(engine.startPeopleOrganization(rebuild));
        for (int wait = 0; wait < 600 && engine.isPeopleOrganizationRunning(); wait++) {
            Thread.sleep(50);
        }
        assertEquals("completed", engine.getStatus().get("peoplePhase"));
        return (List) engine.peopleGroupsSnapshot();
    }

    private static String id(Map<String, Object> person) {
        return (String) person.get("id");
    }

    private static Map<String, Object> person(List<Map<String, Object>> people, String id) {
        return people.stream().filter(person -> id.equals(person.get("id"))).findFirst().orElseThrow();
    }

    private static List<Object> paths(Map<String, Object> person) {
        return ((List<Map<String, Object>>) person.get("members")).stream().map(member -> member.get("path")).toList();
    }

    @Test
    public void startPeopleOrganizationFindsTheFaceInANewPhoto() throws IOException, InterruptedException {
        File photo = photo("new.png", 7, null);

        List<Map<String, Object>> people = organize(engine(), false);

        assertTrue(people.stream().anyMatch(person -> paths(person).contains(photo.getPath())));
    }

    @Test
    public void peopleSummaryListsPeopleWithPhotoCounts() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        organize(activity.getSearchEngine(), false);

        Map<String, Object> summary = (Map<String, Object>) new MediaSummaryProvider(activity, 0).invoke();

        assertEquals(2, summary.get("groupCount"));
        assertEquals(3, summary.get("photoCount"));
        List<Map<String, Object>> groups = (List<Map<String, Object>>) summary.get("groups");
        assertEquals(2, groups.get(0).get("count"));
        assertEquals(List.of(b1.getPath()), paths(groups.get(1)));
    }

    @Test
    public void personPhotoManagementListsRemovedPhotosAndSuggestions() throws IOException, InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LocalFileSearchEngine engine = activity.getSearchEngine();
        String alice = id(organize(engine, false).get(0));
        engine.excludePhotosFromPersonIdentity(alice, List.of(a2.getPath()));
        File later = photo("a3.png", 4, direction(128, 0, 0.95));

        Map<String, Object> management = (Map<String, Object>) new RecentlyDeletedPreviewTask(activity, alice, 0).invoke();

        List<Map<String, Object>> removed = (List<Map<String, Object>>) management.get("removed");
        List<Map<String, Object>> suggestions = (List<Map<String, Object>>) management.get("suggestions");
        assertEquals(List.of(a2.getPath()), removed.stream().map(face -> face.get("path")).toList());
        assertEquals(List.of(later.getPath()), suggestions.stream().map(face -> face.get("path")).toList());
    }

    @Test
    public void removeAndAddPersonPhotosAnswerTheFaceCount() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LocalFileSearchEngine engine = activity.getSearchEngine();
        String alice = id(organize(engine, false).get(0));

        assertEquals(1, new PersonIdentityTask(activity, alice, List.of(a2.getPath()), 0).invoke());
        assertEquals(List.of(a1.getPath()), paths(person((List) engine.peopleGroupsSnapshot(), alice)));
        assertEquals(1, new PersonIdentityTask(activity, alice, List.of(a2.getPath()), 1).invoke());
        assertEquals(2, person((List) engine.peopleGroupsSnapshot(), alice).get("count"));
    }

    @Test
    public void renamePersonShowsInTheNextSummary() throws InterruptedException {
        LocalFileSearchEngine engine = engine();
        List<Map<String, Object>> people = organize(engine, false);

        assertTrue(engine.renamePersonIdentity(id(people.get(1)), "  Bob  "));

        Map<String, Object> bob = (Map) engine.peopleGroupsSnapshot().get(0);
        assertEquals("Bob", bob.get("name"));
        assertEquals(List.of(b1.getPath()), paths(bob));
    }

    @Test
    public void mergePeopleShowsOnePersonWithAllPhotos() throws InterruptedException {
        LocalFileSearchEngine engine = engine();
        List<Map<String, Object>> people = organize(engine, false);

        assertTrue(engine.mergePersonIdentities(id(people.get(0)), id(people.get(1))));

        List<Map<String, Object>> merged = (List) engine.peopleGroupsSnapshot();
        assertEquals(1, merged.size());
        assertEquals(3, merged.get(0).get("count"));
    }

    @Test
    public void addSuggestedFacesToAPerson() throws IOException, InterruptedException {
        LocalFileSearchEngine engine = engine();
        String alice = id(organize(engine, false).get(0));
        long suggested = fixtures.indexFace(photo("a3.png", 4, null), direction(128, 0, 0.95));

        assertEquals(1, engine.addFacesToPersonIdentity(alice, List.of(suggested)));

        assertEquals(3, engine.peopleGroupsSnapshot().get(0).get("count"));
    }

    @Test
    public void peopleProgressReachesTheStatus() throws InterruptedException {
        organize(engine(), false);

        Map<String, Object> status = engine.getStatus();
        assertEquals(3, status.get("peopleTotal"));
        assertEquals(3, status.get("peopleCached"));
        assertEquals(2, status.get("peopleGroupCount"));
        assertTrue(events.stream().anyMatch(event -> "clustering".equals(event.get("peoplePhase"))));
    }

    @Test
    public void aNamedPersonKeepsTheNameAcrossARebuild() throws InterruptedException {
        LocalFileSearchEngine engine = engine();
        String alice = id(organize(engine, false).get(0));
        engine.renamePersonIdentity(alice, "Alice");

        List<Map<String, Object>> people = organize(engine, true);

        assertEquals(alice, id(people.get(0)));
        assertEquals("Alice", people.get(0).get("name"));
        assertEquals(2, people.get(0).get("count"));
    }

    @Test
    public void aRemovedPhotoStaysOutAfterARebuild() throws InterruptedException {
        LocalFileSearchEngine engine = engine();
        String alice = id(organize(engine, false).get(0));
        engine.excludePhotosFromPersonIdentity(alice, List.of(a2.getPath()));

        List<Map<String, Object>> people = organize(engine, true);

        assertTrue(people.stream().noneMatch(person -> paths(person).contains(a2.getPath())));
    }

    @Test
    public void aMergeMovesEveryFaceOfTheSourceIncludingRemovedOnes() throws InterruptedException {
        LocalFileSearchEngine engine = engine();
        List<Map<String, Object>> people = organize(engine, false);
        String bob = id(people.get(1));
        engine.excludePhotosFromPersonIdentity(bob, List.of(b1.getPath()));

        assertTrue(engine.mergePersonIdentities(id(people.get(0)), bob));

        try (Cursor faces = fixtures.database.getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM person_faces WHERE identity_id = ?", new String[]{bob})) {
            faces.moveToFirst();
            assertEquals(0, faces.getInt(0));
        }
    }
}
