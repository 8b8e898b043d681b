/*
 * Tests the admin parameters screen: saving the web-service address, photo interval and lesson
 * time, rejecting bad values, sending the database as a report, and the camera rotation check.
 * preenche fills the three fields and presses save, after which the test reads
 * TELEMETRIA_PREFERENCES directly. Report sends run in the background, so toastFinal waits for the
 * toast before the stub's recorded requests are compared with a count taken beforehand.
 */
package br.com.galralio.telemetria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import br.com.galralio.telemetria.activity.ConfigRotacoesActivity;
import br.com.galralio.telemetria.activity.ParametrosActivty;
import br.com.galralio.telemetria.activity.PrincipalActivity;
import br.com.galralio.telemetria.camera.CameraHandler;
import br.com.galralio.telemetria.camera.TipoFoto;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import servidor.ServidorStub;

public class ParametrosTest extends BaseTeste {

    /** Abre Parâmetros pelo botão do menu principal. */
    private static ParametrosActivty abreParametros(PrincipalActivity principal) {
        // Only an admin login shows this button; the screen is built from the intent it started.
        principal.findViewById(R.id.button_params).performClick();
        return Robolectric.buildActivity(ParametrosActivty.class, shadowOf(principal).getNextStartedActivity()).setup().get();
    }

    /**
     * Sets all three fields and then presses save, so each call attempts a full save.
     */
    private static void preenche(ParametrosActivty tela, String ws, String intervalo, String tempoAula) {
        ((EditText) tela.findViewById(R.id.endereco_ws)).setText(ws);
        ((EditText) tela.findViewById(R.id.intervalo_fotos)).setText(intervalo);
        ((EditText) tela.findViewById(R.id.tempo_aula)).setText(tempoAula);
        tela.findViewById(R.id.configurar_parametros).performClick();
    }

    private static SharedPreferences preferencias(Context context) {
        return context.getSharedPreferences("TELEMETRIA_PREFERENCES", Context.MODE_PRIVATE);
    }

    /**
     * Waits for any toast and trims it, so a trailing space does not affect the comparison.
     */
    private static String toastFinal() {
        espera(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast().trim();
    }

    @Test
    public void adminGravaOsParametrosEOProximoPedidoUsaOWSGravado() {
        PrincipalActivity principal = entra("admin", "admin");
        ParametrosActivty tela = abreParametros(principal);
        assertEquals(View.VISIBLE, tela.findViewById(R.id.endereco_ws).getVisibility());

        // Endereço válido, mas fora das rotas do servidor: o próximo pedido tem de falhar.
        String ws = "https://api.example/outra/api/";
        // An interval of 15 minutes is stored as 900000 ms (15 × 60 × 1000), and the lesson time
        // as the text typed.
        preenche(tela, ws, "15", "60");

        // A valid save closes the screen.
        assertTrue(tela.isFinishing());
        SharedPreferences sp = preferencias(tela);
        assertEquals(ws, sp.getString("WS", null));
        assertEquals(900000, sp.getInt("INTERVALO", 0));
        assertEquals("60", sp.getString("TEMPO_AULA", null));

        ParametrosActivty reaberta = abreParametros(principal);
        // Reopened, the field shows 15 again, converted back from milliseconds.
        assertEquals("15", ((EditText) reaberta.findViewById(R.id.intervalo_fotos)).getText().toString());
        // Counted before sending: with WS now pointing off the stub's routes, the send fails and
        // no new receberrelatorio request is recorded.
        int avisos = ServidorStub.recebidos("receberrelatorio").size();
        reaberta.findViewById(R.id.enviar_relatorio).performClick();

        assertEquals("Erro ao enviar relatório.", toastFinal());
        assertEquals(avisos, ServidorStub.recebidos("receberrelatorio").size());
    }

    @Test
    public void enderecoInvalidoOuIntervaloZeroSaoRecusadosSemGravar() {
        ParametrosActivty tela = abreParametros(entra("admin", "admin"));

        // An address without a protocol fails on the address field, then a valid address with
        // interval 0 fails on the interval field; neither save writes WS or INTERVALO, and the
        // screen stays open.
        preenche(tela, "endereco sem protocolo", "15", "60");
        assertEquals("URL inválida", ((EditText) tela.findViewById(R.id.endereco_ws)).getError().toString());

        preenche(tela, "https://api.example/telemetria/api/", "0", "60");
        assertEquals("O intervalo deve ser entre 1 a 59 minutos", ((EditText) tela.findViewById(R.id.intervalo_fotos)).getError().toString());

        assertFalse(tela.isFinishing());
        SharedPreferences sp = preferencias(tela);
        assertFalse(sp.contains("WS"));
        assertFalse(sp.contains("INTERVALO"));
    }

    @Test
    public void relatorioEnviaOBancoAoS3EAvisaOServidor() throws Exception {
        ParametrosActivty tela = abreParametros(entra("admin", "admin"));
        // avisos counts report notices already recorded, since the stub keeps requests across
        // tests.
        int avisos = ServidorStub.recebidos("receberrelatorio").size();

        tela.findViewById(R.id.enviar_relatorio).performClick();

        assertEquals("Relatório enviado com sucesso.", toastFinal());
        String nome = tela.oExportBD.getBDName();
        File noS3 = new File("target/s3-stub/relatorio/" + nome);
        assertTrue(noS3.isFile());
        // The file in the stub's relatorio folder must match the local database byte for byte and
        // begin with the SQLite header.
        assertArrayEquals(Files.readAllBytes(new File(tela.oExportBD.getBDPath()).toPath()), Files.readAllBytes(noS3.toPath()));
        assertEquals("SQLite format 3", new String(Files.readAllBytes(noS3.toPath()), 0, 15, "US-ASCII"));
        List<JSONObject> recebidos = ServidorStub.recebidos("receberrelatorio");
        assertEquals(avisos + 1, recebidos.size());
        JSONObject aviso = recebidos.get(avisos);
        // The notice names the logged-in admin and a url ending with the uploaded file's key.
        assertEquals("admin", aviso.getString("usuario"));
        assertTrue(aviso.getString("url").endsWith("relatorio/" + nome));
    }

    @Test
    public void fotoDeTesteSaiGiradaENaTela() throws Exception {
        ParametrosActivty parametros = abreParametros(entra("admin", "admin"));
        // The rotation setup screen is built from the intent the parameters screen started.
        parametros.findViewById(R.id.rotacoes).performClick();
        Intent intent = shadowOf(parametros).getNextStartedActivity();
        ConfigRotacoesActivity tela = Robolectric.buildActivity(ConfigRotacoesActivity.class, intent).setup().get();

        // A câmera do Robolectric entrega 0 bytes, que a gráfica padrão dele decodifica numa
        // imagem vazia de 100x100: o botão passa pelas duas câmeras e mostra as duas fotos.
        tela.findViewById(R.id.tirar_fotos).performClick();
        assertNotNull(((ImageView) tela.findViewById(R.id.foto_frontal)).getDrawable());
        assertNotNull(((ImageView) tela.findViewById(R.id.foto_traseira)).getDrawable());

        // A parte do aparelho: a câmera frontal entrega uma foto de verdade.
        new CameraHandler(tela, 0, TipoFoto.FRONTAL, 1).onPictureTaken(jpeg(), null);

        File pasta = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Telemetria");
        // Of the saved files starting with FRONTAL_0_, the most recently modified one is taken,
        // since earlier runs may have left others.
        File foto = Arrays.stream(pasta.listFiles()).filter(f -> f.getName().startsWith("FRONTAL_0_"))
                .reduce((a, b) -> a.lastModified() >= b.lastModified() ? a : b).orElse(null);
        assertNotNull(foto);
        BufferedImage imagem = ImageIO.read(foto);
        // Width and height come out swapped, 48x64: the 64x48 picture was turned a quarter turn,
        // and the screen shows the turned image.
        assertEquals(48, imagem.getWidth());
        assertEquals(64, imagem.getHeight());
        Drawable mostrada = ((ImageView) tela.findViewById(R.id.foto_frontal)).getDrawable();
        assertEquals(48, mostrada.getIntrinsicWidth());
        assertEquals(64, mostrada.getIntrinsicHeight());
    }
}
