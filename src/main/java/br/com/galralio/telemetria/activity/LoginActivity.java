/*
 * Login screen: the button starts a LoginTask with the typed user and password, and the task's
 * answer arrives at recebeRespostaDoLogin. A valid answer saves the user and admin flags to the
 * TELEMETRIA_PREFERENCES preferences, sets Global.INSTRUTOR and replaces this screen with
 * PrincipalActivity. A null or invalid answer only shows a dialog, so the user can try again.
 */
package br.com.galralio.telemetria.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import br.com.galralio.telemetria.R;
import br.com.galralio.telemetria.base.BaseActivity;
import br.com.galralio.telemetria.task.LoginResposta;
import br.com.galralio.telemetria.task.LoginTask;
import br.com.galralio.telemetria.util.Global;

/**
 * Tela inicial: o instrutor informa usuário e senha, que o servidor valida.
 */
public class LoginActivity extends BaseActivity {

    private EditText edtUsuario;
    private EditText edtSenha;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        edtUsuario = findViewById(R.id.usuario);
        edtSenha = findViewById(R.id.senha);
        findViewById(R.id.botao_entrar).setOnClickListener(v ->
                new LoginTask(this, edtUsuario.getText().toString().trim(), edtSenha.getText().toString()).execute());
    }

    /**
     * Um login válido guarda o usuário e se ele é administrador e abre o menu principal.
     */
    public void recebeRespostaDoLogin(LoginResposta resposta) {
        // A null answer is treated as a communication failure; an invalid one shows the server's
        // own message.
        if (resposta == null || !resposta.isEhValido()) {
            new AlertDialog.Builder(this)
                    .setMessage(resposta == null ? "Erro ao comunicar com o servidor. Verifique a conexão." : resposta.getMsg())
                    .setPositiveButton("OK", null)
                    .show();
            return;
        }
        // The user name is read again from the field when the answer arrives, so it is the same
        // text the task sent only if the field was not edited in between.
        String usuario = edtUsuario.getText().toString().trim();
        getSharedPreferences("TELEMETRIA_PREFERENCES", MODE_PRIVATE).edit()
                .putString("USUARIO", usuario)
                .putBoolean("ADM", resposta.isEhAdm())
                .putBoolean("ADM_GERAL", resposta.isEhAdm())
                .commit();
        Global.INSTRUTOR = usuario;
        Global.Log(getApplicationContext(), "LoginActivity - Login de " + usuario);

        Intent intent = new Intent(this, PrincipalActivity.class);
        intent.putExtra("usuario", usuario);
        startActivity(intent);
        // Finishing removes the login screen from the back stack.
        finish();
    }
}
