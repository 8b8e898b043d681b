/*
 * Holds a vehicle's plate and code; the plate is hyphenated when set and is what toString shows.
 */
package br.com.galralio.telemetria.modelo;

public class Veiculo {

    private String placa;
    private String codigo;

    public String getPlaca() {
        return placa;
    }

    public void setPlaca(String placa) {

        // The placeholder text is stored as it is.
        if (placa.equals("Selecione um veículo.")) {
            this.placa = placa;
        } else {
            // The hyphen goes after the third character, so "ABC1234" becomes "ABC-1234".
            this.placa = placa.substring(0, 3) + "-" + placa.substring(3, placa.length());
        }
    }

    public String getCodigo() {
        return codigo;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }

    @Override
    public String toString() {

        return placa;
    }
}
