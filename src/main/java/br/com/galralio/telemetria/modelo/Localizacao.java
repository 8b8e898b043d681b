/*
 * Records one GPS sample: a timestamp, an instantaneous speed and a position held three ways, as a
 * LatLng, a "lat,lng" string and separate latitude and longitude values. setLatLng writes all
 * three forms together. The single-value setters change only their own field, so they can leave
 * the forms out of step. getLatLng falls back to rebuilding the position from latitude and
 * longitude.
 */
package br.com.galralio.telemetria.modelo;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Localizacao implements Serializable {

    private Long id;

    private String latLngString;
    private Double latitude;
    private Double longitude;
    private double velocidadeInstantanea;
    private Calendar data;

    /**
     * Transient, so it is null after deserialization. getLatLng then rebuilds it from latitude and
     * longitude.
     */
    private transient LatLng latLng;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * When no LatLng is held, builds a new one on every call and does not cache it.
     */
    public LatLng getLatLng() {
        if (this.latLng != null) {
            return this.latLng;
        } else {
            return new LatLng(this.latitude, this.longitude);
        }
    }

    /**
     * latLng must be non-null. For latitude -23.5 and longitude -46.6 the string becomes
     * -23.5,-46.6.
     */
    public void setLatLng(LatLng latLng) {
        this.latLng = latLng;
        this.latLngString = latLng.latitude + "," + latLng.longitude;
        this.latitude = latLng.latitude;
        this.longitude = latLng.longitude;
    }

    public double getVelocidadeInstantanea() {
        return velocidadeInstantanea;
    }

    public void setVelocidadeInstantanea(double velocidadeInstantanea) {
        this.velocidadeInstantanea = velocidadeInstantanea;
    }

    public Calendar getData() {
        return data;
    }

    /**
     * Uses the JVM default time zone, and data must be set or this throws NullPointerException.
     */
    public String getDataFormatada() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        return format.format(this.data.getTime());
    }

    public void setData(Calendar data) {
        this.data = data;
    }

    public String getLatLngString() {
        return latLngString;
    }

    public void setLatLngString(String latLngString) {
        this.latLngString = latLngString;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }
}
