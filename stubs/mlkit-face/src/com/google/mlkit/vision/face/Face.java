// A plain stand-in for ML Kit's face detection (com.google.mlkit.vision.face), which no registry
// serves in any version. It holds only what FaceRecognitionActivity calls, and it finds no faces:
// every process() call returns an already completed Task with an empty list.
package com.google.mlkit.vision.face;

import android.graphics.Rect;

/** A detected face; only its bounding box in the image. */
public final class Face {
    private final Rect boundingBox;

    Face(Rect boundingBox) {
        this.boundingBox = boundingBox;
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }
}
