/*
 * Pairs a time string with a confirmation flag. The class has no setters, and toJson builds a new
 * object with the keys "hora" and "confirmado".
 */
package br.com.galralio.telemetria.modelo;

import org.json.JSONException;
import org.json.JSONObject;

public class VerificacaoOBD {

    private String hora;
    private boolean confirmado;

    public VerificacaoOBD(String hora, boolean confirmado) {
        this.hora = hora;
        this.confirmado = confirmado;
    }

    public String getHora() {
        return hora;
    }

    public boolean isConfirmado() {
        return confirmado;
    }

    /**
     * Each call returns a new JSONObject, so changing it leaves this instance untouched.
     */
    public JSONObject toJson() throws JSONException {

        JSONObject json = new JSONObject();

        json.put("hora", this.hora);
        json.put("confirmado", this.confirmado);

        return json;
    }
}
