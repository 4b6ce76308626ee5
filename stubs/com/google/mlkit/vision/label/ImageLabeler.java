// Stand-in for ML Kit's ImageLabeler (image labeling is not served, and nothing served labels images): it finds no
// labels, so every image comes back with an empty label list.
package com.google.mlkit.vision.label;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.Collections;
import java.util.List;

public class ImageLabeler implements java.io.Closeable {
    ImageLabeler() {
    }

    public Task<List<ImageLabel>> process(InputImage image) {
        return Tasks.forResult(Collections.<ImageLabel>emptyList());
    }

    @Override
    public void close() {
    }
}
