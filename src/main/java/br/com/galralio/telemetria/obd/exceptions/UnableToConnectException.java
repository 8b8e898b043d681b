/*
 * Passes the fixed text "UNABLE TO CONNECT" to the ResponseException constructor.
 */
package br.com.galralio.telemetria.obd.exceptions;

public class UnableToConnectException extends ResponseException {
    public UnableToConnectException() {
        super("UNABLE TO CONNECT");
    }
}
