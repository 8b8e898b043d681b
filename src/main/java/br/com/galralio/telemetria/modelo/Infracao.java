package br.com.galralio.telemetria.modelo;

/**
 * Infração de trânsito que pode ser marcada durante a aula.
 */
public class Infracao extends Ocorrencia {

    private String codigoDesdobramento;

    public String getCodigoDesdobramento() {
        return codigoDesdobramento;
    }

    public void setCodigoDesdobramento(String codigoDesdobramento) {
        this.codigoDesdobramento = codigoDesdobramento;
    }
}
