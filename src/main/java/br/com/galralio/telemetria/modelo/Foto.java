/*
 * Lists three photo subjects: INSTRUTOR, ALUNO and PLACA, in ordinal order.
 */
package br.com.galralio.telemetria.modelo;

public enum Foto {

    INSTRUTOR,
    ALUNO,
    PLACA
}
