/*
 * Feeds fused location fixes into a MapaFragment. configura builds a GoogleApiClient with the
 * location API, registers a Configurador as its connection callback and connects. Once connected,
 * Configurador builds the request and calls iniciaLocalizacao, which registers this object as the
 * listener on the same client. Each fix is converted to a Localizacao and handed to
 * mapa.lidaComNovaLocalizacao. cancela removes the updates and disconnects that client.
 */
package br.com.galralio.telemetria.mapa;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import br.com.galralio.telemetria.modelo.Localizacao;
import br.com.galralio.telemetria.util.Global;
import br.com.galralio.telemetria.util.LocalizacaoConverter;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

public class AtualizadorDeLocalizacaoDoMapaFragment implements LocationListener {
    private Context context;
    private MapaFragment mapa;
    private GoogleApiClient client;
    private boolean aulaComecou;
    private boolean blnFakeGPS;
    SharedPreferences prefs;

    public AtualizadorDeLocalizacaoDoMapaFragment(Context context, MapaFragment mapa) {
        this.context = context;
        this.mapa = mapa;
    }

    private AtualizadorDeLocalizacaoDoMapaFragment(Context context, MapaFragment mapa, boolean aulaComecou) {
        this(context, mapa);
        this.aulaComecou = aulaComecou;
    }

    /**
     * Runs once per fix delivered by the fused provider after iniciaLocalizacao has registered
     * this listener.
     */
    @Override
    public void onLocationChanged(Location location) {
        final Localizacao localizacao = LocalizacaoConverter.criaLocalizacaoAPartirDe(location);

        mapa.lidaComNovaLocalizacao(localizacao);
    }

    public void configura() {
        // 5000 becomes the request interval in milliseconds; no request is made until the
        // connection succeeds.
        Configurador configurador = new Configurador(this, 5000);
        client = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(configurador)
                .build();
        client.connect();
    }

    /**
     * Called from Configurador.onConnected, so the client is already connected when updates are
     * requested.
     */
    void iniciaLocalizacao(LocationRequest req) {
        // Without location permission the request throws SecurityException and no updates arrive;
        // the failure goes to the app's log.
        try {
            FusedLocationProviderApi api = LocationServices.FusedLocationApi;
            api.requestLocationUpdates(client, req, this);
        } catch(SecurityException exception) {
            Global.Log(context, "AtualizadorDeLocalizacaoDoMapaFragment - Sem permissão de localização. " + exception.getMessage());
        }
    }

    public GoogleApiClient getClient() {
        return client;
    }

    /**
     * Needs configura to have run first, because client is only assigned there; updates are
     * removed before disconnecting, while the connection is still open.
     */
    public void cancela() {
        FusedLocationProviderApi api = LocationServices.FusedLocationApi;
        api.removeLocationUpdates(client, this);
        client.disconnect();
    }
}
