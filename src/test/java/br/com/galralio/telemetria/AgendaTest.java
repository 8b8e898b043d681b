/*
 * Robolectric tests of the agenda screen, reached from the main menu after logging in through the
 * base class helper entra. They check that today's lessons are listed as time, student and car.
 * They also check that tapping a lesson opens the lesson configuration screen with that Aula as an
 * extra. An empty day or a server failure must show a warning whose button closes the screen. The
 * data depend on the login used: instrutor has two lessons, admin none.
 */
package br.com.galralio.telemetria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import br.com.galralio.telemetria.activity.AgendaActivity;
import br.com.galralio.telemetria.activity.ConfiguradorAulaActivity;
import br.com.galralio.telemetria.activity.PrincipalActivity;
import br.com.galralio.telemetria.modelo.Aula;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import servidor.ServidorStub;

public class AgendaTest extends BaseTeste {

    /** Abre a agenda pelo menu, como o usuário faz. */
    private static AgendaActivity abreAgenda(PrincipalActivity principal) {
        // The click only records the intent in the shadow; the test then builds the activity from
        // that intent, and setup runs its lifecycle up to resumed.
        principal.findViewById(R.id.button_agenda).performClick();
        Intent intent = shadowOf(principal).getNextStartedActivity();
        return Robolectric.buildActivity(AgendaActivity.class, intent).setup().get();
    }

    /** Diálogo de aviso da agenda: confere a mensagem e o OK fecha a tela. */
    private static void confereAvisoQueFecha(AgendaActivity agenda, String inicioDaMensagem) {
        // The warning appears only after the lessons have been loaded, so the helper waits until
        // the latest dialog is an AlertDialog that is showing.
        espera(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String mensagem = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertTrue(mensagem, mensagem.startsWith(inicioDaMensagem));
        // On this warning the closing action is the negative button; idling the main looper runs
        // its handler before checking that the activity is finishing.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(agenda.isFinishing());
    }

    @Test
    public void listaAsAulasDeHojeEAbreAConfiguracaoDaAulaTocada() {
        AgendaActivity agenda = abreAgenda(entra("instrutor", "1234"));
        ListView lista = agenda.findViewById(R.id.listview_agenda);
        // The adapter is attached only once the lessons have arrived.
        espera(() -> lista.getAdapter() != null);

        // Rows follow server order, each as "time - student - car".
        assertEquals(2, lista.getAdapter().getCount());
        String[] esperadas = {"08:00 - Mariana Souza Lima - Gol", "10:00 - João Pedro Almeida - Onix"};
        for (int i = 0; i < esperadas.length; i++) {
            TextView linha = lista.getAdapter().getView(i, null, lista).findViewById(R.id.aula_agendada_info);
            assertEquals(esperadas[i], linha.getText().toString());
        }

        // Aula com conteúdo: primeiro o diálogo, "Ir para aula" abre a configuração.
        lista.performItemClick(null, 0, 101);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Baliza e estacionamento", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // While the dialog is open, no screen has been started yet.
        assertEquals(null, shadowOf(agenda).peekNextStartedActivity());
        assertEquals("Ir para aula", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent configuracao = shadowOf(agenda).getNextStartedActivity();
        assertEquals(ConfiguradorAulaActivity.class.getName(), configuracao.getComponent().getClassName());
        // The chosen lesson travels as a Serializable extra under the key "aula", carrying the
        // remote id 101 of the first row.
        Aula aula = (Aula) configuracao.getSerializableExtra("aula");
        assertEquals(Long.valueOf(101), aula.getIdRemoto());
        assertEquals("Mariana Souza Lima", aula.getNomeAluno());

        // Aula sem conteúdo abre direto, com a conferência de placa pedida pelo servidor.
        lista.performItemClick(null, 1, 102);
        // The second lesson has no content, so the click starts the configuration screen at once
        // and no dialog is involved.
        aula = (Aula) shadowOf(agenda).getNextStartedActivity().getSerializableExtra("aula");
        assertEquals(Long.valueOf(102), aula.getIdRemoto());
        assertEquals("ABC1D23", aula.getPlaca());
        // Plate check is on, so this lesson will ask for a plate photo.
        assertTrue(aula.isCheckPlaca());
    }

    @Test
    public void diaSemAulasAvisaEFechaATela() {
        AgendaActivity agenda = abreAgenda(entra("admin", "admin"));
        confereAvisoQueFecha(agenda, "Não há agendamento para hoje.");
    }

    @Test
    public void erroDoServidorAvisaEFechaATela() {
        PrincipalActivity principal = entra("instrutor", "1234");
        // Stops the server so the load fails; the finally block restarts it even if an assertion
        // fails, so later tests still reach it.
        ServidorStub.para();
        try {
            AgendaActivity agenda = abreAgenda(principal);
            confereAvisoQueFecha(agenda, "Erro ao recuperar aulas. ");
        } finally {
            iniciaServidor();
        }
    }
}
