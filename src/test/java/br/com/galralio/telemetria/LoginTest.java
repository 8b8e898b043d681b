/*
 * Covers login through the stub server: the right password, a wrong one, no server at all, and the
 * main menu a regular instructor sees. The login request finishes off the main thread, so tests
 * wait with espera for the dialog or the next screen before checking anything. The no-server test
 * stops the stub and restarts it in finally, because the base class starts it only once per class
 * and later tests need it.
 */
package br.com.galralio.telemetria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import org.robolectric.RuntimeEnvironment;

import br.com.galralio.telemetria.activity.AgendaActivity;
import br.com.galralio.telemetria.activity.HistoricoActivity;
import br.com.galralio.telemetria.activity.LoginActivity;
import br.com.galralio.telemetria.activity.PrincipalActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import servidor.ServidorStub;

public class LoginTest extends BaseTeste {

    @Test
    public void senhaCertaAbreOMenuComOInstrutor() {
        Context context = RuntimeEnvironment.getApplication();
        Intent inicial = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The manifest's launch intent must point to the login screen.
        assertEquals(LoginActivity.class.getName(), inicial.getComponent().getClassName());

        PrincipalActivity principal = entra("instrutor", "1234");

        assertEquals("Instrutor: instrutor", ((TextView) principal.findViewById(R.id.nome_instrutor)).getText().toString());
        assertEquals("CFC: CFC Exemplo", ((TextView) principal.findViewById(R.id.nome_cfc)).getText().toString());
        // The session is kept in this preference file; ADM is read with true as the default, so a
        // missing key also fails the check.
        SharedPreferences sp = context.getSharedPreferences("TELEMETRIA_PREFERENCES", Context.MODE_PRIVATE);
        assertEquals("instrutor", sp.getString("USUARIO", null));
        assertFalse(sp.getBoolean("ADM", true));
    }

    @Test
    public void senhaErradaMostraAMensagemDoServidorEFicaNaTela() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.usuario)).setText("instrutor");
        ((EditText) login.findViewById(R.id.senha)).setText("errada");
        login.findViewById(R.id.botao_entrar).performClick();

        // The dialog appears only after the request returns on another thread, so the test waits
        // for it.
        espera(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Usuário ou senha inválidos.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // A refused login keeps the screen open and starts no other screen.
        assertFalse(login.isFinishing());
        assertEquals(null, shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void semServidorAvisaDaConexaoEFicaNaTela() {
        // With the stub down, the request fails to connect and the app shows its connection error
        // instead of a server message.
        ServidorStub.para();
        try {
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            ((EditText) login.findViewById(R.id.usuario)).setText("instrutor");
            ((EditText) login.findViewById(R.id.senha)).setText("1234");
            login.findViewById(R.id.botao_entrar).performClick();

            espera(() -> ShadowDialog.getLatestDialog() != null);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("Erro ao comunicar com o servidor. Verifique a conexão.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            assertFalse(login.isFinishing());
        } finally {
            // Restarts the stub even when an assertion fails, since @BeforeClass will not run
            // again for the rest of this class.
            iniciaServidor();
        }
    }

    @Test
    public void menuAbreAgendaEHistoricoEEscondeParametrosDoInstrutor() {
        PrincipalActivity principal = entra("instrutor", "1234");

        // A non-admin login hides the parameters button, while agenda and history each start their
        // own activity.
        assertEquals(View.GONE, principal.findViewById(R.id.button_params).getVisibility());
        principal.findViewById(R.id.button_agenda).performClick();
        assertEquals(AgendaActivity.class.getName(), shadowOf(principal).getNextStartedActivity().getComponent().getClassName());
        principal.findViewById(R.id.button_historico).performClick();
        assertEquals(HistoricoActivity.class.getName(), shadowOf(principal).getNextStartedActivity().getComponent().getClassName());
        assertTrue(principal.findViewById(R.id.button_sair).isShown());
    }
}
