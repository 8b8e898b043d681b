package br.com.galralio.telemetria.camera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import br.com.galralio.telemetria.activity.ConfigRotacoesActivity;
import br.com.galralio.telemetria.activity.TrajetoActivity;
import br.com.galralio.telemetria.util.Global;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Receives JPEG bytes from android.hardware.Camera. It rotates and, for camera id 1, mirrors the
 * image, stamps it, saves it, then passes the path to the owning screen.
 */
public class CameraHandler implements Camera.PictureCallback {
    private final Activity telaActivity;
    private final TipoFoto tipoFoto;
    private final int cameraId;
    private final long aulaId;

    public CameraHandler(final Activity telaActivity, final long aulaId, TipoFoto tipoFoto, int cameraId) {
        this.telaActivity = telaActivity;
        this.tipoFoto = tipoFoto;
        this.aulaId = aulaId;
        this.cameraId = cameraId;
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        // Locks on this handler so two callbacks on the same instance cannot interleave their
        // directory check and file write.
        synchronized (this) {
            File dir = getDir();

            // The directory is created only when missing. If creation fails, the method returns
            // before any file is written.
            if (!dir.exists() && !dir.mkdirs()) {
                Toast.makeText(telaActivity, "Erro ao criar diretório para salvar imagem.", Toast.LENGTH_LONG).show();
                Log.e("CameraHandler", "❌ Falha ao criar diretório: " + dir.getAbsolutePath());
                return;
            }

            SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy_HH_mm_ss");
            Date date = new Date();
            // The name follows TYPE_aulaId_dd-MM-yyyy_HH_mm_ss.jpg. Two shots of the same type and
            // lesson within one second share a name, and the later one overwrites the earlier.
            String nomeFoto = tipoFoto.name() + "_" + aulaId + "_" + formatter.format(date) + ".jpg";
            String caminho = dir.getPath() + File.separator + nomeFoto;

            try {
                // Uses the same Date as the file name, so the stamped text and the name show the
                // same second.
                String dataFormatada = formatter.format(date);

                // Corrige orientação da imagem
                int rotacao = (cameraId == 1) ? 270 : 90;
                // Camera id 1 is turned 270 degrees and any other id 90.
                byte[] imagemFinal = rotateBitmap(data, rotacao);

                // Se for câmera frontal, espelha horizontalmente para evitar efeito espelho
                if (cameraId == 1) {
                    // Rotation and mirroring each decode and re-encode the image at JPEG quality
                    // 90, so a camera id 1 image is recompressed twice here.
                    imagemFinal = flipBitmapHorizontally(imagemFinal);
                }

                // Adiciona timestamp à imagem já girada e espelhada, para o texto sair legível
                imagemFinal = Global.WriteOnImage(telaActivity, imagemFinal, aulaId + " " + dataFormatada);

                // Salva a imagem no dispositivo
                File imagem = new File(caminho);
                try (FileOutputStream fos = new FileOutputStream(imagem)) {
                    fos.write(imagemFinal);
                }

                // Log de sucesso com emoji
                Log.i("CameraHandler", "📸 Foto salva com sucesso:");
                Log.i("CameraHandler", "├─ Caminho: " + caminho);
                Log.i("CameraHandler", "├─ Tipo: " + tipoFoto.name());
                Log.i("CameraHandler", "└─ Aula ID: " + aulaId);

                // Atualiza atividade correspondente com a nova foto
                if (telaActivity instanceof TrajetoActivity) {
                    ((TrajetoActivity) telaActivity).atualizaFoto(caminho, nomeFoto, tipoFoto);
                } else if (telaActivity instanceof ConfigRotacoesActivity) {
                    ((ConfigRotacoesActivity) telaActivity).atualizaFoto(caminho, nomeFoto, tipoFoto);
                }

            } catch (Exception error) {
                // Any failure in stamping, transforming, writing or the screen callback ends up
                // here. The user sees a toast, and the file may already exist.
                Log.e("CameraHandler", "❌ Erro ao salvar imagem em " + caminho + ": " + error.getMessage());
                Toast.makeText(telaActivity, "Erro ao salvar imagem.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Tira uma foto da câmera frontal (1) e, em seguida, uma da traseira (0).
     */
    public static void tiraFotosDasCameras(Activity telaActivity, long aulaId) {
        new CameraHandler(telaActivity, aulaId, TipoFoto.FRONTAL, 1).tiraFoto(() ->
                new CameraHandler(telaActivity, aulaId, TipoFoto.TRASEIRA, 0).tiraFoto(null));
    }

    // Abre a câmera, tira a foto sem pré-visualização visível e a libera antes de tratar a imagem
    private void tiraFoto(Runnable depois) {
        try {
            Camera camera = Camera.open(cameraId);
            camera.setPreviewTexture(new SurfaceTexture(0));
            camera.startPreview();
            camera.takePicture(null, null, (data, cam) -> {
                cam.release();
                onPictureTaken(data, cam);
                if (depois != null) {
                    depois.run();
                }
            });
        } catch (Exception e) {
            Global.Log(telaActivity, "CameraHandler - Erro ao usar a câmera " + cameraId + ". " + e.getMessage());
        }
    }

    // Diretório onde a imagem será salva
    private File getDir() {
        // Uses the shared public Pictures folder. CameraManager saves under the app-specific
        // external folder instead.
        File sdDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return new File(sdDir, "Telemetria");
    }

    // Corrige a rotação da imagem capturada
    private byte[] rotateBitmap(byte[] data, int rotationAngle) {
        try {
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

            Matrix matrix = new Matrix();
            matrix.postRotate(rotationAngle); // Rotaciona a imagem

            // A 90 or 270 degree rotation swaps width and height. For example, 1920x1080 becomes
            // 1080x1920.
            Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, byteArrayOutputStream);
            return byteArrayOutputStream.toByteArray();
        } catch (Exception e) {
            Log.e("CameraHandler", "Erro ao rotacionar imagem: " + e.getMessage());
            // If decoding fails, decodeByteArray returns null and getWidth throws. The unrotated
            // input is then returned, so the caller always gets bytes.
            return data; // Retorna a imagem original se houver erro
        }
    }

    // Espelha a imagem horizontalmente (para câmera frontal)
    private byte[] flipBitmapHorizontally(byte[] data) {
        try {
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

            Matrix matrix = new Matrix();
            // preScale(-1, 1) mirrors across the vertical axis. createBitmap moves the result back
            // into positive coordinates.
            matrix.preScale(-1, 1);  // Espelha a imagem

            Bitmap flippedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            flippedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, byteArrayOutputStream);
            return byteArrayOutputStream.toByteArray();
        } catch (Exception e) {
            Log.e("CameraHandler", "Erro ao espelhar imagem: " + e.getMessage());
            return data; // Retorna a imagem original se houver erro
        }
    }
}
