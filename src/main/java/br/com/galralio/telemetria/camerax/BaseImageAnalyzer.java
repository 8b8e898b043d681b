package br.com.galralio.telemetria.camerax;

import android.annotation.SuppressLint;
import android.graphics.Rect;

import androidx.annotation.NonNull;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

/**
 * Bridges CameraX frames to a detector that returns a Task. Subclasses supply the detection and
 * handle its outcome.
 */
public abstract class BaseImageAnalyzer<T> implements ImageAnalysis.Analyzer {

    @SuppressLint("UnsafeOptInUsageError")
    @Override
    public void analyze(final ImageProxy imageProxy) {
        // The frame rotation is passed along so the detector sees the image upright.
        InputImage image = InputImage.fromMediaImage(imageProxy.getImage(),
                imageProxy.getImageInfo().getRotationDegrees());

        // The ImageProxy is closed only inside the success or failure listener. CameraX delivers
        // no new frame until it is closed, so both paths must close it.
        detectInImage(image)
                .addOnSuccessListener(new OnSuccessListener<T>() {
                    @Override
                    public void onSuccess(T results) {
                        // The crop rect is forwarded so subclasses can map detection coordinates
                        // onto the overlay.
                        BaseImageAnalyzer.this.onSuccess(results,
                                BaseImageAnalyzer.this.getGraphicOverlay(),
                                imageProxy.getCropRect());
                        imageProxy.close();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        BaseImageAnalyzer.this.onFailure(e);
                        imageProxy.close();
                    }
                });
    }

    protected abstract Task<T> detectInImage(InputImage image);

    /**
     * Listeners added without an executor run on the main thread, so this may touch views.
     */
    protected abstract void onSuccess(
            @NonNull T results,
            @NonNull GraphicOverlay graphicOverlay,
            @NonNull Rect rect);

    protected abstract void onFailure(@NonNull Exception e);

    // Método para obter o GraphicOverlay
    public abstract GraphicOverlay getGraphicOverlay();
    public abstract void stop();

}
