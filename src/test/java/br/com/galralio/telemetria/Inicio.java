/*
 * Starts the app as the launcher would, with the stub server the base class runs, renders the
 * first screen into a PNG and prints the file's path. The activity class comes from the manifest's
 * launch intent, so the test follows whichever screen is marked as the launcher.
 */
package br.com.galralio.telemetria;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * O início do aplicativo (comando do README): com o servidor stub no ar, abre a tela do
 * lançador no Robolectric e grava uma imagem dela em target/tela-inicial.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Inicio extends BaseTeste {

    @Test
    @SuppressWarnings("unchecked")
    public void abreATelaInicial() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent lancador = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> tela = (Class<? extends Activity>) Class.forName(lancador.getComponent().getClassName());
        View raiz = Robolectric.buildActivity(tela, lancador).setup().get().getWindow().getDecorView();

        // NATIVE graphics mode makes draw produce real pixels; the bitmap takes the decor view's
        // size after setup laid it out.
        Bitmap imagem = Bitmap.createBitmap(raiz.getWidth(), raiz.getHeight(), Bitmap.Config.ARGB_8888);
        raiz.draw(new Canvas(imagem));
        File png = new File("target/tela-inicial.png");
        try (FileOutputStream saida = new FileOutputStream(png)) {
            imagem.compress(Bitmap.CompressFormat.PNG, 100, saida);
        }
        System.out.println("Tela inicial: " + png.getAbsolutePath());
    }
}
