/*
 * Passes the fixed text "?" to the ResponseException constructor, nothing more.
 */
package br.com.galralio.telemetria.obd.exceptions;

public class MisunderstoodCommandException extends ResponseException {
    public MisunderstoodCommandException() {
        super("?");
    }
}
