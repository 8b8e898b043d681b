package br.com.galralio.telemetria.camerax;

/**
 * Listener interface para eventos de captura de imagem
 *
 */
public interface ImageCaptureListener {

    /**
     * Called when image has been successfully saved
     */
    void onImageCaptured();

    /**
     * Called when an error occurs while saving image
     */
    void onError();
}
