/*
 * Holds the immutable result of a login check: whether the user is valid, whether they are an
 * administrator, and the server's message, all set once in the constructor.
 */
package br.com.galralio.telemetria.task;

public class LoginResposta {
    public LoginResposta(boolean ehValido, boolean ehAdm, String msg) {
        this.ehValido = ehValido;
        this.ehAdm = ehAdm;
        this.msg = msg;
    }

    private final boolean ehValido;
    private final boolean ehAdm;
    private final String msg;

    public boolean isEhValido() {
        return ehValido;
    }

    public boolean isEhAdm() {
        return ehAdm;
    }

    public String getMsg() {
        return msg;
    }
}
