/*
 * Abstract serializable base for anything marked during a lesson, extended by the infraction and
 * behavior types. It holds an id, a code, a name, a recognized flag, the moment of the occurrence
 * and the owning lesson. getMomentoFormatado renders that moment as ISO-8601-style text with
 * milliseconds and a numeric zone offset.
 */
package br.com.galralio.telemetria.modelo;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * O que o instrutor marca durante a aula (infração ou comportamento), com o momento em que ocorreu.
 */
public abstract class Ocorrencia implements Serializable {

    private Long id;
    private String codigo;
    private String nome;
    /**
     * Primitive, so a new occurrence starts unrecognized (false); the lesson test sets and clears
     * it by tapping the same list item twice.
     */
    private boolean reconhecido;
    private Calendar momentoDaOcorrencia;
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

    public boolean isReconhecido() {
        return reconhecido;
    }

    public void setReconhecido(boolean reconhecido) {
        this.reconhecido = reconhecido;
    }

    public Calendar getMomentoDaOcorrencia() {
        return momentoDaOcorrencia;
    }

    public void setMomentoDaOcorrencia(Calendar momentoDaOcorrencia) {
        this.momentoDaOcorrencia = momentoDaOcorrencia;
    }

    /**
     * Mesmo formato dos horários da aula. Requer momentoDaOcorrencia.
     */
    public String getMomentoFormatado() {
        // A new formatter on each call, using the default time zone and locale.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        // Throws NullPointerException when momentoDaOcorrencia was never set.
        return format.format(momentoDaOcorrencia.getTime());
    }

    public void setAula(Aula aula) {
        this.aula = aula;
    }
}
