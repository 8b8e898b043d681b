/*
 * Starts a driving lesson on the server. A non-cancelable progress dialog is shown first. Off the
 * UI thread, the task posts the lesson id, both photo URLs and the starting km to the
 * "iniciatrajeto" endpoint. It then fills the lesson with the criteria, behaviours and infractions
 * the server returns. Back on the UI thread the lesson is saved and passed to the activity, or the
 * failure is reported. A null result from the background step is the failure signal.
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

public class IniciaAulaTask extends AsyncTask<Void, Void, Aula> {

    private Aula aula;
    /**
     * Set only when the server answers with a ret other than 1; after a JSON or runtime failure it
     * stays null, so the activity gets a null message.
     */
    private String mensagemDeErro;
    private ProgressDialog progressDialog;
    private ConfiguradorAulaActivity activity;

    public IniciaAulaTask(Aula aula, ConfiguradorAulaActivity activity) {
        this.aula = aula;
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage("Realizando reconhecimento facial");
        // The user cannot dismiss the dialog while the request runs; onPostExecute dismisses it on
        // every path.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected Aula doInBackground(Void... params) {
        try {
            JSONObject jsonEnvio = new JSONObject();
            jsonEnvio.put("id", aula.getIdRemoto());
            jsonEnvio.put("foto_instrutor", aula.getFotoInstrutor().getUrl());
            jsonEnvio.put("foto_aluno", aula.getFotoAluno().getUrl());
            jsonEnvio.put("km_inicial", aula.getKmInicial());

            Log.d("IniciaAulaTask", "JSON Envio = " + jsonEnvio.toString());

            WebClient client = new WebClient(activity);
            String jsonResposta = client.post(jsonEnvio.toString(), "iniciatrajeto");

            Log.d("IniciaAulaTask", "JSON Resposta = " + jsonResposta.toString());

            JSONObject jsonObjectResposta = new JSONObject(jsonResposta);


            // A response without "ret" counts as success. For example, ret "1" continues, while
            // ret "0" reads "msg" and returns null. A non-numeric ret throws
            // NumberFormatException, which is caught below.
            if (jsonObjectResposta.has("ret")) {
                String ret = jsonObjectResposta.getString("ret");
                Integer retorno = Integer.valueOf(ret);
                if (retorno != 1) {
                    mensagemDeErro = jsonObjectResposta.getString("msg");

                    return null;
                }
            }

            // All three arrays are required; a missing one throws JSONException and returns null,
            // though items added by earlier loops stay on aula.
            JSONArray criterios = jsonObjectResposta.getJSONArray("criterios");

            for (int i = 0; i < criterios.length(); i++) {
                JSONObject criterioJSONObject = criterios.getJSONObject(i);

                Avaliacao avaliacao = new Avaliacao();
                avaliacao.setCodigo(criterioJSONObject.getString("cod"));
                avaliacao.setNome(criterioJSONObject.getString("nome"));
                aula.addAvaliacao(avaliacao);
            }

            JSONArray comportamentos = jsonObjectResposta.getJSONArray("comportamentos");

            for (int i = 0; i < comportamentos.length(); i++) {
                JSONObject comportamentoJSONObject = comportamentos.getJSONObject(i);

                Comportamento comportamento = new Comportamento();
                comportamento.setCodigo(comportamentoJSONObject.getString("cod"));
                comportamento.setNome(comportamentoJSONObject.getString("nome"));
                aula.addComportamento(comportamento);
            }

            JSONArray infracoes = jsonObjectResposta.getJSONArray("infracoes");

            for (int i = 0; i < infracoes.length(); i++) {
                JSONObject infracoesJSONObject = infracoes.getJSONObject(i);

                Infracao infracao = new Infracao();
                infracao.setCodigo(infracoesJSONObject.getString("cod"));
                infracao.setCodigoDesdobramento(infracoesJSONObject.getString("desdobramento"));
                // Infractions take their name from "descricao", unlike the other two lists, which
                // use "nome".
                infracao.setNome(infracoesJSONObject.getString("descricao"));
                aula.addInfracao(infracao);
            }

        } catch (JSONException | RuntimeException e) {
            // String.valueOf turns a null exception message into the text "null".
            Log.e("IniciaAulaTask", String.valueOf(e.getMessage()));

            return null;
        }

        return aula;
    }

    @Override
    protected void onPostExecute(Aula aula) {
        progressDialog.dismiss();

        // A null lesson stands for both a server rejection and a caught exception.
        if (aula == null) {
            activity.erroAoIniciarAula(mensagemDeErro);
            return;
        }

        AulaDAO aulaDAO = AulaDAO.getInstance(activity);

        try {
            // iniciaAula runs only after the save succeeds; a save failure sends a fixed message
            // instead.
            aulaDAO.adiciona(aula);
            activity.iniciaAula(aula);
        } catch (Exception e) {
            Global.Log(activity, "Erro ao salvar a aula no banco");

            activity.erroAoIniciarAula("Erro ao salvar a aula no banco");
        }
    }
}
