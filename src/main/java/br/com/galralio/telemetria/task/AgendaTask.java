/*
 * Fetches today's lesson schedule for one user from the server and hands it to the agenda screen,
 * with a non-cancelable progress dialog shown meanwhile. onPreExecute opens the dialog on the UI
 * thread. doInBackground builds the route, downloads the JSON array and turns it into Aula
 * objects. onPostExecute closes the dialog and picks one of three activity callbacks. The erro
 * field carries the outcome from the background step to the UI step, and an empty value means the
 * request worked.
 */
package br.com.galralio.telemetria.task;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import br.com.galralio.telemetria.activity.AgendaActivity;
import br.com.galralio.telemetria.modelo.Aula;
import br.com.galralio.telemetria.util.Global;
import br.com.galralio.telemetria.web.WebClient;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AgendaTask extends AsyncTask<Void, Void, List<Aula>> {

    private final AgendaActivity activity;
    private final String usuario;
    /**
     * Reset to empty at the start of each run and replaced by the exception message on failure;
     * onPostExecute reads it to tell success from error.
     */
    private String erro;
    private ProgressDialog progressDialog;

    public AgendaTask(AgendaActivity aActivity, String aUsuario) {
        activity = aActivity;
        usuario = aUsuario;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage("Buscando agenda ...");
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected List<Aula> doInBackground(Void... voids) {
        try {
            erro = "";

            // Formats the device's current date as yyyy-MM-dd, so the server is asked only for
            // today's lessons.
            @SuppressLint("SimpleDateFormat") SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd");
            String dataAtual = formato.format(Calendar.getInstance().getTime());

            // Route segments in order: user, date, then the code from Global, separated by
            // slashes.
            String rota = "listaagenda/" + usuario + "/" + dataAtual + "/" + Global.COD_CFC;
            String jsonRetorno = new WebClient(activity).getJSONFromURL(rota);
            System.out.println("URL JSON Response AGENDA: " + rota);
            Log.d("JSON Response AGENDA", jsonRetorno);

            List<Aula> aulaServidorLista = new ArrayList<>();
            JSONArray jsonLista = new JSONArray(jsonRetorno);
            for (int i = 0; i < jsonLista.length(); i++) {
                Aula remoteAula = new Aula();
                JSONObject jsonAula = jsonLista.getJSONObject(i);
                // id_aula arrives as a string and is parsed to long; a missing required key or a
                // non-numeric id throws, which discards the whole list rather than skipping one
                // entry.
                remoteAula.setIdRemoto(Long.parseLong(jsonAula.getString("id_aula")));
                remoteAula.setHoraAgendada(jsonAula.getString("hora"));
                remoteAula.setNomeAluno(jsonAula.getString("nome_aluno"));
                remoteAula.setVeiculo(jsonAula.getString("Veiculo"));

                // Optional keys fall back to an empty string, and the two check flags are true
                // only when the value is 1, false when absent.
                remoteAula.setPlaca(jsonAula.optString("placa", ""));
                remoteAula.setConteudo(jsonAula.optString("conteudo", ""));
                remoteAula.setVin(jsonAula.optString("obd_vin", ""));
                remoteAula.setCheckPlaca(jsonAula.optInt("check_placa", 0) == 1);
                remoteAula.setCheckObd(jsonAula.optInt("check_obd", 0) == 1);
                aulaServidorLista.add(remoteAula);
            }
            return aulaServidorLista;
        } catch (Exception e) {
            Global.Log(activity, "Erro ao listar agenda. " + e.getMessage());
            erro = e.getMessage();
            // Returning null with erro set sends onPostExecute to the error callback.
            return null;
        }
    }

    @Override
    protected void onPostExecute(List<Aula> aulas) {
        super.onPostExecute(aulas);
        progressDialog.dismiss();
        if (erro.equals("")) {
            // A successful request with a null or empty list goes to the empty-state callback.
            if (aulas != null && aulas.size() > 0) {
                activity.recebeAulasAgendadas(aulas);
            } else {
                activity.semAulasParaExibir();
            }
        } else {
            activity.RecuperarAulasErro(erro);
        }
    }
}
