/*
 * Passes the fixed text "ERROR" to the ResponseException constructor.
 */
package br.com.galralio.telemetria.obd.exceptions;

public class UnknownErrorException extends ResponseException {
    public UnknownErrorException() {
        super("ERROR");
    }
}
