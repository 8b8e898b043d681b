/*
 * Deletes a list of lessons from the local database through AulaDAO on a background thread, behind
 * a non-cancelable progress dialog. Afterwards it either tells the history screen to refresh or
 * shows a toast. mensagemDeErro stays null on success and is the only signal onPostExecute uses.
 */
package br.com.galralio.telemetria.task;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import br.com.galralio.telemetria.activity.HistoricoActivity;
import br.com.galralio.telemetria.banco.AulaDAO;
import br.com.galralio.telemetria.modelo.Aula;

import java.util.List;

public class DeletaAulaTask extends AsyncTask<Void, Void, List<Aula>> {

    private final HistoricoActivity activity;
    private final List<Aula> aulas;
    private ProgressDialog progressDialog;
    private String mensagemDeErro;

    public DeletaAulaTask(HistoricoActivity activity, List<Aula> aulas) {
        this.activity = activity;
        this.aulas = aulas;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage("Deletando aula(s)...");
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected List<Aula> doInBackground(Void... voids) {
        try {
            AulaDAO dao = AulaDAO.getInstance(activity);
            // Deletions run in list order; an exception ends the loop, so lessons after the
            // failing one are not attempted while those before it stay deleted.
            for (Aula aula : aulas) {
                dao.deletaAula(aula);
            }
        } catch (Exception e) {
            mensagemDeErro = "Erro ao excluir aula. " + e.getMessage();
        }
        // The original list is returned either way; onPostExecute does not use it to decide the
        // outcome.
        return aulas;
    }

    @Override
    protected void onPostExecute(List<Aula> aulas) {
        super.onPostExecute(aulas);
        progressDialog.dismiss();
        // The success refresh only when every deletion succeeded; otherwise the error is shown.
        if (mensagemDeErro != null) {
            Toast.makeText(activity, mensagemDeErro, Toast.LENGTH_LONG).show();
        } else {
            activity.atualizaAposDeletar();
        }
    }
}
