/*
 * Checks the router's trash and delete calls end to end. Each test gets a fresh volume holding one
 * indexed JPEG under DCIM and one indexed text file under Documents. Calls that raise a system
 * confirmation go through host.send, which leaves the answer pending, and host.confirm, which
 * answers the dialog and then gives the result; calls answered at once use host.call. Most
 * expected maps are compared with equals, so their key sets and their Integer values must match
 * exactly.
 */
package io.quaveria.offlinefilesearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Delete, trash and the recently-deleted list through the router; the media provider stand-in
 * plays the system media store and the test answers its confirmation dialog as the user would.
 */
@RunWith(RobolectricTestRunner.class)
public class TrashJobsTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private ChannelHost host;
    private File photo;
    private File notes;

    @Before
    public void setUp() throws Exception {
        // TemporaryFolder gives every test its own volume, so nothing trashed in one test is seen
        // by the next.
        host = ChannelHost.startOn(temp.newFolder("emulated"));
        // The photo is 640 by 480, the sizes that the trash listing and the copied original are
        // checked against below.
        photo = ChannelHost.indexJpeg("DCIM/IMG_0001.jpg", 640, 480);
        notes = ChannelHost.indexText("Documents/notes.txt", "Budget");
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    private Map<String, Object> trashPhoto() {
        // Sent rather than called, because the answer only arrives once the confirmation is
        // answered, here with yes.
        return host.confirm(host.send("trashIndexedPaths", Map.of("paths", List.of(photo.getPath()))), true).map();
    }

    private String trashedUri() {
        trashPhoto();
        // Throws IndexOutOfBoundsException rather than returning null when the trash listing is
        // empty.
        List<Map<String, Object>> photos = (List<Map<String, Object>>) host.call("listTrashedMedia", null).map().get("photos");
        return (String) photos.get(0).get("uri");
    }

    @Test
    public void deleteModeFollowsTheMediaStore() throws Exception {
        // The photo under DCIM can go to the system trash, while the text file can only be deleted
        // for good.
        assertEquals("system_trash", host.call("deleteMode", Map.of("path", photo.getPath())).map().get("mode"));
        assertEquals("permanent", host.call("deleteMode", Map.of("path", notes.getPath())).map().get("mode"));
    }

    @Test
    public void deleteOnePhotoMovesItToTheSystemTrash() throws Exception {
        Map<String, Object> result = host.confirm(
                host.send("indexRemoval", Map.of("path", photo.getPath(), "permanent", false)), true).map();
        assertEquals(Map.of("trashed", 1, "cancelled", false, "permanent", false, "paths", List.of(photo.getPath())), result);
        assertFalse(photo.exists());
    }

    @Test
    public void aPermanentDeleteNeedsConfirmationFirst() throws Exception {
        // A non-permanent delete of a file with no system trash answers an error code and leaves
        // the file in place. Only a second request marked permanent deletes it.
        assertEquals("PERMANENT_DELETE_CONFIRMATION_REQUIRED",
                host.call("indexRemoval", Map.of("path", notes.getPath(), "permanent", false)).code);
        assertTrue(notes.exists());
        Map<String, Object> result = host.call("indexRemoval", Map.of("path", notes.getPath(), "permanent", true)).map();
        assertEquals(true, result.get("permanent"));
        assertFalse(notes.exists());
    }

    @Test
    public void trashASelectionOfPhotos() throws Exception {
        Map<String, Object> result = trashPhoto();
        assertEquals(1, result.get("trashed"));
        assertEquals(List.of(photo.getPath()), result.get("paths"));
        assertFalse(photo.exists());
    }

    @Test
    public void aStaleSelectionIsRefusedWhole() throws Exception {
        ChannelHost.Answer answer = host.call("trashIndexedPaths",
                Map.of("paths", List.of(photo.getPath(), ChannelHost.onVolume("DCIM/gone.jpg").getPath())));
        assertEquals("STALE_SELECTION", answer.code);
        assertTrue(photo.exists());
    }

    @Test
    public void aCancelledDialogAnswersCancelled() throws Exception {
        Map<String, Object> result = host.confirm(
                host.send("trashIndexedPaths", Map.of("paths", List.of(photo.getPath()))), false).map();
        // A cancelled dialog answers without a "paths" key, and nothing is trashed.
        assertEquals(Map.of("trashed", 0, "cancelled", true, "permanent", false), result);
        assertTrue(photo.exists());
    }

    @Test
    public void aSecondRequestWhileOneWaitsIsRefused() throws Exception {
        ChannelHost.Answer first = host.send("trashIndexedPaths", Map.of("paths", List.of(photo.getPath())));
        // While the first request still waits for its dialog, a second one for the same photo is
        // refused, and the first still completes once confirmed.
        assertEquals("TRASH_IN_PROGRESS",
                host.call("trashIndexedPaths", Map.of("paths", List.of(photo.getPath()))).code);
        assertEquals(1, host.confirm(first, true).map().get("trashed"));
    }

    @Test
    public void theRecentlyDeletedListShowsTheTrashedPhoto() throws Exception {
        trashPhoto();
        List<Map<String, Object>> photos = (List<Map<String, Object>>) host.call("listTrashedMedia", null).map().get("photos");
        assertEquals(1, photos.size());
        assertEquals("IMG_0001.jpg", photos.get(0).get("name"));
        assertEquals(640, photos.get(0).get("width"));
        // expiresAt is in seconds, hence the division by 1000. The cast also requires the router
        // to answer a Long.
        assertTrue((Long) photos.get(0).get("expiresAt") > System.currentTimeMillis() / 1000);
    }

    @Test
    public void aRecentlyDeletedPhotoHasAThumbnail() throws Exception {
        Map<String, Object> thumbnail = host.call("recentlyDeletedThumbnail",
                Map.of("uri", trashedUri(), "targetWidthPx", 128, "targetHeightPx", 128)).map();
        // The thumbnail width follows the 128-pixel target, and the cached file exists and is not
        // empty.
        assertEquals(128, thumbnail.get("width"));
        assertTrue(new File((String) thumbnail.get("cachePath")).length() > 0);
    }

    @Test
    public void theOriginalOfARecentlyDeletedPhotoIsCopied() throws Exception {
        Map<String, Object> copy = host.call("removeFromRecentlyDeleted", Map.of("uri", trashedUri())).map();
        assertEquals(640, copy.get("width"));
        assertEquals(480, copy.get("height"));
        assertTrue(((String) copy.get("cachePath")).endsWith(".jpg"));
        // The cached copy decodes at the photo's full 640-pixel width, so it is the original and
        // not a thumbnail.
        assertEquals(640, BitmapFactory.decodeFile((String) copy.get("cachePath")).getWidth());
    }

    @Test
    public void restoreBringsThePhotoBack() throws Exception {
        String uri = trashedUri();
        Map<String, Object> result = host.confirm(
                host.send("trashOrRestoreMedia", Map.of("uris", List.of(uri), "restore", true)), true).map();
        assertEquals(Map.of("affected", 1, "cancelled", false, "uris", List.of(uri)), result);
        assertTrue(photo.exists());
        // With file access granted, the index starts again to take the photo back.
        assertTrue(((Number) host.activity.getSearchEngine().getStatus().get("startedAt")).longValue() > 0);
    }

    @Test
    public void deleteForEverRemovesTheTrashedPhoto() throws Exception {
        String uri = trashedUri();
        Map<String, Object> result = host.confirm(
                host.send("trashOrRestoreMedia", Map.of("uris", List.of(uri), "restore", false)), true).map();
        assertEquals(1, result.get("affected"));
        // The DCIM folder holds no file at all afterwards, so nothing of the photo remains there
        // in any form.
        assertEquals(0, photo.getParentFile().listFiles().length);
    }
}
