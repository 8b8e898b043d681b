/*
 * Unchecked exception whose message is a fixed error prefix followed by the raw text given.
 */
package br.com.galralio.telemetria.obd.exceptions;

public class NonNumericResponseException extends RuntimeException {

    public NonNumericResponseException(final String raw) {
        super("Error reading response: " + raw);
    }

}
