/*
 * Finishes a lesson (aula) by uploading its pending photos to S3 and posting the whole lesson as
 * one JSON request on a background thread, behind a modal progress dialog. The AsyncTask lifecycle
 * sets the order: onPreExecute shows the dialog, and doInBackground first blocks until the three
 * final photos are uploaded, so their S3 keys can go into the JSON. It then blocks again on the
 * lesson's captures, then builds and posts the request, and onPostExecute dismisses the dialog and
 * reports to the activity. Each wait uses a CountDownLatch that gets one count per item, released
 * whether the item is skipped, missing or ends in a terminal transfer state. Upload results are
 * written back into the shared Aula and saved through AulaDAO, and the returned Boolean plus
 * mensagemDeErro decide which activity callback runs.
 */
package br.com.galralio.telemetria.task;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import br.com.galralio.telemetria.activity.TrajetoActivity;
import br.com.galralio.telemetria.banco.AulaDAO;
import br.com.galralio.telemetria.modelo.Aula;
import br.com.galralio.telemetria.modelo.Avaliacao;
import br.com.galralio.telemetria.modelo.Captura;
import br.com.galralio.telemetria.modelo.Comportamento;
import br.com.galralio.telemetria.modelo.Infracao;
import br.com.galralio.telemetria.modelo.Localizacao;
import br.com.galralio.telemetria.modelo.Trajeto;
import br.com.galralio.telemetria.util.Global;
import br.com.galralio.telemetria.util.S3Uploader;
import br.com.galralio.telemetria.web.WebClient;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity serves as the Context for the dialog, DAO, uploader and web client, and also
 * receives the result callbacks. The Aula is read and changed on the background thread and then
 * handed back unchanged in identity to the activity.
 */
public class EnviaTrajetoAulaTask extends AsyncTask<Void, Void, Boolean> {

    private static final String TAG = "EnviaTrajetoAulaTask";
    private TrajetoActivity trajetoActivity;
    private Aula aula;

    /**
     * These tags are stored as tipoCaptura on the final-photo captures built in enviaFotosFinais.
     * The upload callback compares against them to pick which Aula setter receives the uploaded
     * capture.
     */
    private static final int TIRA_FOTO_INSTRUTOR_FINAL = 923;
    private static final int TIRA_FOTO_ALUNO_FINAL = 956;
    private static final int TIRA_FOTO_PLACA_FINAL = 957;
    private ProgressDialog progressDialog;
    /**
     * Set only on failure paths. It keeps its prior value, null on a fresh task, when the response
     * lacks "ret", so the failure callback can receive null.
     */
    private String mensagemDeErro;

    /**
     * Only stores references. A null aula is accepted here, but doInBackground dereferences it at
     * once, so it ends in the generic catch with a false result.
     */
    public EnviaTrajetoAulaTask(TrajetoActivity trajetoActivity, Aula aula) {
        this.trajetoActivity = trajetoActivity;
        this.aula = aula;
        Log.d(TAG, "Task initialized with aula ID: " + (aula != null ? aula.getIdRemoto() : "null"));
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Log.d(TAG, "onPreExecute: Starting progress dialog");
        // The dialog is non-cancelable so the user cannot dismiss it while the background thread
        // is blocked on uploads and the network call. Only onPostExecute dismisses it.
        progressDialog = new ProgressDialog(trajetoActivity);
        progressDialog.setMessage("Enviando aula para o servidor");
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Log.d(TAG, "doInBackground: Starting background task");
        // The DAO reference is captured by the upload listeners, which persist each finished
        // capture, so it has to stay effectively final.
        AulaDAO instance = AulaDAO.getInstance(trajetoActivity);
        WebClient client = new WebClient(trajetoActivity);
        
        try {
            Log.d(TAG, "doInBackground: Building JSON object");
            JSONObject requisicao = new JSONObject();
            JSONObject aulaJson = new JSONObject();
            aulaJson.put("id", aula.getIdRemoto());
            aulaJson.put("velocidade_maxima", aula.getVelocidadeMaxima());
            aulaJson.put("velocidade_media", aula.getVelocidadeMedia());
            aulaJson.put("dt_inicio", aula.getInicioFormatado());
            aulaJson.put("dt_fim", aula.getFimFormatado());
            // The initial photo URLs are read before any upload step. A missing photo or URL
            // becomes an empty string, so the key is always present in the JSON.
            aulaJson.put("foto_instrutor", (aula.getFotoInstrutor() != null && aula.getFotoInstrutor().getUrl() != null) ? aula.getFotoInstrutor().getUrl() : "");
            aulaJson.put("foto_aluno", (aula.getFotoAluno() != null && aula.getFotoAluno().getUrl() != null) ? aula.getFotoAluno().getUrl() : "");

            Log.d(TAG, "doInBackground: Sending final photos to S3");
            // This has to run before the final-photo keys are read below. On a completed upload
            // its listener replaces the Aula's final photo with a capture carrying the new S3 key.
            // If an upload fails or is skipped, the original photo object stays, and its URL, or
            // "", is sent.
            enviaFotosFinais(aula);

            aulaJson.put("foto_instrutor_final", (aula.getFotoInstrutorFinal() != null && aula.getFotoInstrutorFinal().getUrl() != null) ? aula.getFotoInstrutorFinal().getUrl() : "");
            aulaJson.put("foto_aluno_final", (aula.getFotoAlunoFinal() != null && aula.getFotoAlunoFinal().getUrl() != null) ? aula.getFotoAlunoFinal().getUrl() : "");

            aulaJson.put("duracao", aula.getDuracaoFormatada());
            // getTrajeto() must be non-null here and again when locations are listed. A null value
            // throws, which lands in the generic catch.
            aulaJson.put("distancia", aula.getTrajeto().getDistancia());
            aulaJson.put("obs_trajeto", aula.getObservacao());
            aulaJson.put("km_final", aula.getKmFinal());
            // recuperada is sent as 1 or 0, while placa_digitada is sent as a JSON boolean.
            aulaJson.put("recuperada", aula.isRecuperada() ? 1 : 0);
            aulaJson.put("placa_digitada", aula.isPlacaIsDigit());
            aulaJson.put("info_cancelamento", aula.getJustificativaEncerramento());

            // Holds up to seven OBD readings (initial, trajeto 1 to 5, final), in that order. Each
            // one is added only when its hora is non-null. For example, with only the initial and
            // final readings set, the array has two entries.
            JSONArray leiturasObd = new JSONArray();

            if(aula.getLeituraObdInicial() != null) {
                JSONObject leituraJson = new JSONObject();
                leituraJson.put("hora", aula.getLeituraObdInicial());
                // A null confirmation Boolean is treated as not confirmed, so confirmado is 1 only
                // for a non-null true.
                leituraJson.put("confirmado", aula.getLeituraObdInicialConfirmada() != null && aula.getLeituraObdInicialConfirmada() ? 1 : 0);
                leituraJson.put("chassi", aula.getChassiInicial() != null ? aula.getChassiInicial() : "");
                leiturasObd.put(leituraJson);
            }

            if(aula.getLeituraObdTrajeto1() != null) {
                JSONObject leituraJson = new JSONObject();
                leituraJson.put("hora", aula.getLeituraObdTrajeto1());
                leituraJson.put("confirmado", aula.getLeituraObdTrajeto1Confirmada() != null && aula.getLeituraObdTrajeto1Confirmada() ? 1 : 0);
                leituraJson.put("chassi", aula.getChassi1() != null ? aula.getChassi1() : "");
                leiturasObd.put(leituraJson);
            }

            if(aula.getLeituraObdTrajeto2() != null) {
                JSONObject leituraJson = new JSONObject();
                leituraJson.put("hora", aula.getLeituraObdTrajeto2());
                leituraJson.put("confirmado", aula.getLeituraObdTrajeto2Confirmada() != null && aula.getLeituraObdTrajeto2Confirmada() ? 1 : 0);
                leituraJson.put("chassi", aula.getChassi2() != null ? aula.getChassi2() : "");
                leiturasObd.put(leituraJson);
            }
            
            if(aula.getLeituraObdTrajeto3() != null) {
                JSONObject leituraJson = new JSONObject();
                leituraJson.put("hora", aula.getLeituraObdTrajeto3());
                leituraJson.put("confirmado", aula.getLeituraObdTrajeto3Confirmada() != null && aula.getLeituraObdTrajeto3Confirmada() ? 1 : 0);
                leituraJson.put("chassi", aula.getChassi3() != null ? aula.getChassi3() : "");
                leiturasObd.put(leituraJson);
            }

            if(aula.getLeituraObdTrajeto4() != null) {
                JSONObject leituraJson = new JSONObject();
                leituraJson.put("hora", aula.getLeituraObdTrajeto4());
                leituraJson.put("confirmado", aula.getLeituraObdTrajeto4Confirmada() != null && aula.getLeituraObdTrajeto4Confirmada() ? 1 : 0);
                leituraJson.put("chassi", aula.getChassi4() != null ? aula.getChassi4() : "");
                leiturasObd.put(leituraJson);
            }

            if(aula.getLeituraObdTrajeto5() != null) {
                JSONObject leituraJson = new JSONObject();
                leituraJson.put("hora", aula.getLeituraObdTrajeto5());
                leituraJson.put("confirmado", aula.getLeituraObdTrajeto5Confirmada() != null && aula.getLeituraObdTrajeto5Confirmada() ? 1 : 0);
                leituraJson.put("chassi", aula.getChassi5() != null ? aula.getChassi5() : "");
                leiturasObd.put(leituraJson);
            }


            if(aula.getLeituraObdFinal() != null) {
                JSONObject leituraJson = new JSONObject();
                leituraJson.put("hora", aula.getLeituraObdFinal());
                leituraJson.put("confirmado", aula.getLeituraObdFinalConfirmada() != null && aula.getLeituraObdFinalConfirmada() ? 1 : 0);
                leituraJson.put("chassi", aula.getChassiFinal() != null ? aula.getChassiFinal() : "");
                leiturasObd.put(leituraJson);
            }

            aulaJson.put("lista_obd", leiturasObd);

            // The plate keys are omitted entirely, not sent empty, when the plate check is off.
            // The final plate URL is read after enviaFotosFinais, so it can carry a freshly
            // uploaded key.
            if(aula.isCheckPlaca()) {
                aulaJson.put("foto_placa", (aula.getFotoPlaca() != null && aula.getFotoPlaca().getUrl() != null) ? aula.getFotoPlaca().getUrl() : "");
                aulaJson.put("foto_placa_final", (aula.getFotoPlacaFinal() != null && aula.getFotoPlacaFinal().getUrl() != null) ? aula.getFotoPlacaFinal().getUrl() : "");
            }

            JSONArray trajetoJson = new JSONArray();
            Trajeto trajeto = aula.getTrajeto();
            Log.d(TAG, "doInBackground: Processing trajeto with " + trajeto.getLocalizacoes().size() + " locations");
            
            // Locations are sent in list order, each with lat, long, timestamp and instantaneous
            // speed.
            for (Localizacao localizacao : trajeto.getLocalizacoes()) {
                JSONObject localizacaoJson = new JSONObject();
                localizacaoJson.put("lat", localizacao.getLatLng().latitude);
                localizacaoJson.put("long", localizacao.getLatLng().longitude);
                localizacaoJson.put("dt_momento", localizacao.getDataFormatada());
                localizacaoJson.put("velocidade_instantanea", localizacao.getVelocidadeInstantanea());
                trajetoJson.put(localizacaoJson);
            }

            aulaJson.put("trajeto", trajetoJson);

            JSONArray capturasJson = new JSONArray();
            List<Captura> capturas = aula.getCapturas();
            Log.d(TAG, "doInBackground: Processing " + (capturas != null ? capturas.size() : 0) + " capturas");
            // The count equals the list size, so every branch of the loop below must count down
            // once for each element, null entries included, or await never returns. A null list
            // gives a count of zero, and the await is skipped entirely.
            CountDownLatch countDownLatch = new CountDownLatch(capturas != null ? capturas.size() : 0);
            S3Uploader uploader = new S3Uploader(trajetoActivity);

            if (capturas != null) {
                // Log all captures to debug
                for (int i = 0; i < capturas.size(); i++) {
                    Captura captura = capturas.get(i);
                    Log.d(TAG, "doInBackground: Captura " + i + " is " + (captura != null ? "not null" : "null"));
                }

                for (final Captura captura : capturas) {
                    // A null element still releases its count, to keep the latch total matched to
                    // the list size.
                    if (captura == null) {
                        Log.w(TAG, "doInBackground: Skipping null captura");
                        countDownLatch.countDown();
                        continue;
                    }
                    
                    // Captures already marked as sent are not uploaded again. Their stored URL is
                    // reused when the JSON is built.
                    if(!captura.isEnviadaParaS3()) {
                        String imagePath = captura.getImagemPath() != null ? captura.getImagemPath() : "";
                        Log.d(TAG, "doInBackground: Processing captura with path: " + imagePath);
                        
                        // A null path was turned into "", and File("").exists() is false, so a
                        // capture without a path takes the missing-file branch and releases its
                        // count.
                        File imageFile = new File(imagePath);
                        if (imageFile.exists()) {
                            Log.d(TAG, "doInBackground: Uploading file to S3: " + imagePath);
                            // The object goes under the folder "aula/<remote id>" with the
                            // capture's file name. The listener is attached to the returned
                            // transfer, so the count is released from the callback rather than
                            // here.
                            uploader.upload(imagePath, "aula/" + aula.getIdRemoto(), captura.getNomeDoArquivo()).setTransferListener(new TransferListener() {
                                @Override
                                public void onStateChanged(int id, TransferState state) {
                                    try {
                                        // Intermediate states such as in progress are ignored.
                                        // Only the terminal states release the latch.
                                        if (state.equals(TransferState.COMPLETED) || state.equals(TransferState.FAILED) || state.equals(TransferState.CANCELED)) {
                                            if (state.equals(TransferState.COMPLETED)) {
                                                Log.d(TAG, "S3 Upload completed: " + captura.getNomeDoArquivo());
                                                captura.setEnviadaParaS3(true);
                                                // The stored URL is the object key built from the
                                                // same folder and name given to upload. For example,
                                                // remote id 42 and file "c1.jpg" give
                                                // "aula/42/c1.jpg".
                                                captura.setUrl("aula/" + aula.getIdRemoto() + "/" + captura.getNomeDoArquivo());
                                                // Persisting the sent flag means a later run skips
                                                // this capture through the already-sent branch.
                                                instance.atualizaStatusDaCaptura(captura);
                                            } else {
                                                Log.w(TAG, "S3 Upload failed: " + captura.getNomeDoArquivo());
                                            }
                                            countDownLatch.countDown();
                                        }
                                    } catch (Exception e) {
                                        Log.e(TAG, "S3 Upload error: " + e.getMessage(), e);
                                        Global.Log(trajetoActivity, "Erro no envio de capturas ao S3: " + e.getMessage());
                                        countDownLatch.countDown();
                                    }
                                }

                                @Override
                                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                                    // The ratio is taken in float before scaling. For example, 512
                                    // of 2048 bytes gives 0.25 × 100 = 25%.
                                    int percentage = (int) ((float) bytesCurrent / (float) bytesTotal * 100);
                                    Log.d(TAG, "S3 Upload progress - ID: " + id + ", " + percentage + "%");
                                }

                                @Override
                                public void onError(int id, Exception ex) {
                                    // The FAILED state that follows every error releases the latch.
                                    Log.e(TAG, "S3 Upload error for ID " + id + ": " + ex.getMessage(), ex);
                                }
                            });
                        } else {
                            Log.w(TAG, "doInBackground: File does not exist: " + imagePath);
                            countDownLatch.countDown();
                        }
                    } else {
                        Log.d(TAG, "doInBackground: Captura already sent to S3: " + captura.getUrl());
                        countDownLatch.countDown();
                    }
                }
                
                Log.d(TAG, "doInBackground: Waiting for S3 uploads to complete");
                try {
                    // Blocks the background thread until every capture is accounted for, so the
                    // JSON below sees the URLs that the completed uploads set.
                    countDownLatch.await();
                } catch (InterruptedException e) {
                    Log.e(TAG, "Interrupted while waiting for S3 uploads: " + e.getMessage(), e);
                    // An interrupt abandons the send without posting, leaving mensagemDeErro as it
                    // was.
                    return false;
                }
            } else {
                Log.w(TAG, "doInBackground: Capturas list is null");
            }

            // Built after the await so uploaded captures carry their new keys. A capture whose
            // upload failed is still listed, with its old URL or "".
            if (capturas != null) {
                for (Captura captura : capturas) {
                    if (captura != null) {
                        JSONObject capturaJson = new JSONObject();
                        capturaJson.put("camera", captura.getTipoFoto());
                        capturaJson.put("url", captura.getUrl() != null ? captura.getUrl() : "");
                        capturasJson.put(capturaJson);
                    }
                }
            }

            aulaJson.put("capturas", capturasJson);
            List<Avaliacao> avaliacoes = aula.getAvaliacoes();
            JSONArray avaliacoesJson = new JSONArray();
            Log.d(TAG, "doInBackground: Processing " + (avaliacoes != null ? avaliacoes.size() : 0) + " avaliacoes");
            
            if (avaliacoes != null) {
                for (Avaliacao avaliacao : avaliacoes) {
                    // Every non-null evaluation is sent, with its code and grade.
                    if (avaliacao != null) {
                        JSONObject avaliacaoJson = new JSONObject();
                        avaliacaoJson.put("cod", avaliacao.getCodigo());
                        avaliacaoJson.put("nota", avaliacao.getNota());
                        avaliacoesJson.put(avaliacaoJson);
                    }
                }
            }

            aulaJson.put("avaliacoes", avaliacoesJson);

            List<Infracao> infracoes = aula.getInfracoes();
            JSONArray infracoesJson = new JSONArray();
            Log.d(TAG, "doInBackground: Processing " + (infracoes != null ? infracoes.size() : 0) + " infracoes");
            
            if (infracoes != null) {
                for (Infracao infracao : infracoes) {
                    // Only recognized infractions are sent, and the same filter applies to
                    // behaviours below.
                    if (infracao != null && infracao.isReconhecido()) {
                        JSONObject infracaoJson = new JSONObject();
                        infracaoJson.put("cod", infracao.getCodigo());
                        infracaoJson.put("desdobramento", infracao.getCodigoDesdobramento());
                        infracaoJson.put("dt_momento", infracao.getMomentoFormatado());
                        infracoesJson.put(infracaoJson);
                    }
                }
            }

            aulaJson.put("infracoes", infracoesJson);

            List<Comportamento> comportamentos = aula.getComportamentos();
            JSONArray comportamentosJson = new JSONArray();
            Log.d(TAG, "doInBackground: Processing " + (comportamentos != null ? comportamentos.size() : 0) + " comportamentos");
            
            if (comportamentos != null) {
                for (Comportamento comportamento : comportamentos) {
                    if (comportamento != null && comportamento.isReconhecido()) {
                        JSONObject comportamentoJson = new JSONObject();
                        comportamentoJson.put("cod", comportamento.getCodigo());
                        comportamentoJson.put("nome", comportamento.getNome());
                        comportamentoJson.put("dt_momento", comportamento.getMomentoFormatado());
                        comportamentosJson.put(comportamentoJson);
                    }
                }
            }

            aulaJson.put("comportamentos", comportamentosJson);

            requisicao.put("aula", aulaJson);

            // The full request goes to logcat in chunks through largeLog and also to the app log
            // via Global.Log.
            largeLog(TAG, "JSON Enviado = " + requisicao);
            Global.Log(this.trajetoActivity, TAG + " - JSON a ser Enviado = " + requisicao);

            Log.d(TAG, "doInBackground: Sending JSON to server");
            // The whole lesson goes in a single post to the "finalizatrajeto" endpoint, and the
            // reply is taken as a string.
            String resposta = client.post(requisicao.toString(), "finalizatrajeto");

            Global.Log(this.trajetoActivity, TAG + " - JSON Recebido = " + resposta);
            Log.d(TAG, "doInBackground: Server response = " + resposta);

            // A reply that is not a JSON object throws JSONException, which becomes mensagemDeErro
            // below.
            JSONObject respostaJson = new JSONObject(resposta);

            if(respostaJson.has("ret")) {
                // "ret" is read as a string and parsed, so a numeric 1 or the text "1" both mean
                // success. Non-numeric text throws NumberFormatException, which the generic catch
                // handles.
                int resultado = Integer.valueOf(respostaJson.getString("ret"));

                // Any other value rejects the lesson, and "msg" becomes the error. For example,
                // {"ret":"0","msg":"x"} returns false with the message "x". A missing "msg"
                // throws, and the JSON catch supplies its message instead.
                if(resultado!=1) {
                    Log.w(TAG, "doInBackground: Server returned error: " + respostaJson.getString("msg"));
                    // The rejected state is set only on the in-memory Aula, and only the success
                    // path below persists the sent status.
                    aula.setEnviada(false);
                    mensagemDeErro = respostaJson.getString("msg");
                    return false;
                }

                Log.d(TAG, "doInBackground: Aula sent successfully");
                aula.setEnviada(true);
                // The sent status is saved only after the server confirms, so a failed post leaves
                // the stored lesson unsent for a retry.
                instance.atualizaStatusDeEnvioDaAula(aula);

            } else {
                Log.w(TAG, "doInBackground: Invalid server response");
                return false;
            }

            return true;

        } catch (JSONException e) {
            // Covers errors both in building the request and in parsing the reply. The exception
            // text becomes the message shown through the failure callback.
            Log.e(TAG, "JSON error: " + e.getMessage(), e);
            mensagemDeErro = e.getMessage();
            return false;
        } catch (Exception e) {
            // Catches everything else, including a FileNotFoundException from enviaFotosFinais, a
            // null aula or trajeto, and a non-numeric "ret".
            Log.e(TAG, "Unexpected error: " + e.getMessage(), e);
            mensagemDeErro = e.getMessage();
            return false;
        }
    }

    /**
     * Wraps the Aula's three final photos (student, instructor, plate) as new Captura objects,
     * uploads those with a local file, and waits for all three before returning. A completed
     * upload replaces the matching photo on the Aula and is persisted through the DAO. An
     * interrupt during the wait is only logged, so the caller continues with whatever has
     * finished.
     */
    private void enviaFotosFinais(Aula aula) throws FileNotFoundException {
        Log.d(TAG, "enviaFotosFinais: Starting to send final photos");
        List<Captura> fotosFinais = new ArrayList<>();
        AulaDAO instance = AulaDAO.getInstance(trajetoActivity);

        String imagePath;
        // A missing photo or path becomes "", which is later skipped as an empty path.
        imagePath = aula.getFotoAlunoFinal() != null && aula.getFotoAlunoFinal().getImagemPath() != null ? aula.getFotoAlunoFinal().getImagemPath(): "";
        Captura fotoAlunoFinal = new Captura();
        fotoAlunoFinal.setImagemPath(imagePath);
        File file = new File(imagePath);
        // The placeholder name is only set when the file is absent, and such a capture is never
        // uploaded, so the name reaches no upload.
        fotoAlunoFinal.setNomeDoArquivo(file.exists() ? file.getName() : "foto_aluno_final_vazia.jpg");
        fotoAlunoFinal.setTipoCaptura(TIRA_FOTO_ALUNO_FINAL);
        
        // Verificar se a foto já foi enviada ao S3
        if(imagePath.contains("http://") || imagePath.contains("https://")) {
            // A path that already holds an http or https URL counts as sent and is skipped. An
            // empty path is marked unsent and then skipped by the empty-path check. Any other path
            // keeps the flag that the new Captura starts with.
            fotoAlunoFinal.setEnviadaParaS3(true);
        } else if(imagePath.isEmpty()) {
            fotoAlunoFinal.setEnviadaParaS3(false);
        }
        
        fotosFinais.add(fotoAlunoFinal);
        Log.d(TAG, "enviaFotosFinais: Added fotoAlunoFinal with path: " + imagePath);

        imagePath = aula.getFotoInstrutorFinal() != null && aula.getFotoInstrutorFinal().getImagemPath() != null ? aula.getFotoInstrutorFinal().getImagemPath(): "";
        Captura fotoInstrutorFinal = new Captura();
        fotoInstrutorFinal.setImagemPath(imagePath);
        file = new File(imagePath);
        fotoInstrutorFinal.setNomeDoArquivo(file.exists() ? file.getName() : "foto_instrutor_final_vazia.jpg");
        fotoInstrutorFinal.setTipoCaptura(TIRA_FOTO_INSTRUTOR_FINAL);
        
        // Verificar se a foto já foi enviada ao S3
        if(imagePath.contains("http://") || imagePath.contains("https://")) {
            fotoInstrutorFinal.setEnviadaParaS3(true);
        } else if(imagePath.isEmpty()) {
            fotoInstrutorFinal.setEnviadaParaS3(false);
        }
        
        fotosFinais.add(fotoInstrutorFinal);
        Log.d(TAG, "enviaFotosFinais: Added fotoInstrutorFinal with path: " + imagePath);

        imagePath = aula.getFotoPlacaFinal() != null && aula.getFotoPlacaFinal().getImagemPath() != null ? aula.getFotoPlacaFinal().getImagemPath(): "";
        Captura fotoPlacaFinal = new Captura();
        fotoPlacaFinal.setImagemPath(imagePath);
        file = new File(imagePath);
        fotoPlacaFinal.setNomeDoArquivo(file.exists() ? file.getName() : "foto_placa_final_vazia.jpg");
        fotoPlacaFinal.setTipoCaptura(TIRA_FOTO_PLACA_FINAL);
        
        // Verificar se a foto já foi enviada ao S3
        if(imagePath.contains("http://") || imagePath.contains("https://")) {
            fotoPlacaFinal.setEnviadaParaS3(true);
        } else if(imagePath.isEmpty()) {
            fotoPlacaFinal.setEnviadaParaS3(false);
        }
        
        fotosFinais.add(fotoPlacaFinal);
        Log.d(TAG, "enviaFotosFinais: Added fotoPlacaFinal with path: " + imagePath);

        // The list always holds three non-null captures, so the count is three and each capture
        // must release one count.
        CountDownLatch countDownLatch = new CountDownLatch(fotosFinais.size());
        S3Uploader uploader = new S3Uploader(trajetoActivity);

        for (final Captura captura : fotosFinais) {
            if (captura == null) {
                Log.w(TAG, "enviaFotosFinais: Skipping null captura");
                countDownLatch.countDown();
                continue;
            }
            
            if(!captura.isEnviadaParaS3()) {
                // The emptiness check comes before building a File, so photos that were never
                // taken release their count without touching the filesystem.
                if(!captura.getImagemPath().isEmpty()) {
                    File imageFile = new File(captura.getImagemPath());
                    if (imageFile.exists()) {
                        Log.d(TAG, "enviaFotosFinais: Uploading file to S3: " + captura.getImagemPath());
                        // Uses the same folder layout as the lesson captures, so the final photos
                        // live beside them under the lesson's remote id.
                        uploader.upload(captura.getImagemPath(), "aula/" + aula.getIdRemoto(), captura.getNomeDoArquivo()).setTransferListener(new TransferListener() {
                            @Override
                            public void onStateChanged(int id, TransferState state) {
                                try {
                                    if (state.equals(TransferState.COMPLETED) || state.equals(TransferState.FAILED) || state.equals(TransferState.CANCELED)) {
                                        if (state.equals(TransferState.COMPLETED)) {
                                            Log.d(TAG, "enviaFotosFinais: S3 Upload completed: " + captura.getNomeDoArquivo());
                                            captura.setEnviadaParaS3(true);
                                            // The key is set before the capture replaces the
                                            // Aula's photo, so the caller reads this key as
                                            // foto_*_final.
                                            captura.setUrl("aula/" + aula.getIdRemoto() + "/" + captura.getNomeDoArquivo());
                                            
                                            // update the matching final photo on the aula
                                            if(captura.getTipoCaptura() == TIRA_FOTO_ALUNO_FINAL) {
                                                // Matching on tipoCaptura works because each capture
                                                // was tagged with exactly one of the three constants
                                                // when it was built.
                                                aula.setFotoAlunoFinal(captura);
                                            }

                                            if(captura.getTipoCaptura() == TIRA_FOTO_INSTRUTOR_FINAL) {
                                                aula.setFotoInstrutorFinal(captura);
                                            }

                                            if(captura.getTipoCaptura() == TIRA_FOTO_PLACA_FINAL) {
                                                aula.setFotoPlacaFinal(captura);
                                            }

                                            // Persists the replaced final photo for this Aula, so
                                            // the uploaded state survives beyond this task.
                                            instance.atualizaCapturaFotosFinais(aula, captura);
                                            
                                        } else {
                                            Log.w(TAG, "enviaFotosFinais: S3 Upload failed: " + captura.getNomeDoArquivo());
                                        }
                                        countDownLatch.countDown();
                                    }
                                } catch (Exception e) {
                                    Log.e(TAG, "enviaFotosFinais: S3 Upload error: " + e.getMessage(), e);
                                    countDownLatch.countDown();
                                }
                            }

                            @Override
                            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                                // The percentage is computed in float. For example, 300 of 1200
                                // bytes gives 25%.
                                int percentage = (int) ((float) bytesCurrent / (float) bytesTotal * 100);
                                Log.d(TAG, "enviaFotosFinais: S3 Upload progress - ID: " + id + ", " + percentage + "%");
                            }

                            @Override
                            public void onError(int id, Exception ex) {
                                // The FAILED state that follows every error releases the latch.
                                Log.e(TAG, "enviaFotosFinais: S3 Upload error for ID " + id + ": " + ex.getMessage(), ex);
                            }
                        });
                    } else {
                        Log.w(TAG, "enviaFotosFinais: File does not exist: " + captura.getImagemPath());
                        countDownLatch.countDown();
                    }
                } else {
                    Log.d(TAG, "enviaFotosFinais: Skipping empty path for captura");
                    countDownLatch.countDown();
                }
            } else {
                Log.d(TAG, "enviaFotosFinais: Captura already sent to S3: " + captura.getUrl());
                countDownLatch.countDown();
            }
        }
        
        Log.d(TAG, "enviaFotosFinais: Waiting for S3 uploads to complete");
        try {
            // The interrupt is logged and swallowed, so control returns to doInBackground, which
            // keeps building the request with whatever photos finished.
            countDownLatch.await();
        } catch (InterruptedException e) {
            Log.e(TAG, "enviaFotosFinais: Interrupted while waiting for S3 uploads: " + e.getMessage(), e);
        }
        
        Log.d(TAG, "enviaFotosFinais: Finished sending final photos");
    }

    /**
     * Splits long text into consecutive 4000-character log entries, since Android's log truncates
     * very long messages. For example, a 9500-character string is logged as entries of 4000, 4000
     * and 1500 characters.
     */
    private static void largeLog(String tag, String content) {
        if (content.length() > 4000) {
            Log.d(tag, content.substring(0, 4000));
            // Recursion depth grows by one for each 4000-character chunk of the content.
            largeLog(tag, content.substring(4000));
        } else {
            Log.d(tag, content);
        }
    }

    @Override
    protected void onPostExecute(Boolean isAulaEnviada) {
        super.onPostExecute(isAulaEnviada);
        Log.d(TAG, "onPostExecute: Task completed with result: " + isAulaEnviada);
        
        // The dialog is dismissed before either callback, so the activity can show its own UI
        // without the modal overlay.
        progressDialog.dismiss();

        if (isAulaEnviada) {
            Log.d(TAG, "onPostExecute: Calling aulaEnviadaComSucessoCallback");
            trajetoActivity.aulaEnviadaComSucessoCallback(aula);
        } else {
            Log.w(TAG, "onPostExecute: Calling aulaNaoFoiEnviadaCallback with error: " + mensagemDeErro);
            // Passes the message set by the failing path, which can be null when the server reply
            // lacked "ret".
            trajetoActivity.aulaNaoFoiEnviadaCallback(aula, mensagemDeErro);
        }
    }
}
