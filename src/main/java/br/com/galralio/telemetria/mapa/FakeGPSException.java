/*
 * Unchecked exception carrying a message and, in its second form, an underlying cause.
 */
package br.com.galralio.telemetria.mapa;

public class FakeGPSException extends RuntimeException {
    public FakeGPSException(String mensagem) {
        super(mensagem);
    }

    public FakeGPSException(String mensagem, Throwable causa) {
        super(mensagem, causa);
    }
}
