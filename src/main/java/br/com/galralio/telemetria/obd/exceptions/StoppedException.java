/*
 * Passes the fixed text "STOPPED" to the ResponseException constructor.
 */
package br.com.galralio.telemetria.obd.exceptions;

public class StoppedException extends ResponseException {

    public StoppedException() {
        super("STOPPED");
    }
}
