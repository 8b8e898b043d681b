package br.com.galralio.telemetria.interfaces;

/**
 * Listener interface para eventos de captura de imagem
 */
public interface ImageCaptureListener {
    /**
     * Called after the captured image is saved.
     */
    void onImageCaptured();
    /**
     * Called on failure; no cause is passed.
     */
    void onError();
}
