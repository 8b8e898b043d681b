package br.com.galralio.telemetria.camerax;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.lifecycle.LifecycleOwner;

import br.com.galralio.telemetria.dialog.CameraDialogFragment;
import br.com.galralio.telemetria.mlKit.FaceContourDetectionProcessor;
import br.com.galralio.telemetria.mlKit.OcrAnalyzer;
import br.com.galralio.telemetria.modelo.Aula;
import br.com.galralio.telemetria.modelo.Captura;
import br.com.galralio.telemetria.modelo.Foto;
import br.com.galralio.telemetria.util.Global;

import com.google.common.util.concurrent.ListenableFuture;

import id.zelory.compressor.Compressor;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs CameraX preview, analysis and capture for one photo. Plate photos use OCR on the back
 * camera and other types use face contour detection. The saved photo is reported through both
 * listeners.
 */
public class CameraManager {

    private static final String TAG = "CameraXBasic";

    private Context context;
    private PreviewView finderView;
    private Preview preview = null;
    private Camera camera = null;
    /**
     * Non-plate photos start on the front camera.
     */
    private int cameraSelectorOption = CameraSelector.LENS_FACING_FRONT;
    private ProcessCameraProvider cameraProvider = null;
    private ImageAnalysis imageAnalyzer = null;
    private ImageCapture imageCapture = null;
    private ExecutorService cameraExecutor;
    /**
     * Stays empty until OCR or a debug build fills it, and is reset on every startCamera.
     */
    private String placa = "";

    private LifecycleOwner lifecycleOwner;
    private GraphicOverlay graphicOverlay;
    private TextView txtInstruction;
    private ImageCaptureListener imageCaptureListener;
    private CameraDialogFragment.DialogCameraListener dialogCameraListener;
    private Aula aula;
    private String tipo;

    public CameraManager(Context context, ImageCaptureListener imageCaptureListener,
                         PreviewView finderView, LifecycleOwner lifecycleOwner, GraphicOverlay
                                 graphicOverlay, TextView txtInstruction, Aula aula,
                         String tipo, CameraDialogFragment.DialogCameraListener dialogCameraListener) {
        this.context = context;
        this.finderView = finderView;
        this.lifecycleOwner = lifecycleOwner;
        this.graphicOverlay = graphicOverlay;
        this.txtInstruction = txtInstruction;
        this.imageCaptureListener = imageCaptureListener;
        this.aula = aula;
        this.tipo = tipo;
        this.dialogCameraListener = dialogCameraListener;
        // A single thread runs analysis and the capture-saved callback one at a time, off the main
        // thread.
        createNewExecutor();
    }

    private void createNewExecutor() {
        cameraExecutor = Executors.newSingleThreadExecutor();
    }

    public void startCamera() {
        // Cleared so a retry never reuses the previous attempt's plate.
        placa = "";
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture =
                ProcessCameraProvider.getInstance(context);

        // The listener runs on the main executor, where binding and view access happen.
        cameraProviderFuture.addListener(() -> {
            try {
                cameraProvider = cameraProviderFuture.get();
            } catch (ExecutionException | InterruptedException e) {
                // Failure to get the provider is rethrown unchecked on the main thread, which ends
                // the app.
                throw new RuntimeException(e);
            }

            // Fresh use cases are built on each start. The old ones are released by unbindAll in
            // setCameraConfig.
            preview = new Preview.Builder().build();

            // KEEP_ONLY_LATEST drops frames that arrive while the analyzer is still busy.
            imageAnalyzer = new ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build();

            imageAnalyzer.setAnalyzer(cameraExecutor, selectAnalyzer());

            imageCapture = new ImageCapture.Builder()
                    .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                    .build();

            CameraSelector cameraSelector;
            // Plate photos always use the back camera, and the option is forced to match so a
            // later toggle switches to the front.
            if (Objects.equals(tipo, Foto.PLACA.name())) {
                cameraSelector = new CameraSelector.Builder()
                        .requireLensFacing(CameraSelector.LENS_FACING_BACK)
                        .build();
                cameraSelectorOption = CameraSelector.LENS_FACING_BACK;
            } else {
                cameraSelector = new CameraSelector.Builder()
                        .requireLensFacing(cameraSelectorOption)
                        .build();
            }

            setCameraConfig(cameraProvider, cameraSelector);

            // In debug builds OCR is skipped: the registered plate is used as detected and the
            // photo is taken at once.
            if (Foto.PLACA.name().equals(tipo) && Global.isDebugBuild()){
                placa = aula.getPlaca();
                // Como depois do OCR, a análise sai para não tirar uma segunda foto.
                cameraProvider.unbind(imageAnalyzer);
                tiraFoto(false);
            }

        }, ContextCompat.getMainExecutor(context));
    }

    private ImageAnalysis.Analyzer selectAnalyzer() {
        if (Objects.equals(tipo, Foto.PLACA.name())) {
            return new OcrAnalyzer(this::processPlateTextResult);
        } else {
            return new FaceContourDetectionProcessor(graphicOverlay, this);
        }
    }

    private void processPlateTextResult(String plate) {
        if (plate != null && !plate.isEmpty()) {
            Log.d(TAG, "Texto da placa detectado: " + plate);
            // Dashes and spaces are removed before comparing, e.g. "ABC-1D23" becomes "ABC1D23".
            this.placa = plate.replace("-", "").replace(" ", "");
            if (cameraProvider != null) {
                // Unbinding analysis stops further frames from starting more captures; capture
                // stays bound.
                cameraProvider.unbind(imageAnalyzer);
            }
            tiraFoto(false);
        } else {
            if (cameraProvider != null) {
                cameraProvider.unbind(imageAnalyzer);
            }
            // An empty OCR result still takes the photo, then asks for manual entry.
            tiraFoto(true);
        }
    }

    private void setCameraConfig(ProcessCameraProvider provider, CameraSelector cameraSelector) {
        try {
            // Clears all earlier use cases so the new set replaces them. A binding failure is only
            // logged and leaves camera unset.
            provider.unbindAll();
            camera = provider.bindToLifecycle(lifecycleOwner, cameraSelector, preview, imageAnalyzer, imageCapture);
            preview.setSurfaceProvider(finderView.getSurfaceProvider());
        } catch (Exception exc) {
            Log.e(TAG, "Use case binding failed", exc);
        }
    }

    public void changeCameraSelector() {
        // The provider must already be resolved by a completed startCamera call.
        cameraProvider.unbindAll();
        cameraSelectorOption = cameraSelectorOption == CameraSelector.LENS_FACING_BACK ?
                CameraSelector.LENS_FACING_FRONT :
                CameraSelector.LENS_FACING_BACK;

        // The overlay is toggled together with the lens so both stay in step.
        graphicOverlay.toggleSelector();
        startCamera();
    }

    public void showInstruction(String instruction) {
        this.txtInstruction.setText(instruction);
        this.txtInstruction.setTextSize(34);
        this.txtInstruction.setTextColor(Color.YELLOW);
        this.txtInstruction.setTypeface(null, Typeface.BOLD);
        this.txtInstruction.setShadowLayer(4, 2, 2, Color.BLACK);
        this.txtInstruction.setVisibility(View.VISIBLE);
    }

    public void updateContourColor(int color) {
        if (graphicOverlay != null) {
            graphicOverlay.updateFaceContourColor(color);
        }
    }

    /**
     * When isShowPlateDialog is true, manual plate entry follows the save. This needs a bound
     * imageCapture and non-null aula and tipo, otherwise only a toast is shown.
     */
    public void tiraFoto(Boolean isShowPlateDialog) {
        if (imageCapture == null) {
            Toast.makeText(context, "ImageCapture não está inicializado.", Toast.LENGTH_LONG).show();
            return;
        }

        File dir = getDir();
        if (!dir.exists() && !dir.mkdirs()) {
            Toast.makeText(context, "Can't create directory to save image.", Toast.LENGTH_LONG).show();
            return;
        }

        SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy_HH_mm_ss");
        Date date = new Date();
        Captura captura = new Captura();

        if (aula != null && tipo != null) {
            // The name follows tipo_idRemoto_dd-MM-yyyy_HH_mm_ss.jpg. The capture itself is
            // written to this path.
            String strNomeDoArquivo = tipo + "_" + aula.getIdRemoto() + "_" + formatter.format(date) + ".jpg";
            captura.setNomeDoArquivo(strNomeDoArquivo);
            String srcFoto = dir.getPath() + File.separator + strNomeDoArquivo;
            File photo = new File(srcFoto);
            Uri photoURI = FileProvider.getUriForFile(context,
                    "br.com.galralio.telemetria.fileprovider", photo);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(
                    MediaStore.EXTRA_OUTPUT, photoURI);

            ImageCapture.OutputFileOptions outputFileOptions = new ImageCapture.OutputFileOptions.Builder(photo).build();

            // The callback runs on cameraExecutor, not the main thread, so every dialog below is
            // posted to the main looper.
            imageCapture.takePicture(outputFileOptions, cameraExecutor, new ImageCapture.OnImageSavedCallback() {
                @Override
                public void onImageSaved(ImageCapture.OutputFileResults outputFileResults) {
                    // Compressed only now that the capture has written the file.
                    String caminhoFoto = srcFoto;
                    try {
                        caminhoFoto = new Compressor(context)
                                .compressToFile(photo).getAbsolutePath();
                    } catch (IOException e) {
                        Log.e("CompressaoImageAluno", "A compressão falhou!");
                    }
                    // On IOException the uncompressed path is kept.
                    captura.setImagemPath(caminhoFoto);
                    // An effectively final copy is needed for use inside the dialogs.
                    String finalSrcFoto = caminhoFoto;
                    if (imageCaptureListener != null) {
                        if (tipo.equals(Foto.PLACA.name())) {
                            if (isShowPlateDialog) {
                                // Pede a digitação manual da placa
                                new android.os.Handler(Looper.getMainLooper()).post(() -> {
                                    showManualPlateEntryDialog(captura, finalSrcFoto, tipo);
                                });
                            } else {
                                // Verifica se a placa foi detectada corretamente
                                if (!Objects.equals(aula.getPlaca(), "") &&
                                        Objects.equals(aula.getPlaca(), placa)) {
                                    new android.os.Handler(Looper.getMainLooper()).post(() -> {
                                        new AlertDialog.Builder(context)
                                                .setTitle("Confirmação da Placa")
                                                .setMessage("Placa detectada: " + placa)
                                                .setPositiveButton("Confirmar", (dialog, which) -> {
                                                    // false marks the plate as read by OCR; the manual
                                                    // path sets true.
                                                    aula.setPlacaIsDigit(false);
                                                    dialogCameraListener.onSuccess(captura,
                                                            finalSrcFoto, tipo, placa);
                                                    imageCaptureListener.onImageCaptured();
                                                })
                                                .setNegativeButton("Cancelar", (dialog, which) -> {
                                                    dialog.dismiss();
                                                    // Restarting resets placa and rebinds analysis for a
                                                    // new OCR attempt.
                                                    startCamera();  // Reiniciar a câmera para tentar novamente
                                                })
                                                .show();
                                    });
                                } else {
                                    new android.os.Handler(Looper.getMainLooper()).post(() -> {
                                        new AlertDialog.Builder(context)
                                                .setTitle("Placa Detectada")
                                                .setMessage("Placa detectada: "
                                                        + CameraManager.this.placa
                                                        + "\nPlaca registrada na aula: "
                                                        + aula.getPlaca()
                                                        + "\n\nA placa detectada não corresponde à placa registrada para a aula.\nTente novamente ou digite manualmente.")
                                                .setPositiveButton("Tentar Novamente", (dialog, which) -> {
                                                    dialog.dismiss();
                                                    startCamera();  // Reiniciar a câmera para tentar novamente
                                                })
                                                .setNeutralButton("Digitar Placa", (dialog, which) -> {
                                                    dialog.dismiss();
                                                    showManualPlateEntryDialog(captura, finalSrcFoto, tipo);
                                                })
                                                .show();
                                    });
                                }
                            }
                        } else {
                            // Non-plate photos are reported at once with no dialog, passing
                            // whatever placa holds, normally empty.
                            dialogCameraListener.onSuccess(captura, finalSrcFoto, tipo,
                                    CameraManager.this.placa);
                            imageCaptureListener.onImageCaptured();
                        }
                    }
                }

                @Override
                public void onError(ImageCaptureException exception) {
                    if (imageCaptureListener != null) {
                        // On failure only imageCaptureListener hears of it; dialogCameraListener
                        // is not called.
                        imageCaptureListener.onError();
                    }
                }
            });

            // Every tipo other than ALUNO, PLACA included, is logged as the instructor photo.
            if (Objects.equals(tipo, Foto.ALUNO.name())) {
                Global.Log(context, "ConfiguradorAulaActivity - Tirando foto do aluno!");
            } else {
                Global.Log(context, "ConfiguradorAulaActivity - Tirando foto do instrutor!");
            }
        } else {
            Toast.makeText(context, "Aula e tipo foto vazios.", Toast.LENGTH_LONG).show();
        }
    }

    private void showManualPlateEntryDialog(Captura captura, String srcFoto, String tipoFoto) {
        final EditText input = new EditText(context);
        input.setHint("Digite a placa...");

        if (Global.isDebugBuild()) {
            // Debug builds prefill the registered plate.
            input.setText(this.aula.getPlaca());
        }

        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                String plate = s.toString().toUpperCase();
                // Uppercases as the user types. setText fires this watcher again, but that pass
                // finds the text already uppercase and stops.
                if (!s.toString().equals(plate)) {
                    input.setText(plate);
                    // Moves the caret back to the end after the text is replaced.
                    input.setSelection(plate.length());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        new AlertDialog.Builder(context)
                .setTitle("Placa Manual")
                .setView(input)
                .setPositiveButton("OK", (dialog, which) -> {
                    String placaDigitada = input.getText().toString().trim();
                    dialog.dismiss();
                    if (!placaDigitada.isEmpty()) {
                        // Verifica se a placa digitada corresponde à placa da aula
                        if (placaDigitada.equalsIgnoreCase(this.aula.getPlaca())) {
                            confirmManualPlateDialog(captura, srcFoto, tipoFoto, placaDigitada);
                        } else {
                            // Se a placa não corresponder, informa o erro e reinicia a câmera
                            new AlertDialog.Builder(context)
                                    .setTitle("Placa Incorreta")
                                    .setMessage("A placa digitada não corresponde à placa registrada na aula." +
                                            "\n\nPlaca registrada: " + this.aula.getPlaca() +
                                            "\nPlaca informada: " + placaDigitada)
                                    .setPositiveButton("Ok", (dialog2, which2) -> {
                                        dialog2.dismiss();
                                        startCamera();
                                    })
                                    .show();
                        }
                    } else {
                        // Empty input is treated like cancel and restarts the camera.
                        startCamera();
                    }
                })
                .setNegativeButton("Cancelar", (dialog, which) -> {
                    dialog.dismiss();
                    startCamera();
                })
                .show();
    }

    /**
     * The placa parameter shadows the field; the typed value is what gets reported.
     */
    private void confirmManualPlateDialog(Captura captura, String srcFoto, String tipoFoto, String placa) {
        new AlertDialog.Builder(context)
                .setTitle("Confirmar Placa")
                .setMessage("Placa digitada: " + placa + "\n\nDeseja confirmar?")
                .setPositiveButton("Sim", (dialog, which) -> {
                    // true marks the plate as typed by hand.
                    aula.setPlacaIsDigit(true);
                    dialog.dismiss();
                    dialogCameraListener.onSuccess(captura, srcFoto, tipoFoto, placa);
                    imageCaptureListener.onImageCaptured();
                })
                .setNegativeButton("Não", (dialog, which) -> {
                    dialog.dismiss();
                    startCamera(); // Reinicia a câmera para nova tentativa
                })
                .show();
    }

    private File getDir() {
        // App-specific external Pictures folder, unlike the public folder CameraHandler uses.
        File sdDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return new File(sdDir, "Telemetria");
    }
}
