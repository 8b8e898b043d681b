/*
 * Stand-in das opções da detecção facial do ML Kit (não servida para este build); ver FaceDetection.
 */
package com.google.mlkit.vision.face;

public class FaceDetectorOptions {

    public static final int PERFORMANCE_MODE_FAST = 1;
    public static final int CONTOUR_MODE_NONE = 1;
    public static final int CLASSIFICATION_MODE_ALL = 2;

    public static class Builder {

        public Builder setPerformanceMode(int modo) {
            return this;
        }

        public Builder setContourMode(int modo) {
            return this;
        }

        public Builder setClassificationMode(int modo) {
            return this;
        }

        public FaceDetectorOptions build() {
            return new FaceDetectorOptions();
        }
    }
}
