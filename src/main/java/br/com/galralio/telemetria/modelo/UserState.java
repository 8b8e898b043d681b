/*
 * Five user states, from INITIAL through eye blinks and a head shake to DONE.
 */
package br.com.galralio.telemetria.modelo;

public enum UserState {

    INITIAL, LEFT_EYE_BLINKED, RIGHT_EYE_BLINKED, HEAD_SHAKED, DONE
}
