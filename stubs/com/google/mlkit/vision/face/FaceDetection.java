// Stand-in for ML Kit's FaceDetection (face detection is not served): hands out the stand-in
// detector.
package com.google.mlkit.vision.face;

public class FaceDetection {
    private FaceDetection() {
    }

    /**
     * The options are ignored.
     */
    public static FaceDetector getClient(FaceDetectorOptions options) {
        return new FaceDetector();
    }
}
