package br.com.galralio.telemetria.modelo;

/**
 * Comportamento do aluno que pode ser marcado durante a aula.
 */
public class Comportamento extends Ocorrencia {
}
