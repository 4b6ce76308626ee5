/*
 * Starts a ChannelHost on a temporary "emulated" folder and indexes a text note, a 640x480 JPEG
 * and a two-page PDF. It then calls the preview, thumbnail, share and open jobs by method name.
 * buildPreview opens a session whose previewId must be passed to readPreviewChunk,
 * textMatchSearch, loadPdfPage and releasePreview. PDF rendering goes through the shadow classes
 * named in @Config. Share and open results are read back from the intents the activity started, as
 * recorded by Robolectric.
 */
package io.quaveria.offlinefilesearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** The preview, thumbnail, share and open jobs through the router, on indexed files of one volume. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class})
public class PreviewJobsTest {
    // 51 characters long. The words used below sit at offsets 0 (Budget), 7 (notes), 18 (BUDGET)
    // and 42 (approved).
    static final String TEXT = "Budget notes: the BUDGET for next year is approved.";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private ChannelHost host;
    private File notes;
    private File photo;
    private File invoice;

    @Before
    public void setUp() throws Exception {
        host = ChannelHost.startOn(temp.newFolder("emulated"));
        notes = ChannelHost.indexText("Documents/notes.txt", TEXT);
        photo = ChannelHost.indexJpeg("DCIM/IMG_0001.jpg", 640, 480);
        // The PDF is written with two pages and indexed under its MIME type, with its extracted
        // text and source "pdf_text".
        invoice = ChannelHost.index(ChannelHost.writePdf("Documents/invoice.pdf", "Invoice page 1", "Invoice page 2"),
                "application/pdf", "Invoice page 1 Invoice page 2", "pdf_text");
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    private String open(File file) {
        // Opens a session and returns only its id, which the session calls below require.
        return (String) host.call("buildPreview", Map.of("path", file.getPath())).map().get("previewId");
    }

    private Map<String, Object> chunk(String id, int offset, int limit) {
        return host.call("readPreviewChunk", Map.of("previewId", id, "offset", offset, "limit", limit)).map();
    }

    // Shares go through a chooser, so this checks the chooser action and returns the intent
    // wrapped in EXTRA_INTENT.
    private static Intent sent(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void buildPreviewOpensASessionDescribedInTwentyThreeKeys() throws Exception {
        Map<String, Object> preview = host.call("buildPreview", Map.of("path", notes.getPath())).map();
        // A successful text preview has 23 keys and a 32-character id. Its totalChars is the full
        // text length, and previewError is empty rather than absent.
        assertEquals(23, preview.size());
        assertEquals(32, ((String) preview.get("previewId")).length());
        assertEquals("text", preview.get("kind"));
        assertEquals(TEXT.length(), preview.get("totalChars"));
        assertEquals("", preview.get("previewError"));
    }

    @Test
    public void readPreviewChunkPagesThroughTheText() throws Exception {
        // Reading 5 characters from offset 7 gives "notes". nextOffset is 7 + 5 = 12, and hasMore
        // is true because 12 is below 51.
        Map<String, Object> chunk = chunk(open(notes), 7, 5);
        assertEquals("notes", chunk.get("text"));
        assertEquals(12, chunk.get("nextOffset"));
        assertEquals(true, chunk.get("hasMore"));
        assertEquals("plain_text", chunk.get("source"));
    }

    @Test
    public void aChunkPastTheEndHasNoMore() throws Exception {
        // An offset past the end is clamped to the text length, 51, which yields empty text,
        // nextOffset 51 and no more pages.
        Map<String, Object> chunk = chunk(open(notes), 1000, 100);
        assertEquals("", chunk.get("text"));
        assertEquals(TEXT.length(), chunk.get("offset"));
        assertEquals(TEXT.length(), chunk.get("nextOffset"));
        assertEquals(false, chunk.get("hasMore"));
    }

    @Test
    public void textMatchSearchFindsEachWordIgnoringCase() throws Exception {
        // The padded query splits into two words, matched without regard to case. budget matches
        // at 0 and 18 with length 6, and approved at 42 with length 8.
        Map<String, Object> found = host.call("textMatchSearch",
                Map.of("previewId", open(notes), "query", " budget  APPROVED ", "limit", 10)).map();
        assertEquals(List.of(Map.of("offset", 0, "length", 6), Map.of("offset", 18, "length", 6),
                Map.of("offset", 42, "length", 8)), found.get("matches"));
        // Three matches stay under the limit of 10, so nothing is truncated.
        assertEquals(false, found.get("truncated"));
    }

    @Test
    public void loadThumbnailWritesAJpegCroppedToTheTarget() throws Exception {
        // A 640x480 photo asked for 100x100 comes out exactly 100x100. It is cropped, where
        // fitting would give 100x75.
        Map<String, Object> thumbnail = host.call("loadThumbnail",
                Map.of("path", photo.getPath(), "targetWidthPx", 100, "targetHeightPx", 100)).map();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the bounds are decoded, which is enough to read the written size.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile((String) thumbnail.get("cachePath"), options);
        assertEquals(100, options.outWidth);
        assertEquals(100, options.outHeight);
    }

    @Test
    public void videoThumbnailTakesAFrameAndTheDuration() throws Exception {
        // The bytes are arbitrary. Duration and frame come from the metadata retriever shadow,
        // registered below under the clip's path.
        File clip = ChannelHost.write("Movies/clip.mp4", new byte[]{0, 0, 0, 24});
        ChannelHost.index(clip, "video/mp4", "", "");
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "1500");
        ShadowMediaMetadataRetriever.addFrame(clip.getPath(), -1L, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        Map<String, Object> thumbnail = host.call("videoThumbnail",
                Map.of("path", clip.getPath(), "targetWidthPx", 160, "targetHeightPx", 160)).map();
        // The duration string 1500 is answered as a number.
        assertEquals(1500, thumbnail.get("durationMs"));
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile((String) thumbnail.get("cachePath"), options);
        assertEquals(160, options.outWidth);
        // The 320x240 frame is scaled to fit, not cropped: halving to width 160 gives height 120.
        assertEquals(120, options.outHeight);
    }

    private Map<String, Object> page(String id, int pageIndex) {
        // Every page is requested at a target width of 612.
        return host.call("loadPdfPage", Map.of("previewId", id, "pageIndex", pageIndex, "targetWidthPx", 612)).map();
    }

    @Test
    public void loadPdfPageRendersThePageIntoTheSessionFolder() throws Exception {
        Map<String, Object> preview = host.call("buildPreview", Map.of("path", invoice.getPath())).map();
        assertEquals("pdf", preview.get("kind"));
        assertEquals(2, preview.get("pageCount"));
        String id = (String) preview.get("previewId");
        Map<String, Object> page = page(id, 1);
        // The rendered width follows the requested 612, and both the preview and the page report
        // two pages.
        assertEquals(612, page.get("width"));
        assertEquals(792, page.get("height"));
        assertEquals(2, page.get("pageCount"));
        File png = new File((String) page.get("cachePath"));
        // The page image is written into a folder named after the preview id inside the preview
        // manager's previewDir.
        assertEquals(new File(host.activity.getPreviewManager().previewDir, id), png.getParentFile());
        Bitmap bitmap = BitmapFactory.decodeFile(png.getPath());
        // A corner pixel of the rendered page is white.
        assertEquals(Color.WHITE, bitmap.getPixel(5, 5));
    }

    @Test
    public void aPdfPageIndexOutOfRangeIsRefused() throws Exception {
        String id = open(invoice);
        // Pages are numbered from 0, so index 2 of a two-page file is out of range. A call with no
        // pageIndex is refused with the same code.
        assertEquals("PAGE_OUT_OF_RANGE",
                host.call("loadPdfPage", Map.of("previewId", id, "pageIndex", 2, "targetWidthPx", 612)).code);
        assertEquals("PAGE_OUT_OF_RANGE", host.call("loadPdfPage", Map.of("previewId", id)).code);
    }

    @Test
    public void aReleasedPreviewIsGoneWithItsFolder() throws Exception {
        String id = open(invoice);
        // Rendering page 0 creates the session folder, which the release must then remove.
        File folder = new File(page(id, 0).get("cachePath").toString()).getParentFile();
        assertTrue(folder.isDirectory());
        assertEquals(true, host.call("releasePreview", Map.of("previewId", id)).value);
        // The next job on the same single thread runs after the cleanup.
        assertEquals("SESSION_EXPIRED", host.call("readPreviewChunk", Map.of("previewId", id)).code);
        // The folder is already gone, because the release ran before the refused read.
        assertFalse(folder.exists());
    }

    @Test
    public void shareOneFileSendsItsMediaStoreUri() throws Exception {
        // This method answers null and starts a chooser around a single ACTION_SEND. The chooser
        // carries the photo's type and a MediaStore uri with authority "media".
        assertNull(host.call("indexSinglePath", Map.of("path", photo.getPath())).map());
        Intent send = sent(shadowOf(host.activity).getNextStartedActivity());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("media", uri.getAuthority());
    }

    @Test
    public void shareSeveralFilesSendsThemTogether() throws Exception {
        host.call("indexPaths", Map.of("paths", List.of(notes.getPath(), " " + photo.getPath() + " ", ""))).map();
        Intent send = sent(shadowOf(host.activity).getNextStartedActivity());
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("*/*", send.getType());
        assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }

    @Test
    public void openFileAsksAnotherAppToViewIt() throws Exception {
        // Opening starts ACTION_VIEW directly, with no chooser, carrying the file's type and a
        // read grant on its uri.
        host.call("openFile", Map.of("path", notes.getPath())).map();
        Intent view = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
