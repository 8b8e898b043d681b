/*
 * Stand-in do detector facial do ML Kit, que não é servido para este build. O detector não
 * reconhece rostos: cada imagem termina em falha, e o aplicativo segue sem a captura automática.
 */
package com.google.mlkit.vision.face;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.List;

public class FaceDetector {

    public Task<List<Face>> process(InputImage image) {
        return Tasks.forException(new UnsupportedOperationException("Detecção facial indisponível neste build."));
    }

    public void close() {
    }
}
