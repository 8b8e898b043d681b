/*
 * Drives the lesson history screen against the stub server, with lessons written straight through
 * the same AulaDAO the app reads. aulaFinalizada builds a finished lesson in two parts: its two
 * initial photos already sit in the stub's S3 folder, while its final and periodic photos exist
 * only on local disk, so a send has to upload them. Each test logs in, opens the history list and
 * works it through rows, the options menu and confirmation dialogs as a user would. It then checks
 * the row text, the database and the JSON bodies the stub recorded, covering sending, a server
 * refusal, a schema upgrade, deletion, and the summary and gallery screens.
 */
package br.com.galralio.telemetria;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;

import br.com.galralio.telemetria.activity.*;
import br.com.galralio.telemetria.banco.AulaDAO;
import br.com.galralio.telemetria.camera.TipoFoto;
import br.com.galralio.telemetria.modelo.*;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

import servidor.ServidorStub;

public class HistoricoTest extends BaseTeste {

    /**
     * Marker that arquivoNoS3 cuts at: for a url that holds it, the part after it is the object's
     * path under target/s3-stub, e.g. ".../example-bucket/aula/101/f.jpg" gives
     * target/s3-stub/aula/101/f.jpg.
     */
    private static final String BUCKET = "example-bucket/";

    /**
     * Fetched again in each test because the base class closes and clears the singleton before and
     * after every test, so an instance kept from an earlier test would already be closed.
     */
    private AulaDAO dao;

    /** Depois do banco zerado pela base: o mesmo AulaDAO que o app usa. */
    @Before
    public void abreBanco() {
        dao = AulaDAO.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Aula finalizada como a tela da aula a deixa: fotos iniciais já no S3, a infração 5169 e o
     * comportamento 2 marcados (os outros não), três pontos em 20 min, fotos periódicas e finais locais.
     */
    private Aula aulaFinalizada(long idRemoto, boolean comFotosPeriodicas) throws Exception {
        // Remote id plus nanoTime keeps file names apart between the two lessons some tests
        // create, and between tests, since the stub's folder on disk is shared.
        String sufixo = idRemoto + "_" + System.nanoTime() + ".jpg";
        Aula aula = new Aula();
        aula.setIdRemoto(idRemoto);
        aula.setUsuario("instrutor");
        aula.setKmInicial(1000);
        aula.setFotoInstrutor(fotoNoS3("validacao/instrutor_" + sufixo));
        aula.setFotoAluno(fotoNoS3("validacao/aluno_" + sufixo));
        // Two rows, each adding one behaviour and one infraction, so the lesson holds behaviours 1
        // and 2 and infractions 5169 and 7455 in that order, none of them marked yet.
        for (String[] m : new String[][] {{"1", "Calmo e atento", "5169", "Dirigir sob a influência de álcool"},
                {"2", "Nervoso ao volante", "7455", "Transitar em velocidade superior"}}) {
            Comportamento comportamento = new Comportamento();
            comportamento.setCodigo(m[0]);
            comportamento.setNome(m[1]);
            aula.addComportamento(comportamento);
            Infracao infracao = new Infracao();
            infracao.setCodigo(m[2]);
            infracao.setCodigoDesdobramento("1");
            infracao.setNome(m[3]);
            aula.addInfracao(infracao);
        }
        // Stored before anything else: every later DAO call and the reload below identify the
        // lesson by aula.getId().
        dao.adiciona(aula);
        Calendar inicio = Calendar.getInstance();
        // Starts 30 minutes back, so the three points at 0, 10 and 20 minutes and the end set to
        // now all fall after it; the summary test expects a duration of 00:20:00, the span of the
        // points, not the 30 minutes up to the end.
        inicio.add(Calendar.MINUTE, -30);
        aula.setInicio(inicio);
        dao.atualizaInicioDaAula(aula, inicio);

        // Marks go on the reloaded copy, whose lists come back in the order added: index 0 is
        // infraction 5169 and index 1 is behaviour 2, the only codes the send test expects the
        // server to receive.
        Aula gravada = dao.getAula(aula.getId().intValue());
        gravada.getInfracoes().get(0).setReconhecido(true);
        gravada.getInfracoes().get(0).setMomentoDaOcorrencia(Calendar.getInstance());
        dao.atualizaInfracaoCometidaDuranteAula(aula, gravada.getInfracoes().get(0));
        gravada.getComportamentos().get(1).setReconhecido(true);
        gravada.getComportamentos().get(1).setMomentoDaOcorrencia(Calendar.getInstance());
        dao.informaComportamentoDuranteAula(aula, gravada.getComportamentos().get(1));

        List<Localizacao> pontos = new ArrayList<>();
        // The largest speed, 52, is the maximum the summary test looks for.
        int[] velocidades = {30, 52, 41};
        for (int i = 0; i < velocidades.length; i++) {
            Localizacao ponto = new Localizacao();
            ponto.setLatLng(new LatLng(-23.55 + i * 0.01, -46.63));
            ponto.setVelocidadeInstantanea(velocidades[i]);
            // Cloned so each point gets its own Calendar; adding 10 * i to a shared one would also
            // move inicio and the earlier points.
            ponto.setData((Calendar) inicio.clone());
            ponto.getData().add(Calendar.MINUTE, 10 * i);
            dao.adicionaLocalizacoesDaAula(ponto, aula);
            pontos.add(ponto);
        }
        // With false the array is empty and the loop never runs, so the lesson has no periodic
        // captures; this is what gives lesson 102 an empty gallery.
        for (TipoFoto tipo : comFotosPeriodicas ? TipoFoto.values() : new TipoFoto[0]) {
            Captura captura = fotoLocal(tipo.name() + "_" + sufixo);
            captura.setTipoFoto(tipo);
            dao.adicionaCapturaParaAula(captura, aula);
        }

        aula.setFotoInstrutorFinal(fotoLocal("instrutor_final_" + sufixo));
        aula.setFotoAlunoFinal(fotoLocal("aluno_final_" + sufixo));
        aula.setKmFinal(1012);
        aula.setFim(Calendar.getInstance());
        Trajeto trajeto = new Trajeto();
        trajeto.setLocalizacoes(pontos);
        aula.setTrajeto(trajeto);
        // Captures are read back from the database so the lesson handed to finalizaAula carries
        // the stored rows, not objects built here.
        aula.setCapturas(dao.getCapturasParaAula(aula.getId()));
        dao.finalizaAula(aula);
        return aula;
    }

    /** Foto validada no início: o objeto já está no S3 e a captura guarda a url. */
    private static Captura fotoNoS3(String chave) throws Exception {
        // The url is the object key, and the file is written where arquivoNoS3 maps it so the stub
        // server finds the photo; no local path is set.
        Captura captura = new Captura();
        captura.setUrl(chave);
        grava(arquivoNoS3(captura.getUrl()));
        return captura;
    }

    /**
     * Photo only in the app's files directory: path and name are set but no url, so it still has
     * to be uploaded.
     */
    private static Captura fotoLocal(String nome) throws Exception {
        Captura captura = new Captura();
        captura.setImagemPath(grava(new File(RuntimeEnvironment.getApplication().getFilesDir(), nome)).getPath());
        captura.setNomeDoArquivo(nome);
        return captura;
    }

    /**
     * Creates missing folders first, since keys such as validacao/... become nested paths; an
     * existing file is overwritten.
     */
    private static File grava(File arquivo) throws Exception {
        arquivo.getParentFile().mkdirs();
        return Files.write(arquivo.toPath(), jpeg()).toFile();
    }

    private static File arquivoNoS3(String url) {
        return new File("target/s3-stub", url.substring(url.indexOf(BUCKET) + BUCKET.length()));
    }

    /**
     * Logs in as the regular instructor and builds the history screen from the intent its button
     * started; getNextStartedActivity also takes that intent off Robolectric's queue.
     */
    private static HistoricoActivity abreHistorico() {
        PrincipalActivity principal = entra("instrutor", "1234");
        principal.findViewById(R.id.button_historico).performClick();
        return Robolectric.buildActivity(HistoricoActivity.class, shadowOf(principal).getNextStartedActivity()).setup().get();
    }

    /**
     * Asks the adapter for a new row view at the position instead of reading the ListView's
     * children, so no layout pass is needed and the row reflects the adapter's current data.
     */
    private static View linha(HistoricoActivity historico, int posicao) {
        ListView lista = historico.findViewById(R.id.listView_historico);
        return lista.getAdapter().getView(posicao, null, lista);
    }

    private static String texto(HistoricoActivity historico, int posicao) {
        return ((TextView) linha(historico, posicao).findViewById(R.id.rowTextBox)).getText().toString();
    }

    /**
     * Clicks the row's checkbox, which is how the screen records the lesson as selected for the
     * menu actions.
     */
    private static void marca(HistoricoActivity historico, int posicao) {
        linha(historico, posicao).findViewById(R.id.rowCheckBox).performClick();
    }

    /** Toca o item do menu de opções como a barra de ação faz e devolve o último aviso. */
    private static String clicaNoMenu(HistoricoActivity historico, String titulo) {
        // Each item whose title matches is run through MenuBuilder, which reaches the activity's
        // item handler as a tap would; with no match nothing runs and the returned toast is
        // whatever was shown last, possibly null.
        Menu menu = shadowOf(historico).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (titulo.contentEquals(menu.getItem(i).getTitle())) {
                ((MenuBuilder) menu).performItemAction(menu.getItem(i), 0);
            }
        }
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Fails unless the latest dialog shows exactly this message, then presses the positive button
     * and drains the main looper so the work the button starts gets queued.
     */
    private static void confirma(String mensagem) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(mensagem, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls through the base class's espera, so it fails after 30 seconds if the toast never
     * appears.
     */
    private static void esperaAviso(String texto) {
        espera(() -> texto.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void enviaAAulaMarcadaComAsFotosEAListaMostraEnviada() throws Exception {
        // antes counts finalizatrajeto requests already recorded, since the stub runs for the
        // whole class and keeps earlier tests' requests; the first Sincronizar, with nothing
        // marked, must only warn.
        Aula aula = aulaFinalizada(101, true);
        int antes = ServidorStub.recebidos("finalizatrajeto").size();
        HistoricoActivity historico = abreHistorico();
        assertEquals("Sem aula(s) selecionada(s) para envio que ainda não tenham sido enviada(s)! ",
                clicaNoMenu(historico, "Sincronizar"));

        marca(historico, 0);
        clicaNoMenu(historico, "Sincronizar");
        confirma("Deseja enviar a(s) 1 aula(s) selecionada(s)?");
        esperaAviso("Aula(s) enviada(s) com sucesso!");

        assertTrue(texto(historico, 0).startsWith("Aula - 101 - Enviada - "));
        assertTrue(dao.getAula(aula.getId().intValue()).isEnviada());
        List<JSONObject> recebidos = ServidorStub.recebidos("finalizatrajeto");
        assertEquals(antes + 1, recebidos.size());
        // The new request sits right after those counted before, at index antes.
        JSONObject enviada = recebidos.get(antes).getJSONObject("aula");
        assertEquals(101, enviada.getInt("id"));
        String fotoFinal = enviada.getString("foto_aluno_final");
        // The final student photo, local before the send, now has a url under aula/101/ with its
        // file name, and that object exists in the stub's folder.
        assertTrue(fotoFinal, fotoFinal.endsWith(BUCKET + "aula/101/" + aula.getFotoAlunoFinal().getNomeDoArquivo()));
        assertTrue(arquivoNoS3(fotoFinal).isFile());
        JSONArray capturas = enviada.getJSONArray("capturas");
        // Two periodic captures were added, and each one's url must point to a file the stub
        // stored.
        assertEquals(2, capturas.length());
        for (int i = 0; i < capturas.length(); i++) {
            assertTrue(arquivoNoS3(capturas.getJSONObject(i).getString("url")).isFile());
        }
        // Só as marcações reconhecidas vão ao servidor.
        assertEquals(1, enviada.getJSONArray("infracoes").length());
        assertEquals("5169", enviada.getJSONArray("infracoes").getJSONObject(0).getString("cod"));
        assertEquals(1, enviada.getJSONArray("comportamentos").length());
        assertEquals("2", enviada.getJSONArray("comportamentos").getJSONObject(0).getString("cod"));
    }

    @Test
    public void recusaDoServidorMostraAMensagemEDeixaAAulaNaoEnviada() throws Exception {
        // Deleting the initial student photo from the stub's folder makes the server refuse the
        // lesson; the toast carries the server's message with that url.
        Aula aula = aulaFinalizada(102, false);
        String fotoAluno = aula.getFotoAluno().getUrl();
        assertTrue(arquivoNoS3(fotoAluno).delete());
        HistoricoActivity historico = abreHistorico();

        marca(historico, 0);
        clicaNoMenu(historico, "Sincronizar");
        confirma("Deseja enviar a(s) 1 aula(s) selecionada(s)?");
        esperaAviso("Foto não encontrada: " + fotoAluno);

        // A refusal leaves both the row label and the database flag at not sent.
        assertTrue(texto(historico, 0).startsWith("Aula - 102 - Não enviada - "));
        assertFalse(dao.getAula(aula.getId().intValue()).isEnviada());
    }

    @Test
    public void atualizacaoDoBancoMantemAsAulasGravadas() throws Exception {
        // The lesson is written at the current schema first, so the list can only show it if the
        // upgrade from 13 keeps the row.
        aulaFinalizada(101, false);
        // Um banco da versão 13: ao abrir de novo, o app atualiza para a versão atual.
        dao.getWritableDatabase().setVersion(13);
        // Closing lets the app's next access reopen the file, which then sees version 13 and
        // upgrades it.
        dao.close();
        assertTrue(texto(abreHistorico(), 0).startsWith("Aula - 101 - Não enviada"));
    }

    @Test
    public void excluiSoAsAulasEnviadasMarcadasComSeusPontosEFotos() throws Exception {
        // Only lesson 101 is flagged as sent; 102 stays unsent, and the first Excluir, with
        // nothing marked, must only warn.
        Aula enviada = aulaFinalizada(101, true);
        dao.atualizaStatusDeEnvioDaAula(enviada);
        aulaFinalizada(102, false);
        HistoricoActivity historico = abreHistorico();
        assertEquals("Sem aula(s) selecionada(s) para excluir que já tenham sido enviada(s)! ",
                clicaNoMenu(historico, "Excluir"));

        // Both rows are marked, yet the confirmation counts 1: only marked lessons that were
        // already sent are deleted.
        marca(historico, 0);
        marca(historico, 1);
        clicaNoMenu(historico, "Excluir");
        confirma("Deseja excluir a(s) 1 aula(s) selecionada(s)?");
        esperaAviso("Aula(s) excluída(s) com sucesso! ");

        // One row is left, and lesson 101's points and captures are gone along with it.
        assertEquals(1, ((ListView) historico.findViewById(R.id.listView_historico)).getAdapter().getCount());
        assertTrue(texto(historico, 0).startsWith("Aula - 102 - Não enviada - "));
        assertNull(dao.getAula(enviada.getId().intValue()));
        assertTrue(dao.getLocalizacoesDaAula(enviada.getId()).isEmpty());
        assertTrue(dao.getCapturasParaAula(enviada.getId()).isEmpty());
    }

    @Test
    public void resumoMostraTotaisEMarcacoesEAGaleriaAsFotosDaAula() throws Exception {
        // Lesson 101, with periodic photos, sits at row 0 and lesson 102, without them, at row 1.
        aulaFinalizada(101, true);
        aulaFinalizada(102, false);
        HistoricoActivity historico = abreHistorico();
        ResumoAulaActivity resumo = abreResumo(historico, 0);

        String detalhes = ((TextView) resumo.findViewById(R.id.textView_detalhes)).getText().toString();
        for (String total : new String[] {"KM INICIAL INFORMADA = 1000 km", "VELOCIDADE MÁXIMA = 52km/h",
                "KM FINAL INFORMADA = 1012 km", "DURAÇÃO DA AULA = 00:20:00", "QUANTIDADE DE FOTOS DA AULA: = 2"}) {
            assertTrue(detalhes, detalhes.contains(total));
        }
        String[] reconhecidas = {"Dirigir sob a influência de álcool", "Nervoso ao volante"};
        // Items 1 and 2 are Infrações and Comportamental, and each lists only the recognised mark;
        // the menu is clicked again on each pass to get a fresh criteria dialog.
        for (int i = 1; i <= 2; i++) {
            shadowOf(resumo).clickMenuItem(R.id.exibe_avaliacao);
            ShadowAlertDialog criterios = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
            assertArrayEquals(new CharSequence[] {"Direção", "Infrações", "Comportamental"}, criterios.getItems());
            criterios.clickOnItem(i);
            assertArrayEquals(new CharSequence[] {reconhecidas[i - 1]}, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
        }

        GridView grade = abreGaleria(resumo).findViewById(R.id.gridView);
        assertEquals(2, grade.getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            // A foto de 64x48 do arquivo da captura, reduzida a 1/4.
            ImageView foto = (ImageView) grade.getAdapter().getView(i, null, grade);
            assertEquals(16, ((BitmapDrawable) foto.getDrawable()).getBitmap().getWidth());
        }
        // A lesson with photos shows no warning.
        assertNull(ShadowToast.getTextOfLatestToast());

        // Row 1, lesson 102, has no periodic captures: the grid is empty and the gallery warns.
        grade = abreGaleria(abreResumo(historico, 1)).findViewById(R.id.gridView);
        assertEquals(0, grade.getAdapter().getCount());
        assertEquals("Nenhuma foto para exibir", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Tapping the row's text opens the summary, built from the intent taken off the history
     * screen's queue.
     */
    private static ResumoAulaActivity abreResumo(HistoricoActivity historico, int posicao) {
        linha(historico, posicao).findViewById(R.id.rowTextBox).performClick();
        return Robolectric.buildActivity(ResumoAulaActivity.class, shadowOf(historico).getNextStartedActivity()).setup().get();
    }

    /**
     * The gallery opens from the summary's options menu item.
     */
    private static GaleriaActivity abreGaleria(ResumoAulaActivity resumo) {
        shadowOf(resumo).clickMenuItem(R.id.exibe_galeria);
        return Robolectric.buildActivity(GaleriaActivity.class, shadowOf(resumo).getNextStartedActivity()).setup().get();
    }
}
