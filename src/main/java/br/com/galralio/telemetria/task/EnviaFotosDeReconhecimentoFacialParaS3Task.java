/*
 * Uploads the student, instructor and, when present, plate captures to S3 under the "validacao"
 * folder, and waits for all of them before telling the activity the outcome. doInBackground starts
 * one transfer per capture; every transfer shares one CountDownLatch sized to the number of
 * transfers, and the method then blocks on it. Each listener marks its capture as sent and sets
 * its url when the transfer completes, and counts the latch down on any final state. Success means
 * every started transfer ended COMPLETED, read back from the captures' flags. onPostExecute then
 * passes the student and instructor captures to fotosEnviadasComSucesso or fotosNaoEnviadas.
 */
package br.com.galralio.telemetria.task;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import br.com.galralio.telemetria.activity.ConfiguradorAulaActivity;
import br.com.galralio.telemetria.modelo.Captura;
import br.com.galralio.telemetria.util.S3Uploader;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;

import java.util.concurrent.CountDownLatch;

public class EnviaFotosDeReconhecimentoFacialParaS3Task extends AsyncTask<Void, Void, Boolean> {

    private ProgressDialog progressDialog;
    private ConfiguradorAulaActivity activity;
    private Captura capturaInstrutor;
    private Captura capturaAluno;
    /**
     * Optional. When null, only two uploads are made and the plate is left out of the success
     * check.
     */
    private Captura capturaPlaca;


    public EnviaFotosDeReconhecimentoFacialParaS3Task(ConfiguradorAulaActivity activity, Captura capturaInstrutor, Captura capturaAluno, Captura capturaPlaca) {
        this.activity = activity;
        this.capturaInstrutor = capturaInstrutor;
        this.capturaAluno = capturaAluno;
        this.capturaPlaca = capturaPlaca;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage("Enviando fotos para o servidor");
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        // Se capturaPlaca != null, temos 3 uploads
        final int totalUploads =      (capturaPlaca != null)? 3: 2;

        final CountDownLatch latch = new CountDownLatch(totalUploads); // Recebe o total de imagens que devem ter um upload
        final S3Uploader s3Uploader = new S3Uploader(activity);

        // Validar apenas fotos obrigatórias
        if (capturaAluno == null || capturaInstrutor == null) {
            Log.e("EnvioFotosTask", "Capturas obrigatórias ausentes!");
            return false;
        }

        enviaFotoParaS3(s3Uploader, capturaAluno, latch, "Foto Aluno");
        enviaFotoParaS3(s3Uploader, capturaInstrutor, latch, "Foto Instrutor");

        if (capturaPlaca != null) {
            enviaFotoParaS3(s3Uploader, capturaPlaca, latch, "Foto Placa");
        }

        try {
            // Blocks the background thread until every listener has seen COMPLETED, FAILED or
            // CANCELED. Listeners write the capture flags before counting down, so the reads below
            // see those values.
            latch.await(); // Aguarda todos os envios
            // Construção de uma lógica condicional para ver se a operação enviou com sucesso
            boolean sucesso = capturaInstrutor.isEnviadaParaS3() && capturaAluno.isEnviadaParaS3();
            if (capturaPlaca != null) {
                sucesso = sucesso && capturaPlaca.isEnviadaParaS3();
            }
            return sucesso;
        } catch (InterruptedException e) {
            Log.e("EnvioFotosTask", "Aguardando uploads foi interrompido: " + e.getMessage());
            return false;
        }
    }

    /**
     * Starts an upload of the capture's local image under the key "validacao/" plus its file name.
     * The attached listener records the result on the capture and releases one latch count.
     */
    private void enviaFotoParaS3(S3Uploader s3Uploader, Captura captura, CountDownLatch latch, String tag) {

        s3Uploader.upload(captura.getImagemPath(), "validacao", captura.getNomeDoArquivo())
                .setTransferListener(new TransferListener() {
                    @Override
                    public void onStateChanged(int id, TransferState transferState) {
                        // Only final states count down, so each transfer releases the latch once;
                        // intermediate states are ignored.
                        if (transferState == TransferState.COMPLETED || transferState == TransferState.FAILED || transferState == TransferState.CANCELED) {
                            if (transferState == TransferState.COMPLETED) {
                                captura.setEnviadaParaS3(true);
                                captura.setUrl("validacao/" + captura.getNomeDoArquivo());
                            }
                            latch.countDown(); // sinaliza qure essa foto foi enviado
                        }
                    }

                    @Override
                    public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                        // Percentage of bytes sent; for example, 512 of 2048 bytes logs 25.0%.
                        float percentage = ((float) bytesCurrent / (float) bytesTotal) * 100;
                        Log.d(tag, "ID:" + id + " Progresso: " + percentage + "%");
                    }

                    @Override
                    public void onError(int id, Exception e) {
                        Log.e(tag, "Erro ao enviar: " + e.getMessage());
                    }


                });
    }

    @Override
    protected void onPostExecute(Boolean sucesso) {
        super.onPostExecute(sucesso);
        progressDialog.dismiss();

        // The plate capture is not passed to either activity callback; on success it is only
        // logged.
        if (sucesso) {
            activity.fotosEnviadasComSucesso(capturaAluno, capturaInstrutor);
            if (capturaPlaca != null) Log.i("EnvioFotosTask", "Foto da placa enviada com sucesso!");
        } else {
            activity.fotosNaoEnviadas(capturaAluno, capturaInstrutor);
            Log.e("EnvioFotosTask", "Falha no envio de fotos!");
        }
    }
}
