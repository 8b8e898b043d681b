/*
 * Serializable record for the grade an instructor gives one lesson evaluation criterion. It holds
 * an id, a code, a name, the grade and the owning lesson. The lesson can be set here but not read
 * back.
 */
package br.com.galralio.telemetria.modelo;

import java.io.Serializable;

/**
 * Nota dada pelo instrutor a um critério de avaliação da aula.
 */
public class Avaliacao implements Serializable {

    private Long id;
    private String codigo;
    private String nome;
    /**
     * Boxed, so it stays null until a grade is given; the finish test rates each criterion 4 and
     * expects 4 back from the database.
     */
    private Integer nota;
    private Aula aula;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getCodigo() {
        return codigo;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public Integer getNota() {
        return nota;
    }

    public void setNota(Integer nota) {
        this.nota = nota;
    }

    public void setAula(Aula aula) {
        this.aula = aula;
    }
}
