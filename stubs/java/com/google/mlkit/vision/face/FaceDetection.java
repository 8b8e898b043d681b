/*
 * Stand-in da detecção facial do ML Kit, que não é servida para este build; o detector fica em
 * FaceDetector.
 */
package com.google.mlkit.vision.face;

public class FaceDetection {

    public static FaceDetector getClient(FaceDetectorOptions options) {
        return new FaceDetector();
    }
}
