/*
 * Connection callback that, when the GoogleApiClient connects, builds a high-accuracy location
 * request and passes it to the updater.
 */
package br.com.galralio.telemetria.mapa;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;

public class Configurador implements GoogleApiClient.ConnectionCallbacks {

    private AtualizadorDeLocalizacaoDoMapaFragment atualizador;
    private int intervalo;

    public Configurador(AtualizadorDeLocalizacaoDoMapaFragment atualizador, int intervalo) {
        this.atualizador = atualizador;
        this.intervalo = intervalo;
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // With the 5000 ms from configura, fixes are asked for every five seconds, and none arrive
        // for moves under 10 metres.
        LocationRequest req = LocationRequest.create();
        req.setInterval(intervalo);
        req.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        req.setSmallestDisplacement(10);

        atualizador.iniciaLocalizacao(req);
    }

    @Override
    public void onConnectionSuspended(int i) {
    }
}
