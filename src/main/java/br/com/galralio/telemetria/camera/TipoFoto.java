package br.com.galralio.telemetria.camera;

/**
 * The name() of each constant becomes the photo file name prefix in CameraHandler.
 */
public enum TipoFoto {
    FRONTAL,
    TRASEIRA
}
