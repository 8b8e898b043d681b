package br.com.galralio.telemetria.util;

import android.content.Context;
import android.provider.Settings;

/**
 * Identificador do aparelho enviado ao servidor.
 */
public class IdentificadorUtil {

    /**
     * O IMEI não é mais acessível aos aplicativos, por isso o identificador é o ANDROID_ID.
     */
    public static String getIMEI(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
