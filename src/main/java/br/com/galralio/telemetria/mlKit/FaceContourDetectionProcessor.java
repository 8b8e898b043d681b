package br.com.galralio.telemetria.mlKit;

import android.graphics.Color;
import android.graphics.Rect;
import android.util.Log;

import androidx.annotation.NonNull;

import br.com.galralio.telemetria.camerax.BaseImageAnalyzer;
import br.com.galralio.telemetria.camerax.CameraManager;
import br.com.galralio.telemetria.camerax.GraphicOverlay;
import br.com.galralio.telemetria.modelo.UserState;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;

import java.util.List;

/**
 * Classe que detecta a face e seus contornos, utilizando a ML kit API da Face Detector API
 */
public class FaceContourDetectionProcessor extends BaseImageAnalyzer<List<Face>> {

    private static final String TAG = "FaceDetectorProcessor";

    private CameraManager cameraManager;
    private GraphicOverlay view;
    private FaceDetectorOptions realTimeOpts;
    /**
     * One detector for every frame, closed by stop.
     */
    private FaceDetector detector;
    /**
     * Static, so it is shared by all instances. FaceContourGraphic reads it to draw the box green
     * after capture.
     */
    private static boolean didBlink;

    /**
     * Liveness steps run in order: INITIAL, LEFT_EYE_BLINKED, RIGHT_EYE_BLINKED, HEAD_SHAKED,
     * DONE. At most one step happens per frame. Nothing here moves back from DONE, so the photo is
     * taken once per instance.
     */
    private UserState currentState = UserState.INITIAL;

    @Override
    public GraphicOverlay getGraphicOverlay() {
        return view;
    }

    public FaceContourDetectionProcessor(GraphicOverlay view, CameraManager cameraManager) {
        this.view = view;
        realTimeOpts =
                new FaceDetectorOptions.Builder()
                        .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
                        .setContourMode(FaceDetectorOptions.CONTOUR_MODE_NONE)
                        .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
                        .build();
        detector = FaceDetection.getClient(realTimeOpts);
        this.cameraManager = cameraManager;
    }

    @Override
    public Task<List<Face>> detectInImage(InputImage image) {
        return detector.process(image);
    }

    @Override
    public void stop() {
        detector.close();
    }

    @Override
    public void onSuccess(@NonNull List<Face> faces, @NonNull GraphicOverlay graphicOverlay, @NonNull Rect rect) {
        // Cleared before the empty check so the previous box disappears when no face is found.
        graphicOverlay.clear();
        if (faces.isEmpty()) return;

        // Only the first detected face drives the steps.
        Face face = faces.get(0);
        // Probabilities are null when the detector could not classify, and a null never advances a
        // step. Below 0.4 counts as closed.
        Float leftEyeOpenProb = face.getLeftEyeOpenProbability();
        Float rightEyeOpenProb = face.getRightEyeOpenProbability();
        float headEulerAngleY = face.getHeadEulerAngleY();

        switch (currentState) {
            case INITIAL:
                // Instrução: Pedir ao usuário para piscar o olho direito
                cameraManager.showInstruction("Piscar o olho direito");

                // Se o usuário piscou, detectar a piscada e mudar para o próximo estado (LEFT BLINK)
                if (leftEyeOpenProb != null && leftEyeOpenProb < 0.4) {
                    currentState = UserState.LEFT_EYE_BLINKED;
                    cameraManager.updateContourColor(Color.WHITE);
                    cameraManager.showInstruction("Piscar o olho esquerdo");
                    didBlink = false;
                }
                break;

            case LEFT_EYE_BLINKED:
                // Se o usuário piscou, detectar a piscada e mudar para o próximo estado (RIGHT BLINK)
                if (rightEyeOpenProb != null && rightEyeOpenProb < 0.4) {
                    currentState = UserState.RIGHT_EYE_BLINKED;
                    cameraManager.updateContourColor(Color.YELLOW);
                    cameraManager.showInstruction("Mexa a cabeça");
                    didBlink = false;
                }
                break;

            case RIGHT_EYE_BLINKED:
                // Se o usuário fez o movimento, detectar o movimento e mudar para o próximo estado (HEAD SHAKED)
                if (Math.abs(headEulerAngleY) > 15) { // Ajuste o valor de acordo com o comportamento do movimento
                    currentState = UserState.HEAD_SHAKED;
                    cameraManager.showInstruction("Centralize seu Rosto");
                }
                break;

            case HEAD_SHAKED:
                // Capture fires when yaw returns within ±15 degrees, i.e. the face is centred
                // again after the shake.
                if (headEulerAngleY >= -15 && headEulerAngleY <= 15) {
                    currentState = UserState.DONE;
                    cameraManager.showInstruction("Capturando a imagem....");
                    cameraManager.updateContourColor(Color.GREEN);

                    // Salvar a face quando o usuário assume posição centralizada
                    cameraManager.tiraFoto(false);
                    // Set before the graphic below is built, so this frame's box already turns
                    // green.
                    didBlink = true;
                }
                break;

            case DONE:
                break;
        }

        // Desenhar a overlay com base no novo estado
        FaceContourGraphic faceGraphic = new FaceContourGraphic(graphicOverlay, face, rect);
        // A new graphic is built per frame and picks up the current didBlink colour.
        graphicOverlay.add(faceGraphic);
        graphicOverlay.postInvalidate();
    }

    @Override
    public void onFailure(@NonNull Exception e) {
        Log.w(TAG, "Face Detector failed.", e);
    }

    public static boolean didBlink() { return didBlink; }

}
