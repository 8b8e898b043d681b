/*
 * A camera dialog built with novaInstancia stores the aula and photo type as arguments, so both
 * are available when the view is created. onCreateView builds a CameraManager bound to this view's
 * lifecycle, starts the preview and wires the switch-camera button. The captured photo goes
 * straight from the CameraManager to the host activity through DialogCameraListener, while this
 * fragment only closes on success or shows a toast on error.
 */
package br.com.galralio.telemetria.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import br.com.galralio.telemetria.R;
import br.com.galralio.telemetria.camerax.CameraManager;
import br.com.galralio.telemetria.camerax.ImageCaptureListener;
import br.com.galralio.telemetria.modelo.Aula;
import br.com.galralio.telemetria.modelo.Captura;

/**
 * Diálogo com a pré-visualização da câmera para a foto de um tipo (nome de Foto). A tela que o
 * abre recebe a foto como DialogCameraListener.
 */
public class CameraDialogFragment extends DialogFragment implements ImageCaptureListener {

    /**
     * The host activity must implement this listener, because onCreateView casts requireActivity()
     * to it.
     */
    public interface DialogCameraListener {
        void onSuccess(Captura captura, String srcFoto, String tipo, String placa);
    }

    public static CameraDialogFragment novaInstancia(Aula aula, String tipo) {
        Bundle argumentos = new Bundle();
        // Storing the values in the arguments bundle keeps them available if the system recreates
        // the fragment.
        argumentos.putSerializable("aula", aula);
        argumentos.putString("tipo", tipo);
        CameraDialogFragment dialog = new CameraDialogFragment();
        dialog.setArguments(argumentos);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_camera, container, false);
        // The view's lifecycle owner stops the camera when the dialog's view is destroyed, not
        // only when the fragment is.
        CameraManager cameraManager = new CameraManager(requireContext(), this,
                view.findViewById(R.id.preview_camera), getViewLifecycleOwner(),
                view.findViewById(R.id.overlay_camera), view.findViewById(R.id.instrucao_camera),
                (Aula) requireArguments().getSerializable("aula"), requireArguments().getString("tipo"),
                (DialogCameraListener) requireActivity());
        view.findViewById(R.id.trocar_camera).setOnClickListener(v -> cameraManager.changeCameraSelector());
        // The camera is started only after the switch button is wired.
        cameraManager.startCamera();
        return view;
    }

    /**
     * O CameraManager avisa fora da thread principal.
     */
    @Override
    public void onImageCaptured() {
        // Dismissing while allowing state loss lets the dialog close even after the host has saved
        // its state.
        requireActivity().runOnUiThread(this::dismissAllowingStateLoss);
    }

    @Override
    public void onError() {
        // The dialog stays open after an error, so the user can retry the capture.
        requireActivity().runOnUiThread(() ->
                Toast.makeText(requireContext(), "Erro ao capturar a foto. Tente novamente.", Toast.LENGTH_LONG).show());
    }
}
