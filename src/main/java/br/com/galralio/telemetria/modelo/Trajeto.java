package br.com.galralio.telemetria.modelo;

import android.location.Location;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Trip summary; setLocalizacoes derives every metric from the points, so the other setters only
 * override stored values.
 */
public class Trajeto implements Serializable {

    private Long id;
    private List<Localizacao> localizacoes = new ArrayList<>();
    /**
     * Velocidade máxima alcançada no trajeto
     */
    private int velocidadeMaxima;
    /**
     * Velocidade média em km/h do trajeto
     */
    private int velocidadeMedia;
    /**
     * Duração do trajeto em milissegundos
     */
    private long duracaoEmMillis;
    /**
     * Distância feita do trajeto, em metros
     */
    private long distancia;

    public int getVelocidadeMaxima() {
        return velocidadeMaxima;
    }

    public void setVelocidadeMaxima(int velocidadeMaxima) {
        this.velocidadeMaxima = velocidadeMaxima;
    }

    public int getVelocidadeMedia() {
        return velocidadeMedia;
    }

    public void setVelocidadeMedia(int velocidadeMedia) {
        this.velocidadeMedia = velocidadeMedia;
    }

    public long getDuracaoEmMillis() {
        return duracaoEmMillis;
    }

    public void setDuracaoEmMillis(long duracaoEmMillis) {
        this.duracaoEmMillis = duracaoEmMillis;
    }

    public long getDistancia() {
        return distancia;
    }

    public void setDistancia(long distancia) {
        this.distancia = distancia;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public List<Localizacao> getLocalizacoes() {
        return localizacoes;
    }

    /**
     * Replaces the points and recomputes metrics; a null or empty list leaves the previous metrics
     * in place.
     */
    public void setLocalizacoes(List<Localizacao> localizacoes) {
        this.localizacoes = localizacoes;
        tiraMetricas(localizacoes);
    }

    private void tiraMetricas(List<Localizacao> localizacoes) {

        if (localizacoes == null || localizacoes.isEmpty()) {
            return;
        }

        // Duration is last minus first timestamp, so the list must be in time order.
        long tempoInicial = localizacoes.get(0).getData().getTimeInMillis();
        long tempoFinal = localizacoes.get(localizacoes.size() - 1).getData().getTimeInMillis();

        this.duracaoEmMillis = tempoFinal - tempoInicial;

        calculaDistancia(localizacoes);

        // The peak comes from the new points alone.
        this.velocidadeMaxima = 0;
        for (Localizacao localizacao : localizacoes) {
            contabilizaVelocidadeMax(localizacao);
        }

        // Metres per millisecond times 3600 gives km/h, truncated only at the end: 1000 m over
        // 90 000 ms gives 40 km/h. A zero duration divides by 0, so it falls back to 0.
        try {
            this.velocidadeMedia = (int) (this.distancia * 3600 / this.duracaoEmMillis);
        } catch (Exception e) {// divisão por zero
            this.velocidadeMedia = 0;
        }
    }

    /**
     * Cria uma Location para a latitude/longitude de cada posição, duas a duas, e
     * através do método distanceTo(location) soma a distância entre elas em METROS.
     */
    private void calculaDistancia(List<Localizacao> localizacoes) {

        double distanciaCalculada = 0.0;

        // Walks consecutive pairs (0-1, 1-2, ...); a single point gives distance 0.
        for (int i = 0, proximoIndice = i + 1; proximoIndice < localizacoes.size(); i++, proximoIndice++) {

            final Location loc1 = new Location("one");
            loc1.setLatitude(localizacoes.get(i).getLatLng().latitude);
            loc1.setLongitude(localizacoes.get(i).getLatLng().longitude);
            final Location loc2 = new Location("two");
            loc2.setLatitude(localizacoes.get(proximoIndice).getLatLng().latitude);
            loc2.setLongitude(localizacoes.get(proximoIndice).getLatLng().longitude);

            // Segments are summed whole and the total is truncated to metres at the end.
            distanciaCalculada += loc1.distanceTo(loc2);
        }

        this.distancia = (long) distanciaCalculada;
    }

    private void contabilizaVelocidadeMax(Localizacao localizacao) {

        if (velocidadeMaxima < localizacao.getVelocidadeInstantanea()) {
            this.velocidadeMaxima = (int) localizacao.getVelocidadeInstantanea();
        }
    }
}
