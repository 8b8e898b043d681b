/*
 * Collects the instructor, student and, when aula.isCheckPlaca() is set, plate photos for one
 * stage of a lesson, chosen by the "etapa" extra (INICIO when absent). Each button opens a
 * CameraDialogFragment, whose result comes back through onSuccess and fills one Captura field.
 * enviaFotos checks that every required item is present and starts the S3 upload; the upload then
 * reports to fotosEnviadasComSucesso or fotosNaoEnviadas. fotosEnviadasComSucesso stores the
 * captures on the aula under the fields of the current stage and starts the matching server task.
 * iniciaAula ends the flow: INICIO opens TrajetoActivity, while MEIO and FIM return the aula to
 * the TrajetoActivity that launched this screen.
 */
package br.com.galralio.telemetria.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import br.com.galralio.telemetria.R;
import br.com.galralio.telemetria.base.BaseActivity;
import br.com.galralio.telemetria.dialog.CameraDialogFragment;
import br.com.galralio.telemetria.modelo.Aula;
import br.com.galralio.telemetria.modelo.Captura;
import br.com.galralio.telemetria.modelo.Foto;
import br.com.galralio.telemetria.task.EnviaFotoFimAulaTask;
import br.com.galralio.telemetria.task.EnviaFotoMeioAulaTask;
import br.com.galralio.telemetria.task.EnviaFotosDeReconhecimentoFacialParaS3Task;
import br.com.galralio.telemetria.task.EnviarFotoAulaTask;
import br.com.galralio.telemetria.util.Global;

/**
 * Tira as fotos de instrutor, aluno e, quando a aula pede, da placa, e as envia ao S3 e ao
 * servidor. No início da aula também pede a km inicial e abre a aula; no meio e no fim devolve a
 * aula com as fotos para a TrajetoActivity.
 */
public class ConfiguradorAulaActivity extends BaseActivity implements CameraDialogFragment.DialogCameraListener {

    /**
     * These three values are the stage names that TrajetoActivity passes in the "etapa" extra and
     * that every branch below compares against.
     */
    public static final String INICIO = "INICIO";
    public static final String MEIO = "MEIO";
    public static final String FIM = "FIM";

    private Aula aula;
    private String etapa;
    private Captura capturaInstrutor;
    private Captura capturaAluno;
    private Captura capturaPlaca;
    private Button botaoInstrutor;
    private Button botaoAluno;
    private Button botaoPlaca;
    private EditText edtKmInicial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configurador_aula);
        aula = (Aula) getIntent().getSerializableExtra("aula");
        // A screen opened without "etapa" is the start of a lesson, so it asks for the starting km
        // and opens TrajetoActivity at the end.
        etapa = getIntent().hasExtra("etapa") ? getIntent().getStringExtra("etapa") : INICIO;
        Global.Log(getApplicationContext(), "ConfiguradorAulaActivity - Abrindo tela! Etapa " + etapa);

        TextView info = findViewById(R.id.info_aula);
        info.setText("Aula " + aula.getIdRemoto() + " - " + aula.getHoraAgendada() + "\nAluno: " + aula.getNomeAluno()
                + "\nVeículo: " + aula.getVeiculo() + " " + aula.getPlaca());

        botaoInstrutor = findViewById(R.id.foto_instrutor);
        botaoAluno = findViewById(R.id.foto_aluno);
        botaoPlaca = findViewById(R.id.foto_placa);
        edtKmInicial = findViewById(R.id.km_inicial);
        botaoInstrutor.setOnClickListener(v -> abreCamera(Foto.INSTRUTOR));
        botaoAluno.setOnClickListener(v -> abreCamera(Foto.ALUNO));
        botaoPlaca.setOnClickListener(v -> abreCamera(Foto.PLACA));
        // The plate button appears only when the lesson requires a plate check, and enviaFotos
        // applies the same condition, so a hidden button is never required.
        botaoPlaca.setVisibility(aula.isCheckPlaca() ? View.VISIBLE : View.GONE);
        // The starting km field is shown only in the INICIO stage, matching the km check in
        // enviaFotos.
        edtKmInicial.setVisibility(INICIO.equals(etapa) ? View.VISIBLE : View.GONE);
        findViewById(R.id.enviar_fotos).setOnClickListener(v -> enviaFotos());
    }

    private void abreCamera(Foto foto) {
        // The type travels as the enum name and returns unchanged as the tipo argument of
        // onSuccess.
        CameraDialogFragment.novaInstancia(aula, foto.name()).show(getSupportFragmentManager(), "camera");
    }

    /**
     * Chamado pelo CameraManager fora da thread principal.
     */
    @Override
    public void onSuccess(Captura captura, String srcFoto, String tipo, String placa) {
        // Button labels may only be changed on the main thread, so the whole update is posted
        // there.
        runOnUiThread(() -> {
            captura.setImagemPath(srcFoto);
            // The type is matched against the Foto enum names; any value other than INSTRUTOR or
            // ALUNO is stored as the plate photo.
            if (Foto.INSTRUTOR.name().equals(tipo)) {
                capturaInstrutor = captura;
                botaoInstrutor.setText("Foto do instrutor ✔");
            } else if (Foto.ALUNO.name().equals(tipo)) {
                capturaAluno = captura;
                botaoAluno.setText("Foto do aluno ✔");
            } else {
                capturaPlaca = captura;
                botaoPlaca.setText("Foto da placa ✔");
            }
        });
    }

    private void enviaFotos() {
        String km = edtKmInicial.getText().toString().trim();
        // The first missing item wins, checked in the order instructor, student, plate, km. For
        // example, in the INICIO stage with both people photographed, no plate check and an empty
        // km field, the message is "Informe a km inicial."
        String falta = capturaInstrutor == null ? "Tire a foto do instrutor."
                : capturaAluno == null ? "Tire a foto do aluno."
                : aula.isCheckPlaca() && capturaPlaca == null ? "Tire a foto da placa."
                : INICIO.equals(etapa) && km.isEmpty() ? "Informe a km inicial." : null;
        if (falta != null) {
            Toast.makeText(this, falta, Toast.LENGTH_LONG).show();
            return;
        }
        if (INICIO.equals(etapa)) {
            // The km is parsed only in the INICIO stage, because the field is hidden and ignored
            // in the other stages.
            aula.setKmInicial(Integer.valueOf(km));
        }
        // capturaPlaca stays null when the lesson has no plate check.
        new EnviaFotosDeReconhecimentoFacialParaS3Task(this, capturaInstrutor, capturaAluno, capturaPlaca).execute();
    }

    /**
     * The plate photo comes from the field because the callback carries only the student and
     * instructor captures. Each stage writes to its own set of aula fields, so photos from earlier
     * stages on the same aula are left in place.
     */
    public void fotosEnviadasComSucesso(Captura capturaAluno, Captura capturaInstrutor) {
        if (MEIO.equals(etapa)) {
            aula.setFotoAlunoMeioAula(capturaAluno);
            aula.setFotoInstrutorMeioAula(capturaInstrutor);
            aula.setFotoPlacaMeio(capturaPlaca);
            new EnviaFotoMeioAulaTask(aula, this).execute();
        } else if (FIM.equals(etapa)) {
            aula.setFotoAlunoFinal(capturaAluno);
            aula.setFotoInstrutorFinal(capturaInstrutor);
            aula.setFotoPlacaFinal(capturaPlaca);
            new EnviaFotoFimAulaTask(aula, this).execute();
        } else {
            aula.setFotoAluno(capturaAluno);
            aula.setFotoInstrutor(capturaInstrutor);
            aula.setFotoPlaca(capturaPlaca);
            // Only the start of a lesson records the user, read from the preference that
            // LoginActivity writes on a valid login.
            aula.setUsuario(getSharedPreferences("TELEMETRIA_PREFERENCES", MODE_PRIVATE).getString("USUARIO", null));
            new EnviarFotoAulaTask(aula, this).execute();
        }
    }

    public void fotosNaoEnviadas(Captura capturaAluno, Captura capturaInstrutor) {
        // The captures are kept in their fields, so pressing send again retries without taking new
        // photos.
        erroAoEnviar("Não foi possível enviar as fotos. Verifique a conexão e tente novamente.");
    }

    public void erroAoEnviar(String mensagem) {
        Global.Log(getApplicationContext(), "ConfiguradorAulaActivity - Erro na etapa " + etapa + ": " + mensagem);
        new AlertDialog.Builder(this)
                .setMessage(mensagem != null ? mensagem : "Erro ao comunicar com o servidor.")
                .setPositiveButton("OK", null)
                .show();
    }

    public void erroAoIniciarAula(String mensagem) {
        erroAoEnviar(mensagem);
    }

    /**
     * No início abre a aula gravada; no meio e no fim volta à aula em andamento.
     */
    public void iniciaAula(Aula aula) {
        // TrajetoActivity treats an aula received as "aula" as a new lesson and stamps its start
        // time.
        if (INICIO.equals(etapa)) {
            Intent intent = new Intent(this, TrajetoActivity.class);
            intent.putExtra("aula", aula);
            startActivity(intent);
        } else {
            // TrajetoActivity.onActivityResult copies only the photo fields of the stage that
            // matches its request code from this aula.
            setResult(RESULT_OK, new Intent().putExtra("aula", aula));
        }
        // The screen closes in both branches, so an INICIO lesson does not return here after
        // TrajetoActivity ends.
        finish();
    }
}
