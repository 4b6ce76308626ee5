/*
 * Checks that MediaStoreThumbnails.loadThumbnail answers null, without throwing, for a path the
 * media store has no entry for; this test registers no media provider.
 */
package app.search;

import static org.junit.Assert.assertNull;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaStoreThumbnailsTest {
    @Test
    public void pathUnknownToTheMediaStoreHasNoThumbnail() {
        Context context = RuntimeEnvironment.getApplication();
        assertNull(MediaStoreThumbnails.loadThumbnail(context, "/storage/emulated/0/none.jpg", 64, 64));
    }
}
