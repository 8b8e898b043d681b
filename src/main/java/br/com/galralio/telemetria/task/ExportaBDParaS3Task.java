/*
 * Uploads the exported database file to S3 under the "relatorio" folder and reports "1" or "0" to
 * the parameters activity. doInBackground starts the transfer and blocks on a one-count latch,
 * which the listener releases on COMPLETED, FAILED or CANCELED. The ExportaBD object's sent flag,
 * set only on COMPLETED, then gives the result. On success, onPostExecute also records the file
 * path on the activity's oExportBD before calling RetornoExportacaoRelatorio.
 */
package br.com.galralio.telemetria.task;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import br.com.galralio.telemetria.activity.ParametrosActivty;
import br.com.galralio.telemetria.modelo.ExportaBD;
import br.com.galralio.telemetria.util.S3Uploader;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;

import java.util.concurrent.CountDownLatch;

public class ExportaBDParaS3Task extends AsyncTask<Void, Void, Boolean> {

    private ProgressDialog progressDialog;
    private ParametrosActivty activity;
    /**
     * Shared with the listener, which sets its sent flag and url before counting the latch down.
     */
    private ExportaBD bd;

    public ExportaBDParaS3Task(ParametrosActivty activity, ExportaBD bd) {
        this.activity = activity;
        this.bd = bd;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        this.progressDialog = new ProgressDialog(this.activity);
        progressDialog.setMessage("Enviando relatório para o servidor");
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected Boolean doInBackground(Void... voids) {

        // One count for the single upload.
        final CountDownLatch latch = new CountDownLatch(1);
        final S3Uploader uploader = new S3Uploader(activity);

        uploader.upload(bd.getBDPath(), "relatorio", bd.getBDName()).setTransferListener(new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {
                if (state == TransferState.COMPLETED || state == TransferState.FAILED || state == TransferState.CANCELED) {
                    if (state == TransferState.COMPLETED) {
                        bd.setEnviadoParaS3(true);
                        bd.setUrl("relatorio/" + bd.getBDName());
                    }
                    // Sinaliza que este upload terminou, com sucesso, falha ou cancelamento
                    latch.countDown();
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                // For example, 1024 of 4096 bytes logs 25%, truncated to an int.
                float percentage = ((float) bytesCurrent / (float) bytesTotal) * 100;
                Log.d("Exportação BD", "ID:" + id + " bytesCurrent: " + bytesCurrent + " bytesTotal: " + bytesTotal + " " + (int) percentage + "%");

            }

            @Override
            public void onError(int i, Exception e) {

            }
        });


        // Bloqueia o Task até que o upload seja completado
        try {
            // Blocks until a final state is reached. If the wait is interrupted, the stack trace
            // is printed and false is returned.
            latch.await();
            if(bd.isEnviadoParaS3()){
                // Envio bem sucedido
                return true;
            }else{
                // Falha no envio
                return false;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean sucesso) {
        super.onPostExecute(sucesso);
        progressDialog.dismiss();

        if (sucesso) {
            // The activity's export object gets "/relatorio/" plus the file name, with a leading
            // slash. The url set on bd inside the listener is "relatorio/" plus the file name.
            activity.oExportBD.setUrl("/relatorio/"+bd.getBDName());
            activity.RetornoExportacaoRelatorio("1");
        }
        else{
            activity.RetornoExportacaoRelatorio("0");
        }
    }
}
