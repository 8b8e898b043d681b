package br.com.galralio.telemetria;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import br.com.galralio.telemetria.activity.LoginActivity;
import br.com.galralio.telemetria.activity.PrincipalActivity;
import br.com.galralio.telemetria.banco.AulaDAO;
import br.com.galralio.telemetria.util.Global;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import servidor.ServidorStub;

/**
 * Base dos testes: o servidor stub no ar, o banco e o instrutor zerados a cada teste, e a espera
 * pelas tarefas em segundo plano. Sem Conscrypt, o TLS do servidor stub e do app é o da JVM.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class BaseTeste {

    @BeforeClass
    public static void iniciaServidor() {
        ServidorStub.inicia(new File("stubs/dados.json"), new File("target/s3-stub"), new File("target/stub-keystore.p12"));
    }

    @Before
    @After
    public void zeraEstado() throws Exception {
        Field instancia = AulaDAO.class.getDeclaredField("instance");
        instancia.setAccessible(true);
        if (instancia.get(null) != null) {
            ((AulaDAO) instancia.get(null)).close();
        }
        instancia.set(null, null);
        Global.INSTRUTOR = null;
    }

    /** Roda a fila da thread principal até a condição valer (tarefas e uploads terminam em outras threads). */
    protected static void espera(BooleanSupplier condicao) {
        long limite = System.currentTimeMillis() + 30000;
        while (!condicao.getAsBoolean()) {
            if (System.currentTimeMillis() > limite) {
                fail("Tempo esgotado esperando a condição");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Próxima tela aberta pela atividade, esperando as tarefas. */
    protected static Intent proximaTela(Activity activity) {
        espera(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Entra pela tela inicial e devolve o menu principal aberto. */
    protected static PrincipalActivity entra(String usuario, String senha) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.usuario)).setText(usuario);
        ((EditText) login.findViewById(R.id.senha)).setText(senha);
        login.findViewById(R.id.botao_entrar).performClick();
        return Robolectric.buildActivity(PrincipalActivity.class, proximaTela(login)).setup().get();
    }

    /** Uma foto JPEG de verdade, como a câmera entregaria. */
    protected static byte[] jpeg() throws Exception {
        BufferedImage imagem = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 48; y++) {
                imagem.setRGB(x, y, (x * 4) << 16 | (y * 5) << 8 | 0x40);
            }
        }
        ByteArrayOutputStream saida = new ByteArrayOutputStream();
        ImageIO.write(imagem, "jpg", saida);
        return saida.toByteArray();
    }
}
