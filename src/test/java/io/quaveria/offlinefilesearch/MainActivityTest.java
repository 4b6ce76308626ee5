/*
 * Runs the app's main activity under Robolectric through a ChannelHost and calls its
 * method-channel methods by name. Each call's answer is checked as a value, an error code or a
 * not-implemented result. Every test starts the host on a fresh temporary folder that serves as
 * mounted storage, and stops it afterwards. The tests cover routing, the status event stream and
 * the all-files-access round trip through Settings. They also cover what a destroyed activity
 * answers, how recent searches are saved, and how language tags are normalized and passed to a
 * running index service.
 */
package io.quaveria.offlinefilesearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;

import app.search.LocalePreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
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
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * JUnit creates this folder before each test and deletes it afterwards, so every host starts
     * on an empty storage root.
     */
    @Rule
    public final TemporaryFolder storage = new TemporaryFolder();

    private ChannelHost host;

    @Before
    public void startOnAMountedDevice() throws Exception {
        // The storage root is created by the rule before this runs, so the host always starts on
        // an existing, empty directory.
        host = ChannelHost.startOn(storage.getRoot());
    }

    @After
    public void stop() throws Exception {
        // Pairs with the setup above; every test leaves through here, including tests that
        // destroyed the activity themselves.
        host.stop();
    }

    /**
     * Builds the smallest status map the state store is fed in these tests: a fixed phase plus the
     * sequence number under test.
     */
    private static Map<String, Object> status(long sequence) {
        Map<String, Object> status = new HashMap<>();
        status.put("phase", "scanning");
        status.put("sequence", sequence);
        return status;
    }

    @Test
    public void appStartsAndRoutesItsMethodChannel() {
        // A host that has not indexed anything reports the idle phase.
        Map<?, ?> status = (Map<?, ?>) host.call("getStatus", null).value;
        assertEquals("idle", status.get("phase"));
        // With no index run active, cancelling has nothing to stop and answers false.
        assertEquals(false, host.call("cancelIndex", null).value);
        // An unknown method name is answered as not implemented, not with an error code.
        assertTrue(host.call("noSuchMethod", null).notImplemented);
        // A task's SearchException reaches the caller as its code.
        assertEquals("INVALID_PATH", host.call("buildPreview", Collections.singletonMap("path", "")).code);
    }

    @Test
    public void statusStreamSendsTheCurrentStatusThenOnlyHigherSequences() {
        // Subscribing sends the current status at once, which is why exactly one event exists
        // before any update.
        host.listen();
        assertEquals(1, host.events.size());
        long current = ((Number) ((Map<?, ?>) host.events.get(0)).get("sequence")).longValue();
        IndexingRuntime runtime = host.activity.indexingRuntime;
        // The higher sequence is pushed first and the lower second. For example, with current 5,
        // sequence 7 is sent and 6 is dropped, leaving two events in all.
        runtime.stateStore.update(status(current + 2));
        runtime.stateStore.update(status(current + 1));
        // Lets the queued deliveries run before the events are counted.
        ChannelHost.idle();
        assertEquals(2, host.events.size());
        assertEquals(current + 2, ((Map<?, ?>) host.events.get(1)).get("sequence"));
        // After cancelling, even a higher sequence adds no event, so the count stays at two.
        host.cancel();
        runtime.stateStore.update(status(current + 3));
        ChannelHost.idle();
        assertEquals(2, host.events.size());
    }

    @Test
    public void allFilesAccessIsAskedInSettingsAndReadBack() {
        // Access is reported as missing so that the request has to go through Settings.
        ChannelHost.setAllFilesAccess(false);
        assertEquals(false, host.call("hasFileAccess", null).value);
        // send leaves the answer open, because it only resolves when the Settings screen returns a
        // result.
        ChannelHost.Answer pending = host.send("requestAllFilesAccess", null);
        ShadowActivity.IntentForResult started = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, started.intent.getAction());
        // A second request while the first is open is refused with REQUEST_IN_PROGRESS, and the
        // first stays pending.
        assertEquals("REQUEST_IN_PROGRESS", host.call("requestAllFilesAccess", null).code);
        assertFalse(pending.done);
        // Access is granted before the result is delivered, so the check made on return sees it
        // and the pending answer resolves to true.
        ChannelHost.setAllFilesAccess(true);
        shadowOf(host.activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertEquals(true, pending.value);
        assertEquals(true, host.call("hasFileAccess", null).value);
        // With access already held, a new request answers true at once and starts no Settings
        // screen.
        assertEquals(true, host.call("requestAllFilesAccess", null).value);
    }

    @Test
    public void aDestroyedActivityEndsItsOpenRequestAndRefusesNewTasks() {
        ChannelHost.setAllFilesAccess(false);
        ChannelHost.Answer pending = host.send("requestAllFilesAccess", null);
        // Takes the activity through pause, stop and destroy while the access request is still
        // open.
        host.controller.pause().stop().destroy();
        // The open request is ended with ACTIVITY_DESTROYED rather than left hanging.
        assertEquals("ACTIVITY_DESTROYED", pending.code);
        // A task started after destruction is refused with PREVIEW_UNAVAILABLE.
        assertEquals("PREVIEW_UNAVAILABLE", host.call("loadRecentSearches", null).code);
    }

    @Test
    public void recentSearchesKeepTheFirstFiveAndAnEmptySaveClearsThem() {
        // Six queries are saved, and only the first five, "a" to "e", come back.
        host.call("saveRecentSearches", Collections.singletonMap("queries", Arrays.asList("a", "b", "c", "d", "e", "f")));
        assertEquals(Arrays.asList("a", "b", "c", "d", "e"), host.call("loadRecentSearches", null).value);
        // Saving an empty list clears the stored searches rather than being ignored.
        host.call("saveRecentSearches", Collections.singletonMap("queries", Collections.emptyList()));
        assertEquals(Collections.emptyList(), host.call("loadRecentSearches", null).value);
    }

    @Test
    public void appLanguageIsSetAndReadBackNormalized() {
        // A regional tag is normalized to its script form: zh-TW is stored and answered as
        // zh-Hant.
        assertEquals("zh-Hant", host.call("setLanguageTag", Collections.singletonMap("languageTag", "zh-TW")).value);
        assertEquals("zh-Hant", host.call("getLanguageTag", null).value);
        // An unsupported tag answers null and also clears the stored tag, so the next read is
        // null.
        assertNull(host.call("setLanguageTag", Collections.singletonMap("languageTag", "xx")).value);
        assertNull(host.call("getLanguageTag", null).value);
    }

    @Test
    public void aNewLanguageReachesTheRunningService() throws Exception {
        // A hot device holds the index run paused, so it is still running when the language changes.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(PowerManager.class))
            .setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE);
        // One file gives the index run work, so it is still active when the language changes.
        storage.newFile("notes.txt");
        host.call("startIndex", null);
        host.call("setLanguageTag", Collections.singletonMap("languageTag", "de"));
        List<String> actions = new ArrayList<>();
        // Drains every service start Robolectric recorded, because startIndex starts the service
        // too and the refresh action need not come first.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            actions.add(started.getAction());
        }
        // The list of actions is the failure message, so a failed run shows what was started
        // instead.
        assertTrue(actions.toString(), actions.contains("io.exampledev.offlinefilesearch.action.REFRESH_LOCALE"));
    }

    @Test
    public void languageTagsMapToTheSupportedLanguages() {
        LocalePreferences preferences = new LocalePreferences(RuntimeEnvironment.getApplication());
        // Tags and expected values are paired by position. zh-HK and zh-Hant-SG map to zh-Hant,
        // zh-CN and bare zh map to zh-Hans, pt-BR maps to pt and en-US to en, and blank or null
        // maps to null.
        List<String> tags = Arrays.asList("zh-HK", "zh-CN", "zh-Hant-SG", "zh", "pt-BR", "en-US", "  ", null);
        List<String> expected = Arrays.asList("zh-Hant", "zh-Hans", "zh-Hant", "zh-Hans", "pt", "en", null, null);
        for (int i = 0; i < tags.size(); i++) {
            // The input tag is the assertion message, so a failure names the pair that broke.
            assertEquals(tags.get(i), expected.get(i), preferences.setLanguageTag(tags.get(i)));
        }
    }
}
