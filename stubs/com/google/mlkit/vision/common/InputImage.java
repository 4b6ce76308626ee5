// Stand-in for ML Kit's InputImage (vision-common is not served as a jar): an image handed to a detector, here only
// its Bitmap (every caller passes rotation 0), which the text, label and face stand-ins read back.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

public class InputImage {
    private final Bitmap bitmap;

    private InputImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        // Ignores rotationDegrees, which ML Kit keeps and checks.
        return new InputImage(bitmap);
    }

    public Bitmap getBitmapInternal() {
        return bitmap;
    }
}
