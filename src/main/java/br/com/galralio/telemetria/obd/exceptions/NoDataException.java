/*
 * Passes the fixed text "NO DATA" to the ResponseException constructor.
 */
package br.com.galralio.telemetria.obd.exceptions;

public class NoDataException extends ResponseException {
    public NoDataException() {
        super("NO DATA");
    }
}
