// A plain stand-in for ML Kit's face detection (com.google.mlkit.vision.face), which no registry
// serves in any version. It holds only what FaceRecognitionActivity calls, and it finds no faces:
// every process() call returns an already completed Task with an empty list.
package com.google.mlkit.vision.face;

/** Entry point that hands out a face detector for the given options. */
public final class FaceDetection {
    private FaceDetection() {
    }

    public static FaceDetector getClient(FaceDetectorOptions options) {
        return new FaceDetector();
    }
}
