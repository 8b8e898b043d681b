package br.com.galralio.telemetria;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import br.com.galralio.telemetria.activity.ConfiguradorAulaActivity;
import br.com.galralio.telemetria.activity.LoginActivity;
import br.com.galralio.telemetria.activity.PrincipalActivity;
import br.com.galralio.telemetria.banco.AulaDAO;
import br.com.galralio.telemetria.dialog.CameraDialogFragment;
import br.com.galralio.telemetria.modelo.Captura;
import br.com.galralio.telemetria.util.Global;

import com.google.mlkit.common.sdkinternal.MlKitContext;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;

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

    /**
     * As câmeras frontal ("1") e traseira ("0") do aparelho, para o CameraX abrir, e o ML Kit
     * iniciado como o provider do manifesto faria na abertura do processo.
     */
    protected static void adicionaCameras() {
        MlKitContext.initializeIfNeeded(RuntimeEnvironment.getApplication());
        CameraManager cameras = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        try {
            if (cameras.getCameraIdList().length > 0) {
                return;
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        for (int lente : new int[] {CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.LENS_FACING_FRONT}) {
            CameraCharacteristics caracteristicas = ShadowCameraCharacteristics.newCameraCharacteristics();
            ShadowCameraCharacteristics sombra = Shadow.extract(caracteristicas);
            sombra.set(CameraCharacteristics.LENS_FACING, lente);
            sombra.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
            sombra.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
            // Saídas 640x480 nos formatos internos BLOB (JPEG), IMPLEMENTATION_DEFINED e YCbCr_420_888.
            StreamConfiguration[] saidas = {new StreamConfiguration(0x21, 640, 480, false),
                    new StreamConfiguration(0x22, 640, 480, false), new StreamConfiguration(0x23, 640, 480, false)};
            StreamConfigurationDuration[] duracoes = {new StreamConfigurationDuration(0x21, 640, 480, 33333333L),
                    new StreamConfigurationDuration(0x22, 640, 480, 33333333L), new StreamConfigurationDuration(0x23, 640, 480, 33333333L)};
            sombra.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, new StreamConfigurationMap(saidas, duracoes,
                    new StreamConfigurationDuration[0], null, null, null, null, null, null, null, null, null, null, null, null, null, null, false));
            shadowOf(cameras).addCamera(lente == CameraCharacteristics.LENS_FACING_BACK ? "0" : "1", caracteristicas);
        }
    }

    /**
     * Tira a foto do tipo pelo diálogo da câmera. A câmera não captura no Robolectric: a foto
     * feita aqui é entregue onde o CameraManager a entregaria.
     */
    protected static void tiraFoto(ConfiguradorAulaActivity tela, int botao, String tipo) throws Exception {
        tela.findViewById(botao).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        CameraDialogFragment dialog = (CameraDialogFragment) tela.getSupportFragmentManager().findFragmentByTag("camera");
        File foto = new File(tela.getExternalFilesDir(Environment.DIRECTORY_PICTURES), tipo + "_" + System.nanoTime() + ".jpg");
        Files.write(foto.toPath(), jpeg());
        Captura captura = new Captura();
        captura.setNomeDoArquivo(foto.getName());
        captura.setImagemPath(foto.getPath());
        tela.onSuccess(captura, foto.getPath(), tipo, "");
        dialog.onImageCaptured();
        shadowOf(Looper.getMainLooper()).idle();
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
