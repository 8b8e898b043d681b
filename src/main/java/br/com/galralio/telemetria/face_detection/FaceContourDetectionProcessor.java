/*
 * Runs a blink-and-turn check on camera frames. An ML Kit detector with classification enabled
 * reports eye-open probabilities and head yaw, and onSuccess uses the first face of each frame to
 * advance a one-way state machine. Each step tells CameraManager to show an instruction or recolor
 * the contour, and the last step asks it to take a photo. Every result clears the overlay and
 * redraws the current face. A static flag exposes completion to other code.
 */
package br.com.galralio.telemetria.face_detection;

import android.graphics.Color;
import android.graphics.Rect;
import android.util.Log;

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

public class FaceContourDetectionProcessor extends BaseImageAnalyzer<List<Face>> {

    private static final String TAG = "FaceDetectorProcessor";
    /**
     * Static, so it is shared by all instances. The eye-blink steps reset it to false, and it
     * becomes true only when the state reaches DONE.
     */
    private static boolean didBlink = false;
    /**
     * Moves forward by at most one step per frame. DONE has no case, so frames after it only
     * redraw.
     */
    private UserState currentState = UserState.INITIAL;
    private GraphicOverlay view;
    private GraphicOverlay graphicOverlay;
    private FaceDetectorOptions realTimeOpts;
    /**
     * One detector for every frame, closed by stop.
     */
    private FaceDetector detector;
    private CameraManager cameraManager;

    public FaceContourDetectionProcessor(GraphicOverlay view, CameraManager cameraManager) {
        graphicOverlay = view;
        this.view = view;
        // Classification mode is what fills in the eye-open probabilities; without it they stay
        // null and the state never leaves INITIAL.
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
    public GraphicOverlay getGraphicOverlay(){
        return this.view;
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
    public void onSuccess(List<Face> results, GraphicOverlay graphicOverlay, Rect rect) {
        // Clearing before the empty check makes a frame with no face erase the previous drawing.
        graphicOverlay.clear();
        if (results.isEmpty()) {
            return;
        }
        // Only the first detected face drives the state; any others are ignored.
        Face face = results.get(0);
        // These are boxed because the detector can leave them null, hence the null checks below.
        Float left_eye = face.getLeftEyeOpenProbability();
        Float right_eye = face.getRightEyeOpenProbability();
        float headEulerAnglesY = face.getHeadEulerAngleY();
        float angulo_minimo_nao_virado =-15;
        float angulo_maximo_nao_virado=15;
        // Estrutura de estados usando switch-case
        switch (currentState) {
            case INITIAL:
                cameraManager.showInstruction("Piscar o olho direito");

                // Below 0.40 counts as closed: 0.35 advances, but exactly 0.40 does not.
                if (left_eye != null && left_eye < 0.40) {
                    currentState = UserState.LEFT_EYE_BLINKED;
                    cameraManager.updateContourColor(Color.WHITE); // Contorno branco
                    cameraManager.showInstruction("Piscar o olho esquerdo");
                    didBlink = false;
                }
                break;
            case LEFT_EYE_BLINKED:
                if (right_eye != null && right_eye < 0.40) {
                    currentState = UserState.RIGHT_EYE_BLINKED;
                    cameraManager.updateContourColor(Color.YELLOW); // Contorno amarelo
                    cameraManager.showInstruction("Mexa a cabeça");
                    didBlink = false;
                }
                break;
            case RIGHT_EYE_BLINKED:
                // A turn either way counts: a yaw of -20 gives 20 > 15 and advances, while exactly
                // 15 does not.
                if (Math.abs(headEulerAnglesY) > 15) {
                    currentState = UserState.HEAD_SHAKED;
                    cameraManager.showInstruction("Centralize seu Rosto");

                }
                break;
            case HEAD_SHAKED:
                // Verifica se o ângulo da cabeça está dentro do intervalo desejado
                if (headEulerAnglesY >= angulo_minimo_nao_virado && headEulerAnglesY <= angulo_maximo_nao_virado) {
                    currentState = UserState.DONE;
                    cameraManager.showInstruction("Capturando a imagem....");
                    cameraManager.updateContourColor(Color.GREEN); // Contorno verde
                    // Called once, because the state then moves to DONE, which no case handles.
                    cameraManager.tiraFoto();
                    didBlink = true;
                }
                break;

        }

        // Drawn for every frame that has a face, whatever the state.
        FaceContourGraphic faceGraphic = new FaceContourGraphic(graphicOverlay, face, rect);
        graphicOverlay.add(faceGraphic);
        graphicOverlay.postInvalidate();
    }

    @Override
    public void onFailure(Exception e) {
        // Failures are only logged; the state is left unchanged.
        Log.w(TAG, "Face Detector failed.", e);
    }

    public static boolean didBlink(){return didBlink;}
}
