// Stand-in for ML Kit's Face (face detection is not served): the members the app reads. FaceDetector's
// stand-in makes one per image with its box, no head turn or tilt, the five landmarks and no
// classification probabilities.
package com.google.mlkit.vision.face;

import android.graphics.Rect;
import android.util.SparseArray;

public class Face {
    private final Rect boundingBox;
    private final SparseArray<FaceLandmark> landmarks;

    Face(Rect boundingBox, SparseArray<FaceLandmark> landmarks) {
        this.boundingBox = boundingBox;
        this.landmarks = landmarks;
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }

    public float getHeadEulerAngleY() {
        return 0f;
    }

    public float getHeadEulerAngleZ() {
        return 0f;
    }

    /**
     * ML Kit can give a probability here when classification is on; this stub always gives null.
     */
    public Float getLeftEyeOpenProbability() {
        return null;
    }

    public Float getRightEyeOpenProbability() {
        return null;
    }

    public FaceLandmark getLandmark(int landmarkType) {
        return landmarks.get(landmarkType);
    }
}
