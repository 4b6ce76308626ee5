// Stand-in for ML Kit's ImageLabeling (image labeling is not served): hands out the stand-in labeler.
package com.google.mlkit.vision.label;

import com.google.mlkit.vision.label.defaults.ImageLabelerOptions;

public class ImageLabeling {
    private ImageLabeling() {
    }

    /**
     * The options are ignored.
     */
    public static ImageLabeler getClient(ImageLabelerOptions options) {
        return new ImageLabeler();
    }
}
