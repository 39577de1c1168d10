// A plain stand-in for ML Kit's face detection (com.google.mlkit.vision.face), which no registry
// serves in any version. It holds only what FaceRecognitionActivity and FaceEnrollmentActivity call, and it finds no faces:
// every process() call returns an already completed Task with an empty list.
package com.google.mlkit.vision.face;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.Collections;
import java.util.List;

/** Detects no faces: process() completes at once with an empty list. */
public final class FaceDetector {
    FaceDetector() {
    }

    public Task<List<Face>> process(InputImage image) {
        return Tasks.forResult(Collections.<Face>emptyList());
    }

    public void close() {
    }
}
