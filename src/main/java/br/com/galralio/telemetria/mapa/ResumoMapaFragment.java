/*
 * Map fragment that draws a finished lesson's route. On each resume it reads the point list from
 * the host ResumoAulaActivity, then waits asynchronously for the map. When the map is ready it
 * clears it and draws a geodesic line through every point. It then puts a start flag on the first
 * point and a finish flag on the last, and centres the camera on the start.
 */
package br.com.galralio.telemetria.mapa;

import android.graphics.Color;

import br.com.galralio.telemetria.R;
import br.com.galralio.telemetria.activity.ResumoAulaActivity;
import br.com.galralio.telemetria.modelo.Localizacao;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.List;

public class ResumoMapaFragment extends SupportMapFragment {
    private List<LatLng> latLngList;
    private List<Localizacao> localizacoes;

    @Override
    public void onResume() {
        super.onResume();

        // The cast requires the fragment to be hosted by ResumoAulaActivity; any other host throws
        // ClassCastException. The list is read once per resume and used later inside the callback.
        latLngList = ((ResumoAulaActivity) getActivity()).getLatLngs();

        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // Each resume draws the route again on a clean map.
                googleMap.clear();
                // The line is 10 pixels wide and drawn in a fixed light blue; geodesic makes each
                // segment follow the earth's curvature. An empty list gives a line with no visible
                // segments.
                PolylineOptions polylineOptions = new PolylineOptions()
                        .addAll(latLngList)
                        .width(10)
                        .color(Color.parseColor("#05b1fb"))
                        .geodesic(true);

                googleMap.addPolyline(polylineOptions);

                // A lesson without points has no flags to place. With one point the start and
                // finish flags coincide.
                if (latLngList.isEmpty()) return;
                MarkerOptions markerOptions = new MarkerOptions().position(latLngList.get(0))
                        .icon(BitmapDescriptorFactory
                        .fromResource(R.drawable.ic_flag_start));

                googleMap.addMarker(markerOptions);

                markerOptions = new MarkerOptions().position(latLngList.get(latLngList.size() - 1))
                        .icon(BitmapDescriptorFactory
                                .fromResource(R.drawable.ic_flag_finish));

                googleMap.addMarker(markerOptions);

                // The camera frames only the first point, at fixed zoom 15, so a long route may
                // extend off screen.
                googleMap.moveCamera(CameraUpdateFactory
                        .newLatLngZoom(latLngList.get(0),
                                15));
            }
        });
    }
}
