/*
 * Registers the start of a lesson with the server through "iniciatrajeto", sending the lesson's
 * remote id, start-photo URLs, initial odometer and vehicle VIN. The reply decides whether a
 * mid-lesson photo is needed and carries the lists of evaluation criteria, behaviours and
 * infractions, which are added to the lesson. When every step succeeds, onPostExecute stores the
 * lesson through AulaDAO and then starts it on the activity. Any failure closes the dialog and
 * calls erroAoEnviar. mensagemDeErro carries the server's message from the background thread to
 * the UI thread.
 */
package br.com.galralio.telemetria.task;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import br.com.galralio.telemetria.activity.ConfiguradorAulaActivity;
import br.com.galralio.telemetria.banco.AulaDAO;
import br.com.galralio.telemetria.modelo.Aula;
import br.com.galralio.telemetria.modelo.Avaliacao;
import br.com.galralio.telemetria.modelo.Comportamento;
import br.com.galralio.telemetria.modelo.Infracao;
import br.com.galralio.telemetria.util.Global;
import br.com.galralio.telemetria.web.WebClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EnviarFotoAulaTask extends AsyncTask<Void, Void, Aula> {

    private ProgressDialog progressDialog;
    private Aula aula;
    private ConfiguradorAulaActivity activity;
    /**
     * Set only when the server returns a "ret" other than 1. After a parsing or network exception
     * it stays null.
     */
    private String mensagemDeErro;

    public EnviarFotoAulaTask(Aula aula, ConfiguradorAulaActivity activity) {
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
            enviar.put("foto_instrutor", aula.getFotoInstrutor().getUrl());
            enviar.put("foto_aluno", aula.getFotoAluno().getUrl());
            enviar.put("km_inicial", aula.getKmInicial());
            enviar.put("obd_vin", aula.getVin());
            Log.d("IniciaAulaTask", "JSON Envio = " + enviar);

            WebClient webClient = new WebClient(this.activity);
            String resposta = webClient.post(enviar.toString(), "iniciatrajeto");
            Log.d("IniciaAulaTask", "JSON Resposta = " + resposta.toString());

            // A missing "ret" is treated as success, and a non-numeric one throws
            // NumberFormatException, which the RuntimeException branch catches. When "ret" is "0",
            // the required "msg" text is kept and null is returned before any list is read.
            JSONObject json = new JSONObject(resposta);

            // Confere se o retorno do servidor é igual a 1; se for um valor diferente, não prosseguirá a execução
            if (json.has("ret") && Integer.valueOf(json.getString("ret")) != 1) {
                mensagemDeErro = json.getString("msg");
                return null;
            }

            // Informa se o aluno possui foto de meio de aula
            if (Global.isDebugBuild()) {
                // Desativa foto de meio durante testes
                aula.setTira_foto_meio(0);
            } else {
                // Outside debug builds the reply must contain an integer "tira_foto_meio", or
                // getInt throws and the whole start fails. In debug builds the value is forced to
                // 0.
                aula.setTira_foto_meio(json.getInt("tira_foto_meio"));
            }

            // Direciona as informações do JSON para o Array
            JSONArray criteriosJSON = json.getJSONArray("criterios");

            // All three arrays are required keys. A missing one throws JSONException even if
            // earlier lists were already added to the lesson, and the task still returns null.
            // Each criterion needs "cod" and "nome".
            for (int i = 0; i < criteriosJSON.length(); i++) {
                JSONObject criterioJSON = criteriosJSON.getJSONObject(i);
                Avaliacao avaliacao = new Avaliacao();
                avaliacao.setCodigo(criterioJSON.getString("cod"));
                avaliacao.setNome(criterioJSON.getString("nome"));
                aula.addAvaliacao(avaliacao);
            }

            JSONArray comportamentosJSON = json.getJSONArray("comportamentos");

            for (int i = 0; i < comportamentosJSON.length(); i++) {
                JSONObject comportamentoJSON = comportamentosJSON.getJSONObject(i);
                Comportamento comportamento = new Comportamento();
                comportamento.setCodigo(comportamentoJSON.getString("cod"));
                comportamento.setNome(comportamentoJSON.getString("nome"));
                aula.addComportamento(comportamento);
            }

            // Unlike the other two lists, infractions take their name from "descricao" and also
            // carry a "desdobramento" code.
            JSONArray infracoesJSON = json.getJSONArray("infracoes");

            for (int i = 0; i < infracoesJSON.length(); i++) {
                JSONObject infracaoJSON = infracoesJSON.getJSONObject(i);
                Infracao infracao = new Infracao();
                infracao.setCodigo(infracaoJSON.getString("cod"));
                infracao.setCodigoDesdobramento(infracaoJSON.getString("desdobramento"));
                infracao.setNome(infracaoJSON.getString("descricao"));
                aula.addInfracao(infracao);
            }

        } catch (JSONException | RuntimeException e) {
            Log.e("IniciaAulaTask", String.valueOf(e.getMessage()));
            return null;
        }

        return aula;
    }

    @Override
    protected void onPostExecute(Aula aula) {
        progressDialog.dismiss();
        if (aula == null) {
            activity.erroAoEnviar(mensagemDeErro);
        } else {
            // The lesson is saved locally before iniciaAula runs, so the activity starts only a
            // stored lesson. An exception from either call shows the same save error.
            AulaDAO dao = AulaDAO.getInstance(activity);
            try {
                dao.adiciona(aula);
                activity.iniciaAula(aula);
            } catch (Exception e) {
                Global.Log(activity, "Erro ao salvar a aula no banco");
                activity.erroAoEnviar("Erro ao salvar a aula no banco");
            }
        }
    }
}
