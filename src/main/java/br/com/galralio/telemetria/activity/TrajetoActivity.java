/*
 * Runs a lesson from start to upload. An aula in the "aula" extra gets its start time here and
 * loads its infrações and comportamentos from AulaDAO; one in "aulaRecuperada" is used as it
 * stands. A main-thread Handler drives the timed work: periodic photos every intervaloFotos and,
 * when the lesson asks for middle photos, a single ConfiguradorAulaActivity launch at half the
 * lesson time. MapaFragment appends locations through getAula, CameraHandler hands saved photos to
 * atualizaFoto, and the marking dialogs save each change through AulaDAO. Finishing runs through
 * mostraFinalizacao, the FIM photos, onActivityResult and finalizaAula, then EnviaTrajetoAulaTask
 * reports back to one of the two callbacks.
 */
package br.com.galralio.telemetria.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import br.com.galralio.telemetria.R;
import br.com.galralio.telemetria.banco.AulaDAO;
import br.com.galralio.telemetria.base.BaseActivity;
import br.com.galralio.telemetria.camera.CameraHandler;
import br.com.galralio.telemetria.camera.TipoFoto;
import br.com.galralio.telemetria.mapa.MapaFragment;
import br.com.galralio.telemetria.modelo.Aula;
import br.com.galralio.telemetria.modelo.Avaliacao;
import br.com.galralio.telemetria.modelo.Captura;
import br.com.galralio.telemetria.modelo.Comportamento;
import br.com.galralio.telemetria.modelo.Infracao;
import br.com.galralio.telemetria.modelo.Ocorrencia;
import br.com.galralio.telemetria.modelo.Trajeto;
import br.com.galralio.telemetria.task.EnviaTrajetoAulaTask;
import br.com.galralio.telemetria.util.Global;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.Consumer;

/**
 * Aula em andamento: o mapa grava o trajeto, as câmeras tiram fotos a cada INTERVALO, o instrutor
 * marca infrações e comportamentos e, ao finalizar, avalia a aula e a envia ao servidor.
 */
public class TrajetoActivity extends BaseActivity {

    /**
     * These are the request codes that let onActivityResult tell the middle-photo result from the
     * final-photo result.
     */
    private static final int FOTOS_MEIO = 1;
    private static final int FOTOS_FIM = 2;

    private Aula aula;
    /**
     * The length of the lesson in milliseconds; the middle-photo time and the early-finish check
     * both use it.
     */
    private long tempoAula;
    private long intervaloFotos;
    /**
     * Bound to the main looper, so the photo runs and the ConfiguradorAulaActivity launch execute
     * on the UI thread. One call to removeCallbacksAndMessages(null) cancels both.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable fotosPeriodicas = new Runnable() {
        @Override
        public void run() {
            // The current aula id is passed so that each photo belongs to this lesson.
            CameraHandler.tiraFotosDasCameras(TrajetoActivity.this, aula.getId());
            // The runnable schedules itself again, so photos repeat until finalizaAula or
            // onDestroy clears the handler.
            handler.postDelayed(this, intervaloFotos);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trajeto);
        Global.Log(getApplicationContext(), "TrajetoActivity - Abrindo tela!");

        AulaDAO aulaDAO = AulaDAO.getInstance(getApplicationContext());
        aula = (Aula) getIntent().getSerializableExtra("aula");
        if (aula != null) {
            // The start is both set on the object and saved, because tempoDecorrido measures from
            // aula.getInicio().
            aula.setInicio(Calendar.getInstance());
            aulaDAO.atualizaInicioDaAula(aula, aula.getInicio());
            // As marcações gravam pelo id de cada infração e comportamento, que só a aula lida do
            // banco traz.
            Aula aulaGravada = aulaDAO.getAula(aula.getId().intValue());
            // Only the occurrence lists are taken from the stored copy; everything else comes from
            // the intent.
            aula.setInfracoes(aulaGravada.getInfracoes());
            aula.setComportamentos(aulaGravada.getComportamentos());
        } else {
            // A recovered aula keeps the start it already had, so the elapsed time includes the
            // time before it was reopened.
            aula = (Aula) getIntent().getSerializableExtra("aulaRecuperada");
        }
        setTitle("Aula " + aula.getIdRemoto() + " - " + aula.getNomeAluno());

        getSupportFragmentManager().beginTransaction().replace(R.id.frame_mapa, new MapaFragment()).commit();

        SharedPreferences sp = getSharedPreferences("TELEMETRIA_PREFERENCES", MODE_PRIVATE);
        // The interval is stored as milliseconds; the default is 10 * 60 * 1000 = 600000 ms, which
        // is ten minutes.
        intervaloFotos = sp.getInt("INTERVALO", 10 * 60 * 1000);
        // TEMPO_AULA is stored as minutes in a string. The default "50" gives 50 * 60 = 3000, and
        // multiplying by 1000L gives 3000000 ms as a long.
        tempoAula = Integer.parseInt(sp.getString("TEMPO_AULA", "50")) * 60 * 1000L;
        // The first photo comes one interval after opening, not at once.
        handler.postDelayed(fotosPeriodicas, intervaloFotos);

        Integer quantidadeMeioAula = aula.getQuantidadeMeioAula();
        if (quantidadeMeioAula != null && quantidadeMeioAula > 0) {
            // The delay runs to the midpoint of the lesson counted from its recorded start. With
            // 50 minutes and 5 minutes already elapsed, it is 1500000 - 300000 = 1200000 ms. If
            // the midpoint has already passed, the negative delay is clamped to zero and the
            // screen opens at once.
            handler.postDelayed(() -> abreConfigurador(ConfiguradorAulaActivity.MEIO, FOTOS_MEIO),
                    tempoAula / 2 - tempoDecorrido());
        }

        findViewById(R.id.botao_infracoes).setOnClickListener(v -> mostraInfracoes());
        findViewById(R.id.botao_comportamentos).setOnClickListener(v -> mostraComportamentos());
        findViewById(R.id.botao_finalizar).setOnClickListener(v -> mostraFinalizacao());
    }

    /**
     * MapaFragment reaches the lesson through this getter to append locations and draw the route.
     */
    public Aula getAula() {
        return aula;
    }

    private long tempoDecorrido() {
        return System.currentTimeMillis() - aula.getInicio().getTimeInMillis();
    }

    /**
     * Recebe do CameraHandler cada foto periódica já salva.
     */
    public void atualizaFoto(String caminho, String nomeFoto, TipoFoto tipoFoto) {
        // Each periodic photo is kept both on the in-memory aula and in the database. finalizaAula
        // later replaces the in-memory list with the stored captures.
        Captura captura = new Captura();
        captura.setImagemPath(caminho);
        captura.setNomeDoArquivo(nomeFoto);
        captura.setTipoFoto(tipoFoto);
        aula.addCaptura(captura);
        AulaDAO.getInstance(getApplicationContext()).adicionaCapturaParaAula(captura, aula);
    }

    private void mostraInfracoes() {
        AulaDAO aulaDAO = AulaDAO.getInstance(getApplicationContext());
        dialogoDeMarcacao("Infrações", aula.getInfracoes(),
                infracao -> aulaDAO.atualizaInfracaoCometidaDuranteAula(aula, (Infracao) infracao))
                .show();
    }

    private void mostraComportamentos() {
        AulaDAO aulaDAO = AulaDAO.getInstance(getApplicationContext());
        dialogoDeMarcacao("Comportamentos", aula.getComportamentos(),
                comportamento -> aulaDAO.informaComportamentoDuranteAula(aula, (Comportamento) comportamento))
                .setNeutralButton("Outro", (dialog, which) -> mostraNovoComportamento())
                .show();
    }

    /**
     * Lista para marcar e desmarcar; cada toque grava a marcação com o momento.
     */
    private AlertDialog.Builder dialogoDeMarcacao(String titulo, List<? extends Ocorrencia> ocorrencias, Consumer<Ocorrencia> grava) {
        // The two arrays use the list's indexes, so the position passed back by the dialog selects
        // the same Ocorrencia.
        String[] nomes = new String[ocorrencias.size()];
        boolean[] marcadas = new boolean[ocorrencias.size()];
        for (int i = 0; i < nomes.length; i++) {
            nomes[i] = ocorrencias.get(i).getNome();
            // Items already marked, for example on a recovered lesson, open as checked.
            marcadas[i] = ocorrencias.get(i).isReconhecido();
        }
        return new AlertDialog.Builder(this)
                .setTitle(titulo)
                .setMultiChoiceItems(nomes, marcadas, (dialog, posicao, marcada) -> {
                    Ocorrencia ocorrencia = ocorrencias.get(posicao);
                    ocorrencia.setReconhecido(marcada);
                    // Both checking and unchecking reset the time of the occurrence to now before
                    // it is saved.
                    ocorrencia.setMomentoDaOcorrencia(Calendar.getInstance());
                    grava.accept(ocorrencia);
                })
                .setPositiveButton("Fechar", null);
    }

    /**
     * Um comportamento fora da lista é gravado com o código 199.
     */
    private void mostraNovoComportamento() {
        EditText descricao = new EditText(this);
        new AlertDialog.Builder(this)
                .setTitle("Outro comportamento")
                .setView(descricao)
                .setPositiveButton("Salvar", (dialog, which) -> {
                    Comportamento comportamento = new Comportamento();
                    // The new comportamento goes into the aula's list as well, so the next
                    // "Comportamentos" dialog shows it as checked.
                    comportamento.setCodigo("199");
                    comportamento.setNome(descricao.getText().toString().trim());
                    comportamento.setReconhecido(true);
                    comportamento.setMomentoDaOcorrencia(Calendar.getInstance());
                    aula.addComportamento(comportamento);
                    AulaDAO.getInstance(getApplicationContext()).adicionaNovoComportamento(comportamento, aula);
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }

    /**
     * Notas de 1 a 5 para cada critério, km final e observação; antes do tempo da aula também a
     * justificativa. Depois vêm as fotos finais.
     */
    private void mostraFinalizacao() {
        // The rating rows are built at runtime, one label and one five-star RatingBar for each
        // Avaliacao, in list order.
        View view = getLayoutInflater().inflate(R.layout.dialog_finaliza_aula, null);
        LinearLayout layoutAvaliacoes = view.findViewById(R.id.avaliacoes);
        List<RatingBar> notas = new ArrayList<>();
        for (Avaliacao avaliacao : aula.getAvaliacoes()) {
            TextView nome = new TextView(this);
            nome.setText(avaliacao.getNome());
            layoutAvaliacoes.addView(nome);
            RatingBar nota = new RatingBar(this);
            nota.setNumStars(5);
            nota.setStepSize(1);
            layoutAvaliacoes.addView(nota, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // notas keeps the same order as aula.getAvaliacoes(), and the save loop below pairs
            // the two lists by index.
            notas.add(nota);
        }
        EditText kmFinal = view.findViewById(R.id.km_final);
        EditText observacao = view.findViewById(R.id.observacao);
        EditText justificativa = view.findViewById(R.id.justificativa);
        // Whether the justification is required is decided once, when the dialog opens, and not
        // again when the user taps Finalizar.
        boolean antesDoTempo = tempoDecorrido() < tempoAula;
        justificativa.setVisibility(antesDoTempo ? View.VISIBLE : View.GONE);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Finalizar aula")
                .setView(view)
                .setPositiveButton("Finalizar", null)
                .setNegativeButton("Cancelar", null)
                .show();
        // Sobrescrito para o diálogo seguir aberto quando falta algum dado.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // Of km and justification, the km message comes first. Any rating below 1 then
            // replaces either message, because the loop runs afterwards.
            String falta = kmFinal.getText().toString().trim().isEmpty() ? "Informe a km final."
                    : antesDoTempo && justificativa.getText().toString().trim().isEmpty() ? "Justifique o encerramento antes do tempo da aula."
                    : null;
            for (RatingBar nota : notas) {
                // An untouched bar reads 0, and stepSize 1 keeps every touched bar at a whole
                // number from 1 to 5.
                if (nota.getRating() < 1) {
                    falta = "Dê uma nota de 1 a 5 a cada critério.";
                }
            }
            if (falta != null) {
                Toast.makeText(this, falta, Toast.LENGTH_LONG).show();
                return;
            }
            for (int i = 0; i < notas.size(); i++) {
                // The int cast is exact because the rating is a whole number between 1 and 5.
                aula.getAvaliacoes().get(i).setNota((int) notas.get(i).getRating());
            }
            aula.setKmFinal(Integer.valueOf(kmFinal.getText().toString().trim()));
            aula.setObservacao(observacao.getText().toString().trim());
            if (antesDoTempo) {
                // A justification is stored only when the lesson ends early; otherwise the field
                // is hidden and ignored.
                aula.setJustificativaEncerramento(justificativa.getText().toString().trim());
            }
            dialog.dismiss();
            // The aula is not marked finished yet; that happens in onActivityResult only after the
            // final photos return with RESULT_OK.
            abreConfigurador(ConfiguradorAulaActivity.FIM, FOTOS_FIM);
        });
    }

    private void abreConfigurador(String etapa, int requestCode) {
        Intent intent = new Intent(this, ConfiguradorAulaActivity.class);
        // The aula is passed as a serialized copy, and onActivityResult copies back only the photo
        // fields.
        intent.putExtra("aula", aula);
        intent.putExtra("etapa", etapa);
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled configurator changes nothing. For FIM, this means the lesson stays open and
        // Finalizar can be pressed again.
        if (resultCode != RESULT_OK) {
            return;
        }
        Aula retorno = (Aula) data.getSerializableExtra("aula");
        if (requestCode == FOTOS_MEIO) {
            // Only the photos of the returned stage are copied, so the route and marks collected
            // meanwhile in this activity are kept.
            aula.setFotoInstrutorMeioAula(retorno.getFotoInstrutorMeioAula());
            aula.setFotoAlunoMeioAula(retorno.getFotoAlunoMeioAula());
            aula.setFotoPlacaMeio(retorno.getFotoPlacaMeio());
        } else if (requestCode == FOTOS_FIM) {
            aula.setFotoInstrutorFinal(retorno.getFotoInstrutorFinal());
            aula.setFotoAlunoFinal(retorno.getFotoAlunoFinal());
            aula.setFotoPlacaFinal(retorno.getFotoPlacaFinal());
            finalizaAula();
        }
    }

    /**
     * Fecha a aula com o fim e o trajeto, grava como finalizada e envia ao servidor.
     */
    private void finalizaAula() {
        // Pending periodic photos and a still-pending middle-photo launch are both cancelled
        // before the lesson closes.
        handler.removeCallbacksAndMessages(null);
        aula.setFim(Calendar.getInstance());
        // The lesson gets a new Trajeto that carries only the list of locations.
        Trajeto trajeto = new Trajeto();
        trajeto.setLocalizacoes(aula.getTrajeto().getLocalizacoes());
        aula.setTrajeto(trajeto);
        AulaDAO aulaDAO = AulaDAO.getInstance(getApplicationContext());
        // Lidas do banco para levar o id com que o envio marca cada captura.
        aula.setCapturas(aulaDAO.getCapturasParaAula(aula.getId()));
        try {
            aulaDAO.finalizaAula(aula);
        } catch (Exception e) {
            // If saving fails, the error is shown and the upload is not started; the timers stay
            // cancelled.
            new AlertDialog.Builder(this).setMessage(e.getMessage()).setPositiveButton("OK", null).show();
            return;
        }
        new EnviaTrajetoAulaTask(this, aula).execute();
    }

    public void aulaEnviadaComSucessoCallback(Aula aula) {
        Global.Log(getApplicationContext(), "TrajetoActivity - Aula enviada com sucesso " + aula.getIdRemoto());
        Toast.makeText(this, "Aula enviada com sucesso!", Toast.LENGTH_LONG).show();
        // Closing the screen also runs onDestroy, which clears the handler again.
        finish();
    }

    /**
     * A aula fica finalizada e não enviada, para reenvio pelo histórico.
     */
    public void aulaNaoFoiEnviadaCallback(Aula aula, String msg) {
        Global.Log(getApplicationContext(), "TrajetoActivity - Aula não foi enviada " + aula.getIdRemoto() + ". Erro: " + msg);
        // The dialog cannot be dismissed by back or outside touch, so the screen closes only
        // through OK.
        new AlertDialog.Builder(this)
                .setMessage("Aula não foi enviada. " + (msg != null ? msg : "")
                        + "\nEla fica no histórico para ser enviada de novo.")
                .setCancelable(false)
                .setPositiveButton("OK", (dialog, which) -> finish())
                .show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This stops the self-rescheduling photo runnable and the pending launch when the screen
        // closes some other way.
        handler.removeCallbacksAndMessages(null);
    }
}
