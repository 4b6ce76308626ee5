/*
 * Checks that a file the media store does not list is shared through the app's own provider. setUp
 * starts a ChannelHost with no media provider and indexes one text file. share() sends the
 * indexSinglePath call and takes the stream URI from the chooser the activity started. Each test
 * then opens that URI through the content resolver: one reads the bytes and display name back, the
 * other changes the file first and expects the open to fail.
 */
package io.quaveria.offlinefilesearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Sharing a file the media store does not list (no media provider here): the app grants it through
 * its own SearchFileProvider, which serves it read-only while it is unchanged.
 */
@RunWith(RobolectricTestRunner.class)
public class FileProviderJobsTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private ChannelHost host;
    private File notes;

    @Before
    public void setUp() throws Exception {
        // No media provider: the media store lists no file.
        host = ChannelHost.startOn(temp.newFolder("emulated"), false);
        notes = ChannelHost.indexText("Documents/notes.txt", PreviewJobsTest.TEXT);
    }

    @After
    public void tearDown() throws Exception {
        // Stops the host started in setUp, since every test starts its own.
        host.stop();
    }

    private Uri share() {
        host.call("indexSinglePath", notes.getPath()).map();
        Intent chooser = shadowOf(host.activity).getNextStartedActivity();
        // The chooser wraps the real send intent in EXTRA_INTENT, so the shared URI is the
        // EXTRA_STREAM of that inner intent.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        return send.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    @Test
    public void aGrantedFileIsReadThroughTheProvider() throws Exception {
        Uri uri = share();
        assertEquals("io.quaveria.offlinefilesearch.fileprovider", uri.getAuthority());
        try (InputStream in = ChannelHost.context().getContentResolver().openInputStream(uri)) {
            assertEquals(PreviewJobsTest.TEXT, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // The query passes no projection, and only _display_name is checked, expecting the bare
        // file name with no directory part.
        try (Cursor cursor = ChannelHost.context().getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("notes.txt", cursor.getString(cursor.getColumnIndexOrThrow("_display_name")));
        }
    }

    @Test
    public void aFileChangedAfterItsGrantIsRefused() throws Exception {
        Uri uri = share();
        // Opening in append mode adds one byte, so the file differs from what it was when granted,
        // and the open through the provider must then throw FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream(notes, true)) {
            out.write('!');
        }
        try (InputStream in = ChannelHost.context().getContentResolver().openInputStream(uri)) {
            fail("served a changed file");
        } catch (FileNotFoundException expected) {
        }
    }
}
