package br.com.galralio.telemetria.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import br.com.galralio.telemetria.BuildConfig;
import br.com.galralio.telemetria.banco.AulaDAO;

import java.io.ByteArrayOutputStream;
import java.util.Date;

/**
 * Valores gerais do aplicativo: o CFC desta versão, o instrutor logado e o log gravado no banco.
 */
public class Global {

    public static final String CFC = "CFC Exemplo";
    public static final String COD_CFC = "1";
    public static final String[] ITEMSROTACAO = {"0", "90", "180", "270"};

    /**
     * Usuário do instrutor, definido no login.
     */
    public static String INSTRUTOR;

    /**
     * Grava a mensagem na tabela de log do aplicativo. Uma falha ao gravar vai só para o logcat.
     */
    public static void Log(Context context, String mensagem) {
        try {
            AulaDAO.getInstance(context).criaLog(mensagem, new Date());
        } catch (Exception e) {
            android.util.Log.e("Global", "Erro ao gravar log. " + e.getMessage());
        }
    }

    public static boolean isDebugBuild() {
        return BuildConfig.DEBUG;
    }

    /**
     * Escreve o texto no canto inferior da imagem JPEG e devolve o novo JPEG.
     */
    public static byte[] WriteOnImage(Context context, byte[] jpeg, String texto) {
        Bitmap imagem = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).copy(Bitmap.Config.ARGB_8888, true);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.YELLOW);
        paint.setTextSize(Math.max(12, imagem.getHeight() / 20f));
        paint.setShadowLayer(2, 1, 1, Color.BLACK);
        new Canvas(imagem).drawText(texto, 10, imagem.getHeight() - 10, paint);

        ByteArrayOutputStream saida = new ByteArrayOutputStream();
        imagem.compress(Bitmap.CompressFormat.JPEG, 90, saida);
        return saida.toByteArray();
    }
}
