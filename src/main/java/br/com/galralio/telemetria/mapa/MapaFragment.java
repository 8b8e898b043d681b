/*
 * Map fragment for the running lesson: it gets the GoogleMap asynchronously and an updater that
 * sends every new position to lidaComNovaLocalizacao. Each position is saved by a
 * SalvaLocalizacaoTask, appended to the route of the aula that TrajetoActivity holds, and the
 * whole route is redrawn. Since the route lives on the aula, drawing as soon as the map is ready
 * also shows points collected earlier.
 */
package br.com.galralio.telemetria.mapa;

import android.graphics.Color;
import android.os.Bundle;

import br.com.galralio.telemetria.activity.TrajetoActivity;
import br.com.galralio.telemetria.modelo.Aula;
import br.com.galralio.telemetria.modelo.Localizacao;
import br.com.galralio.telemetria.task.SalvaLocalizacaoTask;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Mapa da aula em andamento: grava cada nova posição para a aula e desenha o trajeto. O host deve
 * ser a TrajetoActivity.
 */
public class MapaFragment extends SupportMapFragment {

    private AtualizadorDeLocalizacaoDoMapaFragment atualizador;
    /**
     * This stays null until getMapAsync delivers the map, and desenhaTrajeto returns without
     * drawing until then.
     */
    private GoogleMap mapa;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getMapAsync(googleMap -> {
            mapa = googleMap;
            // Drawing in the callback shows any locations gathered before the map was ready.
            desenhaTrajeto();
        });
        // A localização segue enquanto a aula está aberta, mesmo com outra tela por cima.
        atualizador = new AtualizadorDeLocalizacaoDoMapaFragment(requireContext(), this);
        // The updater is configured in onCreate and torn down in onDestroy, so its life matches
        // the fragment's.
        atualizador.configura();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // When the client is connected, updates are cancelled through the updater; otherwise the
        // client is only disconnected.
        if (atualizador.getClient().isConnected()) {
            atualizador.cancela();
        } else {
            atualizador.getClient().disconnect();
        }
    }

    public void lidaComNovaLocalizacao(Localizacao localizacao) {
        Aula aula = ((TrajetoActivity) requireActivity()).getAula();
        // The location is saved to the database before it is added to the in-memory route.
        new SalvaLocalizacaoTask(requireContext(), localizacao, aula).execute();
        aula.getTrajeto().getLocalizacoes().add(localizacao);
        desenhaTrajeto();
    }

    private void desenhaTrajeto() {
        List<Localizacao> localizacoes = ((TrajetoActivity) requireActivity()).getAula().getTrajeto().getLocalizacoes();
        // An empty route or a map that is not ready yet leaves the map untouched.
        if (mapa == null || localizacoes.isEmpty()) {
            return;
        }
        List<LatLng> latLngs = new ArrayList<>();
        for (Localizacao localizacao : localizacoes) {
            latLngs.add(localizacao.getLatLng());
        }
        // The map is cleared first so every redraw leaves a single polyline.
        mapa.clear();
        mapa.addPolyline(new PolylineOptions().addAll(latLngs).width(10).color(Color.parseColor("#05b1fb")));
        // The camera follows the last point at zoom 17, so it moves with every new position.
        mapa.moveCamera(CameraUpdateFactory.newLatLngZoom(latLngs.get(latLngs.size() - 1), 17));
    }
}
