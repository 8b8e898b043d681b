/*
 * Passes the fixed text "BUS INIT... ERROR" to the ResponseException constructor.
 */
package br.com.galralio.telemetria.obd.exceptions;

public class BusInitException extends ResponseException {
    public BusInitException() {
        super("BUS INIT... ERROR");
    }
}
