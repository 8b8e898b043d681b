/*
 * Asks the server, through the "validarfoto" endpoint, to check a lesson's mid-lesson photos and
 * reports the outcome to the configuring activity. onPreExecute shows a non-cancellable dialog on
 * the UI thread. doInBackground builds and posts the JSON, then returns the lesson on success or
 * null on any failure. onPostExecute closes the dialog and calls either iniciaAula or
 * erroAoEnviar, with mensagemDeErro carrying the server's text from the background step to the UI
 * step.
 */
package br.com.galralio.telemetria.task;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import br.com.galralio.telemetria.activity.ConfiguradorAulaActivity;
import br.com.galralio.telemetria.modelo.Aula;
import br.com.galralio.telemetria.util.Global;
import br.com.galralio.telemetria.web.WebClient;

import org.json.JSONException;
import org.json.JSONObject;

public class EnviaFotoMeioAulaTask extends AsyncTask<Void, Void, Aula> {
    private static final String TAG = "EnviaFotoMeioAulaTask";

    private ProgressDialog progressDialog;
    private Aula aula;
    private ConfiguradorAulaActivity activity;
    /**
     * Set only when the server answers with a "ret" other than 1. After an exception it stays
     * null, and null is what erroAoEnviar receives.
     */
    private String mensagemDeErro;

    public EnviaFotoMeioAulaTask(Aula aula, ConfiguradorAulaActivity activity) {
        this.aula = aula;
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage("Realizando reconhecimento facial");
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected Aula doInBackground(Void... voids) {
        try {
            JSONObject enviar = new JSONObject();
            enviar.put("id", aula.getIdRemoto());
            enviar.put("foto_instrutor", aula.getFotoInstrutorMeioAula().getUrl());
            enviar.put("foto_aluno", aula.getFotoAlunoMeioAula().getUrl());
            // Sem foto da placa no meio da aula, ela segue vazia.
            enviar.put("foto_placa", aula.getFotoPlacaMeio() != null ? aula.getFotoPlacaMeio().getUrl() : "");

            // The four-space indented form is built only for the log; the request body uses the
            // compact toString() form.
            String jsonEnviarStr = enviar.toString(4); // para exibição
            Log.d(TAG, "📤 Enviando JSON:\n" + jsonEnviarStr);

            WebClient webClient = new WebClient(activity);
            String resposta = webClient.post(enviar.toString(), "validarfoto");

            Log.d(TAG, "📥 Resposta do servidor:\n" + resposta);

            // A reply without "ret" counts as success. A non-numeric "ret" makes Integer.valueOf
            // throw NumberFormatException, which the RuntimeException branch turns into a null
            // result. For example, {"ret":"0"} with no "msg" yields "Erro desconhecido".
            JSONObject respostaJson = new JSONObject(resposta);

            // Sem "ret" na resposta, o envio é considerado bem-sucedido
            if (!respostaJson.has("ret") || Integer.valueOf(respostaJson.getString("ret")) == 1) {
                Log.d(TAG, "✅ Foto meio de aula enviada com sucesso.");
                return aula;
            } else {
                mensagemDeErro = respostaJson.optString("msg", "Erro desconhecido");
                Log.w(TAG, "❌ Erro retornado: " + mensagemDeErro);
                return null;
            }

        } catch (JSONException | RuntimeException e) {
            Log.e(TAG, "❌ Erro no envio: " + e.getMessage(), e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Aula aula) {
        progressDialog.dismiss();
        if (aula == null) {
            activity.erroAoEnviar(mensagemDeErro);
        } else {
            try {
                // Any exception from iniciaAula is logged and shown as a database save error.
                activity.iniciaAula(aula);
            } catch (Exception e) {
                Global.Log(activity, "Erro ao salvar a aula no banco");
                activity.erroAoEnviar("Erro ao salvar a aula no banco");
            }
        }
    }
}
