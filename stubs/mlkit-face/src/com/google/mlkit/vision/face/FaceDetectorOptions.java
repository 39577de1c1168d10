// A plain stand-in for ML Kit's face detection (com.google.mlkit.vision.face), which no registry
// serves in any version. It holds only what FaceRecognitionActivity and
// FaceEnrollmentActivity call, and it finds no faces:
// every process() call returns an already completed Task with an empty list.
package com.google.mlkit.vision.face;

/** Detector settings; only the performance mode is kept. */
public final class FaceDetectorOptions {
    public static final int PERFORMANCE_MODE_FAST = 1;
    public static final int PERFORMANCE_MODE_ACCURATE = 2;

    private final int performanceMode;

    private FaceDetectorOptions(int performanceMode) {
        this.performanceMode = performanceMode;
    }

    public static final class Builder {
        private int performanceMode = PERFORMANCE_MODE_FAST;

        public Builder() {
        }

        public Builder setPerformanceMode(int performanceMode) {
            this.performanceMode = performanceMode;
            return this;
        }

        public FaceDetectorOptions build() {
            return new FaceDetectorOptions(performanceMode);
        }
    }
}
