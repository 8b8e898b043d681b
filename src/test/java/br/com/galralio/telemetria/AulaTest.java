/*
 * Robolectric end-to-end tests of a driving lesson: starting it from the agenda, recording it on
 * the route screen, finishing it and resuming it. The helpers chain the screens as a user would.
 * abreAula logs in and picks a lesson, enviaFotos takes the required photos and submits them, and
 * iniciaAula reaches the route screen. entregaPosicao feeds one GPS fix, and finaliza fills the
 * finish dialog and the final photos. Each test checks the local database through AulaDAO, the
 * JSON that ServidorStub received, and the files written under target/s3-stub. Agenda position 0
 * is lesson 101 (with content, no plate check); position 1 is lesson 102 (with plate check).
 */
package br.com.galralio.telemetria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import br.com.galralio.telemetria.activity.AgendaActivity;
import br.com.galralio.telemetria.activity.ConfiguradorAulaActivity;
import br.com.galralio.telemetria.activity.HistoricoActivity;
import br.com.galralio.telemetria.activity.PrincipalActivity;
import br.com.galralio.telemetria.activity.TrajetoActivity;
import br.com.galralio.telemetria.banco.AulaDAO;
import br.com.galralio.telemetria.camera.TipoFoto;
import br.com.galralio.telemetria.mapa.AtualizadorDeLocalizacaoDoMapaFragment;
import br.com.galralio.telemetria.mapa.MapaFragment;
import br.com.galralio.telemetria.modelo.Aula;
import br.com.galralio.telemetria.modelo.Avaliacao;
import br.com.galralio.telemetria.modelo.Captura;
import br.com.galralio.telemetria.modelo.Comportamento;
import br.com.galralio.telemetria.modelo.Infracao;
import br.com.galralio.telemetria.modelo.Localizacao;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import servidor.ServidorStub;

/**
 * Começar, conduzir, finalizar e retomar uma aula a partir da agenda.
 */
public class AulaTest extends BaseTeste {

    /** Do menu até a tela de início da aula da posição (0: 08:00, id 101, com conteúdo; 1: 10:00, id 102, com placa). */
    private ConfiguradorAulaActivity abreAula(int posicao) {
        // Logs in again on every call, so each lesson starts from a fresh main screen.
        PrincipalActivity principal = entra("instrutor", "1234");
        principal.findViewById(R.id.button_agenda).performClick();
        AgendaActivity agenda = Robolectric.buildActivity(AgendaActivity.class, shadowOf(principal).getNextStartedActivity()).setup().get();
        ListView lista = agenda.findViewById(R.id.listview_agenda);
        // Waits for the asynchronous load to attach the adapter before tapping a row.
        espera(() -> lista.getAdapter() != null);
        shadowOf(lista).performItemClick(posicao);
        // Only the lesson with content shows the confirmation dialog, and its positive button is
        // what starts the configuration screen.
        if (posicao == 0) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // Builds the configuration screen from the intent the agenda started, so the chosen lesson
        // arrives as its extra.
        return Robolectric.buildActivity(ConfiguradorAulaActivity.class, proximaTela(agenda)).setup().get();
    }

    /** Tira as fotos pedidas e envia; a km só no início. */
    private static void enviaFotos(ConfiguradorAulaActivity configurador, boolean placa, String km) throws Exception {
        // Each photo is taken through tiraFoto with its label; the plate photo is added only when
        // the caller asks for it.
        tiraFoto(configurador, R.id.foto_instrutor, "INSTRUTOR");
        tiraFoto(configurador, R.id.foto_aluno, "ALUNO");
        if (placa) {
            tiraFoto(configurador, R.id.foto_placa, "PLACA");
        }
        ((EditText) configurador.findViewById(R.id.km_inicial)).setText(km);
        // The same button sends the photos at start, middle and end; only the start stage needs
        // the km.
        configurador.findViewById(R.id.enviar_fotos).performClick();
    }

    private TrajetoActivity iniciaAula(int posicao) throws Exception {
        // Registers the cameras before any screen that takes photos is built.
        adicionaCameras();
        ConfiguradorAulaActivity configurador = abreAula(posicao);
        // Asks for the plate photo only at position 1, the lesson with plate check; "1200" becomes
        // the initial km.
        enviaFotos(configurador, posicao == 1, "1200");
        return Robolectric.buildActivity(TrajetoActivity.class, proximaTela(configurador)).setup().get();
    }

    /** O GPS do aparelho entregando uma posição ao mapa da aula. */
    private static void entregaPosicao(TrajetoActivity trajeto, double latitude, double longitude, long quando) {
        // The fix is handed to a new updater bound to the lesson's map fragment, with no real
        // location provider involved.
        MapaFragment mapa = (MapaFragment) trajeto.getSupportFragmentManager().findFragmentById(R.id.frame_mapa);
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // 10 m/s, stored as 36 km/h.
        location.setSpeed(10);
        // The caller chooses the timestamp, so the gap between fixes (for example 5000 ms) is
        // under test control.
        location.setTime(quando);
        new AtualizadorDeLocalizacaoDoMapaFragment(trajeto, mapa).onLocationChanged(location);
    }

    private static String mensagem() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void fotosEKmIniciamAAulaGravadaComOsCriterios() throws Exception {
        adicionaCameras();
        ConfiguradorAulaActivity configurador = abreAula(0);
        enviaFotos(configurador, false, "1200");

        Intent trajeto = proximaTela(configurador);
        assertEquals(TrajetoActivity.class.getName(), trajeto.getComponent().getClassName());
        // Reloads the lesson from the database by its local id, so the checks cover what was saved
        // rather than the extra.
        Aula aula = AulaDAO.getInstance(configurador).getAula(((Aula) trajeto.getSerializableExtra("aula")).getId().intValue());
        assertEquals(Long.valueOf(101), aula.getIdRemoto());
        assertEquals(Integer.valueOf(1200), aula.getKmInicial());
        // Lesson 101 starts with three evaluation criteria and three infractions, all saved at
        // start.
        assertEquals(3, aula.getAvaliacoes().size());
        assertEquals(3, aula.getInfracoes().size());
        // The logged-in user is stored with the lesson.
        assertEquals("instrutor", aula.getUsuario());
        // The part of the photo URL after the bucket name is the path of the uploaded file under
        // target/s3-stub.
        assertTrue(new File("target/s3-stub/" + aula.getFotoInstrutor().getUrl().split("example-bucket/")[1]).exists());
    }

    @Test
    public void semKmOuRecusadaPeloServidorNadaEGravado() throws Exception {
        adicionaCameras();
        ConfiguradorAulaActivity configurador = abreAula(0);
        // Counts the start requests made so far, so the later check can prove exactly one more was
        // sent.
        int iniciadas = ServidorStub.recebidos("iniciatrajeto").size();
        enviaFotos(configurador, false, "");
        // An empty km is refused locally with a toast.
        assertEquals("Informe a km inicial.", ShadowToast.getTextOfLatestToast());

        // A lesson with remote id 999, which the server does not recognize.
        Aula desconhecida = new Aula();
        desconhecida.setIdRemoto(999L);
        configurador = Robolectric.buildActivity(ConfiguradorAulaActivity.class,
                new Intent().putExtra("aula", desconhecida)).setup().get();
        enviaFotos(configurador, false, "10");
        espera(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Aula não encontrada.", mensagem());
        // Only the second attempt reached the server, so the empty-km attempt sent nothing.
        assertEquals(iniciadas + 1, ServidorStub.recebidos("iniciatrajeto").size());
        // A refused start leaves no lesson in the database and opens no route screen.
        assertTrue(AulaDAO.getInstance(configurador).getAulasNaoEnviadas().isEmpty());
        assertNull(shadowOf(configurador).getNextStartedActivity());
    }

    @Test
    public void posicoesFotosEInfracoesSaoGravadasNaAula() throws Exception {
        TrajetoActivity trajeto = iniciaAula(0);
        AulaDAO dao = AulaDAO.getInstance(trajeto);
        long id = trajeto.getAula().getId();
        // Three fixes 5 s apart, each 0.001 degrees of latitude further south.
        long agora = System.currentTimeMillis();
        entregaPosicao(trajeto, -23.5500, -46.6300, agora);
        entregaPosicao(trajeto, -23.5510, -46.6300, agora + 5000);
        entregaPosicao(trajeto, -23.5520, -46.6300, agora + 10000);
        // Positions are saved asynchronously, so the test waits until all three are stored.
        espera(() -> dao.getLocalizacoesDaAula(id).size() == 3);
        List<Localizacao> pontos = dao.getLocalizacoesDaAula(id);
        assertEquals(-23.5510, pontos.get(1).getLatLng().latitude, 1e-4);
        // First point: 10 m/s × 3.6 = 36 km/h.
        assertEquals(36, pontos.get(0).getVelocidadeInstantanea(), 0.01);
        long distancia = dao.getAula((int) id).getTrajeto().getDistancia();
        // Two steps of 0.001 degrees of latitude are about 111 m each, roughly 222 m in total,
        // hence the 200 to 240 m window.
        assertTrue("distância " + distancia, distancia > 200 && distancia < 240);

        // Passado o intervalo, uma foto de cada câmera vira captura da aula.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        // Ten minutes of looper clock trigger the scheduled capture: one frontal capture, then one
        // rear capture, each with a non-empty image file.
        List<Captura> capturas = dao.getCapturasParaAula(id);
        assertEquals(2, capturas.size());
        assertEquals(TipoFoto.FRONTAL, capturas.get(0).getTipoFoto());
        assertEquals(TipoFoto.TRASEIRA, capturas.get(1).getTipoFoto());
        assertTrue(new File(capturas.get(1).getImagemPath()).length() > 0);

        trajeto.findViewById(R.id.botao_infracoes).performClick();
        ListView infracoes = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Tapping the first infraction marks it recognized and stamps the current time.
        shadowOf(infracoes).performItemClick(0);
        Infracao marcada = dao.getAula((int) id).getInfracoes().get(0);
        assertTrue(marcada.isReconhecido());
        // The stamped moment lies within a minute of now.
        assertTrue(Math.abs(marcada.getMomentoDaOcorrencia().getTimeInMillis() - System.currentTimeMillis()) < 60000);
        // A second tap on the same item clears the mark.
        shadowOf(infracoes).performItemClick(0);
        assertFalse(dao.getAula((int) id).getInfracoes().get(0).isReconhecido());

        // Um comportamento digitado em "Outro" volta do banco como reconhecido, código 199.
        trajeto.findViewById(R.id.botao_comportamentos).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Lets the neutral button's handler open the free-text dialog.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog outro = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) outro.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText("Buzinou sem motivo");
        // Confirms the typed text as a new behavior.
        outro.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Comportamento digitado = null;
        // Looks the typed behavior up by name among all behaviors of the lesson; if it was not
        // saved, digitado stays null and the next line fails.
        for (Comportamento c : dao.getAula((int) id).getComportamentos()) {
            if ("Buzinou sem motivo".equals(c.getNome())) digitado = c;
        }
        assertEquals("199", digitado.getCodigo());
        assertTrue(digitado.isReconhecido());
    }

    @Test
    public void fotosDoMeioSoQuandoOServidorPede() throws Exception {
        TrajetoActivity comFotoDoMeio = iniciaAula(0);
        // Advances 26 minutes; lesson 101 then starts the configuration screen for the middle
        // stage, MEIO.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(26));
        Intent pedido = shadowOf(comFotoDoMeio).getNextStartedActivity();
        assertEquals(ConfiguradorAulaActivity.class.getName(), pedido.getComponent().getClassName());
        assertEquals(ConfiguradorAulaActivity.MEIO, pedido.getStringExtra("etapa"));

        ConfiguradorAulaActivity meio = Robolectric.buildActivity(ConfiguradorAulaActivity.class, pedido).setup().get();
        // The middle stage needs no plate photo and no km.
        enviaFotos(meio, false, "");
        espera(() -> meio.isFinishing());
        List<JSONObject> validadas = ServidorStub.recebidos("validarfoto");
        // The latest photo-validation request carries remote id 101.
        assertEquals(101, validadas.get(validadas.size() - 1).getInt("id"));

        TrajetoActivity semFotoDoMeio = iniciaAula(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(26));
        // Lesson 102 gets no middle-photo request after the same 26 minutes.
        assertNull(shadowOf(semFotoDoMeio).getNextStartedActivity());
    }

    /** Avalia, informa km e observação (e a justificativa, se antes do tempo), tira as fotos finais e devolve à aula. */
    private static void finaliza(TrajetoActivity trajeto, String justificativa) throws Exception {
        trajeto.findViewById(R.id.botao_finalizar).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        LinearLayout avaliacoes = dialog.findViewById(R.id.avaliacoes);
        // Every second child, starting at index 1, is a RatingBar, and each one gets 4 stars.
        for (int i = 1; i < avaliacoes.getChildCount(); i += 2) {
            ((RatingBar) avaliacoes.getChildAt(i)).setRating(4);
        }
        ((EditText) dialog.findViewById(R.id.km_final)).setText("1230");
        ((EditText) dialog.findViewById(R.id.observacao)).setText("Boa aula");
        ((EditText) dialog.findViewById(R.id.justificativa)).setText(justificativa);
        // Confirming starts the final-photo stage, FIM, rather than ending the lesson directly.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent pedido = shadowOf(trajeto).getNextStartedActivity();
        assertEquals(ConfiguradorAulaActivity.FIM, pedido.getStringExtra("etapa"));
        ConfiguradorAulaActivity fim = Robolectric.buildActivity(ConfiguradorAulaActivity.class, pedido).setup().get();
        // The plate photo is taken only when the lesson checks plates.
        enviaFotos(fim, trajeto.getAula().isCheckPlaca(), "");
        espera(() -> fim.isFinishing());
        // Returns the photo screen's result code and data to the route screen, as the system would
        // when that screen closes.
        shadowOf(trajeto).receiveResult(pedido, shadowOf(fim).getResultCode(), shadowOf(fim).getResultIntent());
    }

    @Test
    public void aulaFinalizadaEGravadaEEnviada() throws Exception {
        TrajetoActivity trajeto = iniciaAula(0);
        long agora = System.currentTimeMillis();
        entregaPosicao(trajeto, -23.5500, -46.6300, agora);
        // Two fixes one minute apart and 0.01 degrees of latitude apart, about 1.1 km.
        entregaPosicao(trajeto, -23.5600, -46.6300, agora + 60000);
        // Fotos periódicas: a frontal, com mais de 5 MB, vai em partes, que o S3 stub não aceita.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        AulaDAO dao = AulaDAO.getInstance(trajeto);
        // 6 << 20 is 6,291,456 zero bytes, written over the first capture's image file.
        Files.write(Paths.get(dao.getCapturasParaAula(trajeto.getAula().getId()).get(0).getImagemPath()), new byte[6 << 20]);
        // Uma conexão em uso por outra tarefa continua aberta depois de a aula ser finalizada.
        SQLiteDatabase conexao = dao.getWritableDatabase();
        // A justification is filled in because the lesson ends before its time.
        finaliza(trajeto, "Aluno passou mal");
        espera(() -> trajeto.isFinishing());
        assertEquals("Aula enviada com sucesso!", ShadowToast.getTextOfLatestToast());
        // After finishing, the connection taken before it is still open.
        assertTrue(conexao.isOpen());

        Aula aula = AulaDAO.getInstance(trajeto).getListaAulasFinalizadas().get(0);
        assertTrue(aula.isEnviada());
        ListView historico = Robolectric.buildActivity(HistoricoActivity.class).setup().get().findViewById(R.id.listView_historico);
        TextView linha = historico.getAdapter().getView(0, null, historico).findViewById(R.id.rowTextBox);
        // The history row starts with the remote id and the sent status.
        assertTrue(linha.getText().toString().startsWith("Aula - 101 - Enviada"));
        assertEquals(Integer.valueOf(1230), aula.getKmFinal());
        for (Avaliacao avaliacao : aula.getAvaliacoes()) {
            assertEquals(Integer.valueOf(4), avaliacao.getNota());
        }
        // Distance in metres from the two fixes, about 1.1 km.
        assertTrue(aula.getTrajeto().getDistancia() > 1000);
        List<JSONObject> enviadas = ServidorStub.recebidos("finalizatrajeto");
        JSONObject enviada = enviadas.get(enviadas.size() - 1).getJSONObject("aula");
        assertEquals("Aluno passou mal", enviada.getString("info_cancelamento"));
        // Both stored fixes are sent as the route.
        assertEquals(2, enviada.getJSONArray("trajeto").length());
        // 1,1 km em 1 min.
        assertEquals(66, enviada.getInt("velocidade_media"));
        // The final student photo URL sits under the lesson's folder, "aula/101/".
        assertTrue(enviada.getString("foto_aluno_final").contains("aula/101/"));
        // A falha de um envio não solta a espera pelos outros.
        JSONArray capturas = enviada.getJSONArray("capturas");
        // The capture whose upload failed is sent with an empty url, while the rear capture still
        // has its uploaded path.
        assertEquals("", capturas.getJSONObject(0).getString("url"));
        assertTrue(capturas.getJSONObject(1).getString("url").contains("/aula/101/TRASEIRA_"));
    }

    @Test
    public void aulaRecusadaFicaFinalizadaSemEnvio() throws Exception {
        // Lesson 102, so the final stage also takes a plate photo.
        TrajetoActivity trajeto = iniciaAula(1);
        entregaPosicao(trajeto, -23.5500, -46.6300, System.currentTimeMillis());
        // O servidor perdeu a foto inicial do instrutor e recusa a aula.
        new File("target/s3-stub/" + trajeto.getAula().getFotoInstrutor().getUrl().split("example-bucket/")[1]).delete();
        finaliza(trajeto, "Chuva forte");
        // Waits for the failure dialog, whose message also includes the server's reason.
        espera(() -> ShadowDialog.getLatestDialog() != null && mensagem().startsWith("Aula não foi enviada."));
        assertTrue(mensagem().contains("Foto não encontrada"));

        Aula aula = AulaDAO.getInstance(trajeto).getListaAulasFinalizadas().get(0);
        // The lesson stays among finished lessons but is not marked as sent.
        assertFalse(aula.isEnviada());
        assertEquals(Long.valueOf(102), aula.getIdRemoto());
    }

    @Test
    public void aulaNaoFinalizadaEOferecidaERetomadaNoMenu() throws Exception {
        TrajetoActivity trajeto = iniciaAula(0);
        long id = trajeto.getAula().getId();
        entregaPosicao(trajeto, -23.5500, -46.6300, System.currentTimeMillis());
        AulaDAO dao = AulaDAO.getInstance(trajeto);
        // Waits until the first fix is stored, so there is an unfinished lesson with data to
        // resume.
        espera(() -> dao.getLocalizacoesDaAula(id).size() == 1);

        // Logging in again while an unfinished lesson exists shows the offer to resume it.
        PrincipalActivity principal = entra("instrutor", "1234");
        AlertDialog oferta = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(mensagem().contains("aula não finalizada"));
        oferta.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting the offer starts the route screen with the same local id, flagged as
        // recovered.
        Intent retomada = proximaTela(principal);
        TrajetoActivity retomado = Robolectric.buildActivity(TrajetoActivity.class, retomada).setup().get();
        assertEquals(id, (long) retomado.getAula().getId());
        assertTrue(retomado.getAula().isRecuperada());
        entregaPosicao(retomado, -23.5510, -46.6300, System.currentTimeMillis() + 5000);
        // A fix after resuming is added to the same lesson, which now has two points.
        espera(() -> dao.getLocalizacoesDaAula(id).size() == 2);
    }
}
