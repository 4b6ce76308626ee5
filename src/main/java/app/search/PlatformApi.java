package app.search;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.fonts.Font;
import android.graphics.fonts.FontFamily;
import android.media.AudioTrack;
import android.media.ImageReader;
import android.net.Uri;
import android.util.Size;
import android.view.WindowInsets;

import java.io.IOException;

/**
 * Static forwarders to platform builders and loaders. Callers do their own API-level checks before
 * using the newer ones.
 */
public abstract class PlatformApi {
    public static void warmUp() {}

    public static Bitmap loadThumbnail(ContentResolver cr, Uri uri, Size size) throws IOException {
        // ContentResolver.loadThumbnail exists from API 29 and throws IOException when no
        // thumbnail can be produced. With no cancellation signal, the call cannot be cancelled.
        return cr.loadThumbnail(uri, size, null);
    }

    /** Creates a custom fallback builder starting with the given font family. */
    public static Typeface.CustomFallbackBuilder newCustomFallbackBuilder(FontFamily familyForEmoji) {
        return new Typeface.CustomFallbackBuilder(familyForEmoji);
    }

    /** Creates a font family builder starting with a single [Font]. */
    public static FontFamily.Builder newFontFamilyBuilder(Font emojiFont) {
        return new FontFamily.Builder(emojiFont);
    }

    public static ImageReader newImageReader(int width, int height) {
        // At most 3 images can be acquired at once. The format and usage values are passed through
        // unchanged.
        return ImageReader.newInstance(width, height, 1, 3, 768L);
    }

    /** Creates new instance of WindowInsets.Builder. */
    public static WindowInsets.Builder newWindowInsetsBuilder() {
        return new WindowInsets.Builder();
    }

    public static void tearDown() {}

    /** Adds a custom fallback [fontFamily]. */
    public static void addCustomFallback(Typeface.CustomFallbackBuilder builder, FontFamily fontFamily) {
        builder.addCustomFallback(fontFamily);
    }

    /** Sets a system fallback chain type. */
    public static void setSystemFallback(Typeface.CustomFallbackBuilder builder, String fallbackName) {
        builder.setSystemFallback(fallbackName);
    }

    /**
     * AudioTrack.Builder.setOffloadedPlayback exists only from API 29.
     */
    public static void setOffloadedPlayback(AudioTrack.Builder builder, boolean offload) {
        builder.setOffloadedPlayback(offload);
    }
}
