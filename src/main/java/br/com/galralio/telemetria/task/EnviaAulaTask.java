/*
 * Sends one finished lesson to the server. It first uploads pending images to S3, then builds a
 * single JSON document with the lesson data, route, captures, evaluations and recognized events,
 * and posts it to the finalizatrajeto route. doInBackground drives the whole flow and blocks on
 * CountDownLatch objects until each S3 transfer listener reports a final state, because capture
 * URLs are read only after their uploads finish. enviaFotosFinais runs first for the two final
 * photos and writes their new Captura objects back into the lesson. The server's ret value decides
 * success, which marks the lesson as sent in the database, and onPostExecute reports either
 * outcome to the history screen.
 */
package br.com.galralio.telemetria.task;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import br.com.galralio.telemetria.activity.HistoricoActivity;
import br.com.galralio.telemetria.banco.AulaDAO;
import br.com.galralio.telemetria.modelo.Aula;
import br.com.galralio.telemetria.modelo.Avaliacao;
import br.com.galralio.telemetria.modelo.Captura;
import br.com.galralio.telemetria.modelo.Comportamento;
import br.com.galralio.telemetria.modelo.Infracao;
import br.com.galralio.telemetria.modelo.Localizacao;
import br.com.galralio.telemetria.util.Global;
import br.com.galralio.telemetria.util.S3Uploader;
import br.com.galralio.telemetria.web.WebClient;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EnviaAulaTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * Capture-type tags given to the two final photos; the upload listener compares against them
     * to decide which lesson field the finished capture replaces.
     */
    private final static int TIRA_FOTO_INSTRUTOR_FINAL = 923;
    private static final int TIRA_FOTO_ALUNO_FINAL = 956;

    private HistoricoActivity historicoActivity;
    private Aula aula;
    private ProgressDialog progressDialog;

    /**
     * Set from the server's msg or an exception message; it stays null when the response has no
     * ret key or the latch wait is interrupted, and is passed as it is to the failure callback.
     */
    private String mensagemDeErro;

    public EnviaAulaTask(HistoricoActivity historicoActivity, Aula aula) {
        this.historicoActivity = historicoActivity;
        this.aula = aula;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(historicoActivity);
        progressDialog.setMessage("Enviando aula(s) para o servidor");
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        // dao is effectively final, so the anonymous transfer listeners below can use it to
        // persist each finished capture.
        AulaDAO dao = AulaDAO.getInstance(historicoActivity);
        WebClient webClient = new WebClient(historicoActivity);


        try {
            JSONObject jsonEnvio = new JSONObject();

            JSONObject jsonAula = new JSONObject();

            jsonAula.put("id", aula.getIdRemoto());

            jsonAula.put("velocidade_maxima", aula.getVelocidadeMaxima());
            jsonAula.put("velocidade_media", aula.getVelocidadeMedia());
            jsonAula.put("dt_inicio", aula.getInicioFormatado());
            jsonAula.put("dt_fim", aula.getFimFormatado());

            // These three photos are read as they are; only the two final photos are uploaded by
            // this task before their URLs are read. A lesson read from the database has no plate
            // photo, so it is sent empty.
            jsonAula.put("foto_instrutor", aula.getFotoInstrutor().getUrl());
            jsonAula.put("foto_aluno", aula.getFotoAluno().getUrl());
            jsonAula.put("foto_placa", aula.getFotoPlaca() != null ? aula.getFotoPlaca().getUrl() : "");

            // Must run before the two final URLs are read below, because on a completed upload it
            // swaps in Captura objects whose URL is the S3 key; it blocks until both photos are
            // settled, and any exception from it ends the send through the generic catch.
            enviaFotosFinais(aula);

            jsonAula.put("foto_instrutor_final", aula.getFotoInstrutorFinal().getUrl());
            jsonAula.put("foto_aluno_final", aula.getFotoAlunoFinal().getUrl());

            jsonAula.put("duracao", aula.getDuracaoFormatada());
            jsonAula.put("distancia", aula.getTrajeto().getDistancia());
            jsonAula.put("obs_trajeto", aula.getObservacao());
            jsonAula.put("km_final", aula.getKmFinal());
            jsonAula.put("recuperada", aula.isRecuperada() ? 1 : 0);

            JSONArray trajetoJson = new JSONArray();
            // Each point becomes an object with lat, long, its formatted time and instantaneous
            // speed, kept in the route's stored order.
            for (Localizacao localizacao : aula.getTrajeto().getLocalizacoes()) {
                JSONObject loc = new JSONObject();
                loc.put("lat", localizacao.getLatLng().latitude);
                loc.put("long", localizacao.getLatLng().longitude);
                loc.put("dt_momento", localizacao.getDataFormatada());
                loc.put("velocidade_instantanea", localizacao.getVelocidadeInstantanea());
                trajetoJson.put(loc);
            }
            jsonAula.put("trajeto", trajetoJson);

            JSONArray capturasJson = new JSONArray();
            final List<Captura> capturas = aula.getCapturas();
            // Sized to the number of captures; each capture releases one count, either at once
            // when already on S3 or when its file is missing, or from the listener when its
            // transfer reaches COMPLETED, FAILED or CANCELED.
            CountDownLatch countDownLatch = new CountDownLatch(aula.getCapturas().size());

            S3Uploader s3Uploader = new S3Uploader(historicoActivity);
            for (final Captura captura : capturas) {

                // Captures already flagged as uploaded keep their stored URL and are not sent
                // again.
                if (captura.isEnviadaParaS3()) {
                    countDownLatch.countDown();
                } else {
                    File imagemCapturada = new File(captura.getImagemPath());
                    if (imagemCapturada.exists()) {// Upload
                        // Key prefix is aula/ plus the remote lesson id; with id 42 and file
                        // img.jpg the URL recorded on completion is aula/42/img.jpg.
                        TransferObserver observer = s3Uploader.upload(captura.getImagemPath(), "aula/" + aula.getIdRemoto(), captura.getNomeDoArquivo());
                        observer.setTransferListener(new TransferListener() {
                            @Override
                            public void onStateChanged(final int id, TransferState state) {
                                try {
                                    // Only terminal states release the latch; intermediate states
                                    // such as IN_PROGRESS are ignored, so await does not return
                                    // before the transfer ends.
                                    if (state == TransferState.COMPLETED || state == TransferState.FAILED || state == TransferState.CANCELED) {
                                        // On success the capture is flagged and saved through the
                                        // DAO, so a later resend skips it; on FAILED or CANCELED
                                        // it keeps its previous URL, which is still put in the
                                        // JSON.
                                        if (state == TransferState.COMPLETED) {
                                            captura.setEnviadaParaS3(true);
                                            captura.setUrl("aula/" + aula.getIdRemoto() + "/" + captura.getNomeDoArquivo());
                                            dao.atualizaStatusDaCaptura(captura);
                                        }
                                        countDownLatch.countDown();
                                    }
                                } catch (Exception ex) {
                                    Log.e("Envio img S3", String.valueOf(ex.getMessage()));
                                    Global.Log(historicoActivity, "Erro no envio de capturas ao S3. " + ex.getMessage());
                                    countDownLatch.countDown();
                                }
                            }

                            @Override
                            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                                // Float division keeps a zero total from throwing; 512 of 2048
                                // bytes logs 25%.
                                int progresso = (int) ((float) bytesCurrent / bytesTotal * 100);
                                Log.d("Foto Aluno", "ID:" + id + " bytesCurrent: " + bytesCurrent + " bytesTotal: " + bytesTotal + " " + progresso + "%");
                            }

                            @Override
                            public void onError(int id, Exception ex) {
                            }
                        });
                    } else {
                        // Arquivo ausente: nada a enviar, libera o latch
                        countDownLatch.countDown();
                    }
                }
            }

            try {
                // Blocks this background thread until every capture has been settled; an interrupt
                // abandons the send and returns false.
                countDownLatch.await();
            } catch (InterruptedException ex) {
                ex.printStackTrace();
                return false;
            }

            // URLs are read only after the wait, so they reflect every upload that completed
            // above.
            for (Captura captura : capturas) {
                JSONObject capt = new JSONObject();
                capt.put("camera", captura.getTipoFoto());
                capt.put("url", captura.getUrl());
                capturasJson.put(capt);
            }
            jsonAula.put("capturas", capturasJson);

            List<Avaliacao> avaliacoes = aula.getAvaliacoes();
            JSONArray avaliacoesJson = new JSONArray();
            for (Avaliacao av : avaliacoes) {
                JSONObject avi = new JSONObject();
                avi.put("cod", av.getCodigo());
                avi.put("nota", av.getNota());
                avaliacoesJson.put(avi);
            }
            jsonAula.put("avaliacoes", avaliacoesJson);


            List<Infracao> infracoes = aula.getInfracoes();
            JSONArray infracoesJson = new JSONArray();
            for (Infracao inf : infracoes) {
                // Only recognized infractions are sent; the others are dropped from the payload.
                if (inf.isReconhecido()) {
                    JSONObject interno = new JSONObject();
                    interno.put("cod", inf.getCodigo());
                    interno.put("desdobramento", inf.getCodigoDesdobramento());
                    interno.put("dt_momento", inf.getMomentoFormatado());
                    infracoesJson.put(interno);
                }
            }
            jsonAula.put("infracoes", infracoesJson);

            List<Comportamento> comportamentos = aula.getComportamentos();
            JSONArray comportamentosJson = new JSONArray();
            for (Comportamento comp : comportamentos) {
                // Same filter as for infractions: unrecognized behaviors are left out.
                if (comp.isReconhecido()) {
                    JSONObject comportamento = new JSONObject();
                    comportamento.put("cod", comp.getCodigo());
                    comportamento.put("nome", comp.getNome());
                    comportamento.put("dt_momento", comp.getMomentoFormatado());
                    comportamentosJson.put(comportamento);
                }
            }
            jsonAula.put("comportamentos", comportamentosJson);


            jsonEnvio.put("aula", jsonAula);
            // The full payload is logged twice, once in chunks through largeLog and once through
            // Global.Log.
            largeLog("EnviaAulaTask", "📤 Enviando JSON para finalizatrajeto:\n" + jsonEnvio.toString());
            Global.Log(historicoActivity, "EnviaAulaTask - Envio JSON:\n" + jsonEnvio);
            // Posts the serialized payload to the finalizatrajeto route and expects a JSON object
            // back; a reply that is not JSON throws JSONException.
            String retornoRemoto = webClient.post(jsonEnvio.toString(), "finalizatrajeto");
            Global.Log(historicoActivity, "EnviaAulaTask - Resposta JSON:\n" + retornoRemoto);
            largeLog("EnviaAulaTask", "📥 Resposta recebida:\n" + retornoRemoto);

            JSONObject json = new JSONObject(retornoRemoto);
            // ret is read as a string and parsed, so a non-numeric value throws and is caught
            // below; a reply without ret falls through to return false with no message.
            if (json.has("ret")) {
                int ret = Integer.valueOf(json.getString("ret"));
                // Only ret 1 counts as accepted; any other value keeps the lesson unsent in memory
                // and takes msg as the error.
                if (ret == 1) {
                    // A aula foi enviada com sucesso para o servidor
                    // Atualiza o status de envio da aula no banco
                    aula.setEnviada(true);
                    dao.atualizaStatusDeEnvioDaAula(aula);
                    return true;
                } else {
                    aula.setEnviada(false);
                    // getString throws when msg is missing, and the JSONException handler then
                    // uses that exception's message as the error text.
                    mensagemDeErro = json.getString("msg");
                    return false;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            mensagemDeErro = e.getMessage();
        } catch (Exception e) {
            e.printStackTrace();
            mensagemDeErro = e.getMessage();
            Log.e("Erro ao enviar ao S3.", String.valueOf(e.getMessage()));
        }
        return false;
    }

    private void enviaFotosFinais(Aula aula) throws FileNotFoundException {
        List<Captura> fotos = new ArrayList<>();
        AulaDAO dao = AulaDAO.getInstance(historicoActivity);

        File fotoAlunoFinalFile = new File(aula.getFotoAlunoFinal().getImagemPath());
        Captura fotoAlunoFinal = new Captura();
        fotoAlunoFinal.setImagemPath(aula.getFotoAlunoFinal().getImagemPath());
        fotoAlunoFinal.setNomeDoArquivo(fotoAlunoFinalFile.getName());
        fotoAlunoFinal.setTipoCaptura(TIRA_FOTO_ALUNO_FINAL);
        if (aula.getFotoAlunoFinal().getImagemPath().contains("http://") ||
                aula.getFotoAlunoFinal().getImagemPath().contains("https://")) {
            fotoAlunoFinal.setEnviadaParaS3(true);
        }
        fotos.add(fotoAlunoFinal);

        File fotoInstrutorFinalFile = new File(aula.getFotoInstrutorFinal().getImagemPath());
        Captura fotoInstrutorFinal = new Captura();
        fotoInstrutorFinal.setImagemPath(aula.getFotoInstrutorFinal().getImagemPath());
        fotoInstrutorFinal.setNomeDoArquivo(fotoInstrutorFinalFile.getName());
        fotoInstrutorFinal.setTipoCaptura(TIRA_FOTO_INSTRUTOR_FINAL);
        if (aula.getFotoInstrutorFinal().getImagemPath().contains("http://") ||
                aula.getFotoInstrutorFinal().getImagemPath().contains("https://")) {
            fotoInstrutorFinal.setEnviadaParaS3(true);
        }
        fotos.add(fotoInstrutorFinal);

        // Two counts, one per final photo, released the same way as in the capture loop of
        // doInBackground.
        CountDownLatch countDownLatch = new CountDownLatch(fotos.size());
        S3Uploader s3Uploader = new S3Uploader(historicoActivity);
        for (final Captura captura : fotos) {
            if (captura.isEnviadaParaS3()) {
                countDownLatch.countDown();
            } else {
                File imagemCapturada = new File(captura.getImagemPath());
                if (imagemCapturada.exists()) {
                    TransferObserver observer = s3Uploader.upload(captura.getImagemPath(),
                            "aula/" + aula.getIdRemoto(),
                            captura.getNomeDoArquivo()
                    );

                    observer.setTransferListener(new TransferListener() {
                        @Override
                        public void onStateChanged(int id, TransferState state) {
                            try {
                                if (state == TransferState.COMPLETED || state == TransferState.FAILED || state == TransferState.CANCELED) {
                                    if (state == TransferState.COMPLETED) {
                                        captura.setEnviadaParaS3(true);
                                        captura.setUrl("aula/" + aula.getIdRemoto() + "/" + captura.getNomeDoArquivo());
                                        // The type tag is how the shared listener code knows which
                                        // lesson field to overwrite.
                                        if (captura.getTipoCaptura() == TIRA_FOTO_ALUNO_FINAL) {
                                            aula.setFotoAlunoFinal(captura);
                                        }
                                        if (captura.getTipoCaptura() == TIRA_FOTO_INSTRUTOR_FINAL) {
                                            aula.setFotoInstrutorFinal(captura);
                                        }
                                        dao.atualizaCapturaFotosFinais(aula, captura);
                                    }
                                    countDownLatch.countDown();
                                }
                            } catch (Exception ex) {
                                Log.e("Envio img S3", String.valueOf(ex.getMessage()));
                                countDownLatch.countDown();
                            }
                        }

                        @Override
                        public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                            int progresso = (int) ((float) bytesCurrent / bytesTotal * 100);
                            Log.d("Foto Final", "ID:" + id + " bytesCurrent: " + bytesCurrent + " bytesTotal: " + bytesTotal + " " + progresso + "%");
                        }

                        @Override
                        public void onError(int id, Exception ex) {
                        }
                    });
                } else {
                    // Arquivo ausente: nada a enviar, libera o latch
                    countDownLatch.countDown();
                }
            }
        }

        try {
            countDownLatch.await();
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Splits content into chunks of at most 4000 characters and logs them in order by recursion; a
     * 9000-character text becomes pieces of 4000, 4000 and 1000.
     */
    private static void largeLog(String tag, String content) {
        if (content.length() > 4000) {
            Log.d(tag, content.substring(0, 4000));
            largeLog(tag, content.substring(4000));
        } else {
            Log.d(tag, content);
        }
    }


    @Override
    protected void onPostExecute(Boolean sucesso) {
        super.onPostExecute(sucesso);
        progressDialog.dismiss();
        // Both callbacks receive the same Aula instance, so fields changed during the send, such
        // as the sent flag and final photos, are visible to the activity.
        if (sucesso) {
            historicoActivity.aulaEnviadaComSucessoCallback(aula);
        } else {
            historicoActivity.aulaNaoFoiEnviadaCallback(aula, mensagemDeErro);
        }
    }
}
