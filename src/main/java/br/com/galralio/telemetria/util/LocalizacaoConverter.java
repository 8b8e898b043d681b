/*
 * Turns an Android Location fix into the app's Localizacao model: coordinates as a LatLng, speed
 * in km/h and the fix time as a Calendar.
 */
package br.com.galralio.telemetria.util;

import android.location.Location;

import br.com.galralio.telemetria.modelo.Localizacao;

import com.google.android.gms.maps.model.LatLng;

import java.util.Calendar;

public class LocalizacaoConverter {

    /**
     * Posição, velocidade em km/h (o Location a dá em m/s) e horário da leitura.
     */
    public static Localizacao criaLocalizacaoAPartirDe(Location location) {
        Localizacao localizacao = new Localizacao();
        localizacao.setLatLng(new LatLng(location.getLatitude(), location.getLongitude()));
        // m/s times 3.6 gives km/h, so 10 m/s is stored as 36.0, as the lesson test checks.
        localizacao.setVelocidadeInstantanea(location.getSpeed() * 3.6);
        Calendar data = Calendar.getInstance();
        // Uses the fix's own timestamp, not the moment of conversion.
        data.setTimeInMillis(location.getTime());
        localizacao.setData(data);
        return localizacao;
    }
}
