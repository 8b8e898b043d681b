package br.com.galralio.telemetria.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import br.com.galralio.telemetria.activity.LoginActivity;
import br.com.galralio.telemetria.util.IdentificadorUtil;
import br.com.galralio.telemetria.web.WebClient;

import org.json.JSONException;
import org.json.JSONObject;

/*
**    Tarefa feita para validar o login no servidor
**
*/

public class LoginTask extends AsyncTask<Void, Void, LoginResposta> {

    private Context context;
    private String usuario;
    private String senha;

    //construtor

    public LoginTask(Context context, String usuario, String  senha){
        this.context = context;
        this.usuario = usuario;
        this.senha = senha;
    }





    //no background eu vou me comunicar com o servidor
    @Override
    protected LoginResposta doInBackground(Void... voids) {

        WebClient client = new WebClient(this.context,"https://api.example/telemetria/api/");


        try{
            //montando o json que os servidores vao entender
            JSONObject jsonDeEnvio = new JSONObject();
            JSONObject jsonDeUsuario = new JSONObject();

            jsonDeUsuario.put("usuario",this.usuario);
            jsonDeUsuario.put("senha", this.senha);
            jsonDeUsuario.put("imei", IdentificadorUtil.getIMEI(this.context));
            jsonDeEnvio.put("login", jsonDeUsuario);

            // a senha não vai para o log
            JSONObject jsonParaLog = new JSONObject(jsonDeEnvio.toString());
            jsonParaLog.getJSONObject("login").put("senha", "***");
            Log.d("LoginTaks -JsonEnviado", jsonParaLog.toString());

            //enviar o json para o servidor
            String post = client.post(jsonDeEnvio.toString(),"");


            //receber a resposta do servidor que vai vim em formato JSON
            Log.d("LoginTaks -JsonResposta", post);
            JSONObject json = new JSONObject(post);

            //validar
            long idUsuario = json.getLong("login");
            boolean ehValido = (idUsuario != 0);
            boolean ehAdm = (json.getLong("adm") == 1);
            String mensagem = json.getString("msg");

            return new LoginResposta(ehValido,ehAdm,mensagem);

        }catch (JSONException | RuntimeException e){
            e.printStackTrace();
        }
        return null;

    }

    @Override
    protected void onPostExecute(LoginResposta respostaDoServidor) {
        super.onPostExecute(respostaDoServidor);
        ((LoginActivity) context).recebeRespostaDoLogin(respostaDoServidor);
    }
}
