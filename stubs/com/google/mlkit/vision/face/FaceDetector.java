// Stand-in for ML Kit's FaceDetector (face detection is not served): finds one face in every image,
// a centred square half the shorter side, with the eyes, nose base and mouth corners at the places
// of the 112×112 face template scaled into the square, no head turn or tilt and no eye-open
// probabilities. The task it returns is already complete.
package com.google.mlkit.vision.face;

import android.graphics.PointF;
import android.graphics.Rect;
import android.util.SparseArray;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.Collections;
import java.util.List;

public class FaceDetector implements AutoCloseable {
    FaceDetector() {
    }

    public Task<List<Face>> process(InputImage image) {
        int width = image.getBitmapInternal().getWidth();
        int height = image.getBitmapInternal().getHeight();
        // Unlike ML Kit, which finds faces in the pixels, the box depends only on the image size:
        // a 640×480 bitmap gives side 240, left 200 and top 120.
        int side = Math.min(width, height) / 2;
        int left = (width - side) / 2;
        int top = (height - side) / 2;
        SparseArray<FaceLandmark> landmarks = new SparseArray<>();
        landmarks.put(FaceLandmark.LEFT_EYE, landmark(left, top, side, 38.2946f, 51.6963f));
        landmarks.put(FaceLandmark.RIGHT_EYE, landmark(left, top, side, 73.5318f, 51.5014f));
        landmarks.put(FaceLandmark.NOSE_BASE, landmark(left, top, side, 56.0252f, 71.7366f));
        landmarks.put(FaceLandmark.MOUTH_LEFT, landmark(left, top, side, 41.5493f, 92.3655f));
        landmarks.put(FaceLandmark.MOUTH_RIGHT, landmark(left, top, side, 70.7299f, 92.2041f));
        List<Face> faces = Collections.singletonList(
                new Face(new Rect(left, top, left + side, top + side), landmarks));
        return Tasks.forResult(faces);
    }

    private static FaceLandmark landmark(int left, int top, int side, float templateX, float templateY) {
        return new FaceLandmark(new PointF(left + side * templateX / 112f, top + side * templateY / 112f));
    }

    @Override
    public void close() {
    }
}
