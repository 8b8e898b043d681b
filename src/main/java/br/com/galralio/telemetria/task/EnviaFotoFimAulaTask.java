/*
 * Posts the lesson's final instructor and student photo URLs, plus an optional plate photo URL, to
 * the validarfoto route behind a non-cancelable dialog. When the server accepts them, it starts
 * the lesson on the configuration screen. doInBackground returns the same Aula on success and null
 * on any rejection or error, and onPostExecute uses that null to choose between iniciaAula and
 * erroAoEnviar.
 */
package br.com.galralio.telemetria.task;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import br.com.galralio.telemetria.activity.ConfiguradorAulaActivity;
import br.com.galralio.telemetria.modelo.Aula;
import br.com.galralio.telemetria.modelo.Captura;
import br.com.galralio.telemetria.util.Global;
import br.com.galralio.telemetria.web.WebClient;

import org.json.JSONException;
import org.json.JSONObject;

public class EnviaFotoFimAulaTask extends AsyncTask<Void, Void, Aula> {
    private Aula aula;
    private ConfiguradorAulaActivity activity;
    private String mensagemDeErro;
    private ProgressDialog progressDialog;

    public EnviaFotoFimAulaTask(Aula aula, ConfiguradorAulaActivity activity) {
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
            JSONObject jsonEnvio = new JSONObject();

            // This task only reads the final photos' URLs; it does not upload any file itself.
            jsonEnvio.put("id", aula.getIdRemoto());
            jsonEnvio.put("foto_instrutor", aula.getFotoInstrutorFinal().getUrl());
            jsonEnvio.put("foto_aluno", aula.getFotoAlunoFinal().getUrl());

            // Processa a foto_placa de maneira segura
            Captura fotoPlacaFinal = aula.getFotoPlacaFinal();
            // foto_placa is left out of the payload entirely, not sent empty, when the plate photo
            // or its URL is null.
            if (fotoPlacaFinal != null && fotoPlacaFinal.getUrl() != null) {
                jsonEnvio.put("foto_placa", fotoPlacaFinal.getUrl());
                Log.d("EnviaFotoFimAulaTask", "🔹 Incluindo foto_placa: " + fotoPlacaFinal.getUrl());
            } else {
                Log.d("EnviaFotoFimAulaTask", "🔹 Foto da placa é nula, será omitida do JSON");
            }

            Log.d("EnviaFotoFimAulaTask", "📤 Enviando JSON:\n" + jsonEnvio.toString(4));

            WebClient webClient = new WebClient(activity);
            String retornoRemoto = webClient.post(jsonEnvio.toString(), "validarfoto");

            Log.d("EnviaFotoFimAulaTask", "📥 Resposta do servidor:\n" + retornoRemoto);

            JSONObject json = new JSONObject(retornoRemoto);
            // A reply without ret counts as success, and only ret 1 passes when it is present; a
            // non-numeric ret throws NumberFormatException, caught below as a RuntimeException.
            if (json.has("ret")) {
                int ret = Integer.valueOf(json.getString("ret"));
                if (ret != 1) {
                    mensagemDeErro = json.optString("msg", "Erro desconhecido");
                    Log.w("EnviaFotoFimAulaTask", "❌ Erro retornado: " + mensagemDeErro);
                    return null;
                }
            }

            Log.d("EnviaFotoFimAulaTask", "✅ Fotos de fim de aula enviadas com sucesso.");
            return aula;

        } catch (JSONException | RuntimeException e) {
            // On these failures mensagemDeErro is not set, so erroAoEnviar receives null.
            Log.e("EnviaFotoFimAulaTask", "❌ Erro no envio: " + e.getMessage(), e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Aula aula) {
        progressDialog.dismiss();
        if (aula == null) {
            activity.erroAoEnviar(mensagemDeErro);
        } else {
            // An exception from iniciaAula is reported to the activity with a fixed message
            // instead of reaching the main thread.
            try {
                activity.iniciaAula(aula);
            } catch (Exception e) {
                Global.Log(activity, "Erro ao salvar a aula no banco");
                activity.erroAoEnviar("Erro ao salvar a aula no banco");
            }
        }
    }
}
