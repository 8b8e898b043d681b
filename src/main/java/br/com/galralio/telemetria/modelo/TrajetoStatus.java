/*
 * Three stages of a trajeto: not started, started and finished.
 */
package br.com.galralio.telemetria.modelo;

public enum TrajetoStatus {

    NAO_INICIADO, INICIADO, FINALIZADO
}
