/*
 * Holds one recorded lesson as a serializable model: local and remote identity, send and recovery
 * flags, timing, odometer and speed figures, the route, several single-photo slots plus a general
 * capture list, and OBD and chassis string readings with nullable Boolean confirmations.
 * Evaluations, infractions and behaviours are attached through the add methods, which also point
 * each item back to this lesson, and the filter methods pick out the recognized ones. Setting the
 * route copies its duration and speeds into cached fields that the getters and the formatted
 * duration read. The formatted start and end getters and toString need inicio or fim to be set
 * first.
 */
package br.com.galralio.telemetria.modelo;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Aula implements Serializable {

    /**
     * Local identifier; idRemoto is kept separately and is the one toString prints.
     */
    private Long id;

    /**
     * Single-photo slots, each null until its own setter is called; addCaptura never fills them,
     * it only appends to capturas.
     */
    private Captura fotoInstrutor;

    private Captura fotoPlaca;

    private Captura fotoPlacaMeio;

    private Captura fotoInstrutorMeioAula;

    private Captura fotoAluno;

    private Captura fotoAlunoFinal;

    private Captura fotoAlunoMeioAula;

    /**
     * Live list handed out by getCapturas; addCaptura appends here without giving the capture any
     * link back to the lesson.
     */
    private List<Captura> capturas = new ArrayList<>();

    /**
     * These three lists start empty so the add and filter methods work on a fresh object; the
     * setters replace the reference, and the add methods then append to whatever list was passed
     * in.
     */
    private List<Avaliacao> avaliacoes = new ArrayList<>();
    private List<Comportamento> comportamentos = new ArrayList<>();
    private List<Infracao> infracoes = new ArrayList<>();
    /**
     * Read back through getQuantidadeMeioAula, not a same-named getter, and null until set.
     */
    private Integer tira_foto_meio;
    /**
     * Starts as an empty route, but its statistics reach duracao and the speed fields only when
     * setTrajeto runs, so with this default they stay at zero.
     */
    private Trajeto trajeto = new Trajeto();
    /**
     * inicio and fim have no default; getInicioFormatado, getFimFormatado and toString dereference
     * them.
     */
    private Calendar inicio;
    private Calendar fim;
    private String nomeAluno;
    private String observacao;
    /**
     * Boxed, so a missing odometer value stays null instead of becoming 0.
     */
    private Integer kmInicial;
    private Integer kmFinal;
    /**
     * Milliseconds, as getDuracaoFormatada divides by 1000; written by setTrajeto or setDuracao,
     * and whichever runs last wins.
     */
    private long duracao;
    /**
     * Speed copies taken from the route when setTrajeto runs; later changes to that same Trajeto
     * object are not seen until setTrajeto is called again.
     */
    private int velocidadeMaxima;
    private int velocidadeMedia;
    /**
     * Printed by toString, as the literal text null when unset.
     */
    private Long idRemoto;

    private String horaAgendada;


    private String placa;
    /**
     * Verification flags start false; checkVin is read back through getCheckVinCapture.
     */
    private boolean checkPlaca = false;
    boolean placaIsDigit;

    private String vin;
    private boolean checkVin = false;

    /**
     * Package-private readings; each Boolean confirmation starts null, so null, true and false are
     * three distinct states for callers to handle.
     */
    String leituraObdInicial;
    Boolean leituraObdInicialConfirmada;
    String leituraObdFinal;
    Boolean leituraObdFinalConfirmada;

    private boolean checkObd = false;

    String leituraObdTrajeto1;
    String leituraObdTrajeto2;
    Boolean leituraObdTrajeto1Confirmada;
    Boolean leituraObdTrajeto2Confirmada;


    String leituraObdTrajeto3;
    String leituraObdTrajeto4;
    String leituraObdTrajeto5;
    Boolean leituraObdTrajeto3Confirmada;
    Boolean leituraObdTrajeto4Confirmada;
    Boolean leituraObdTrajeto5Confirmada;

    String chassi1;
    String chassi2;
    String chassi3;
    String chassi4;
    String chassi5;

    String chassiInicial;
    String chassiFinal;

    String justificativaEncerramento;

    String itemString;

    boolean checked;

    /**
     * Chooses the status word printed by toString.
     */
    private boolean enviada;

    private String veiculo;

    private String conteudo;

    private String usuario;

    private boolean recuperada;

    /**
     * Leaves every field at its initializer, so the lists and the route exist while inicio, fim
     * and all photo slots are null.
     */
    public Aula() {
    }

    /**
     * Sets only itemString and checked. All other fields keep their defaults, so inicio is null
     * and toString would throw.
     */
    public Aula(String itemString, boolean checked) {
        this.itemString = itemString;
        this.checked = checked;
    }

    public String getChassi3() {
        return chassi3;
    }

    public void setChassi3(String chassi3) {
        this.chassi3 = chassi3;
    }

    public String getChassi4() {
        return chassi4;
    }

    public void setChassi4(String chassi4) {
        this.chassi4 = chassi4;
    }

    public String getChassi5() {
        return chassi5;
    }

    public void setChassi5(String chassi5) {
        this.chassi5 = chassi5;
    }

    public String getLeituraObdTrajeto3() {
        return leituraObdTrajeto3;
    }

    public void setLeituraObdTrajeto3(String leituraObdTrajeto3) {
        this.leituraObdTrajeto3 = leituraObdTrajeto3;
    }

    public String getLeituraObdTrajeto4() {
        return leituraObdTrajeto4;
    }

    public void setLeituraObdTrajeto4(String leituraObdTrajeto4) {
        this.leituraObdTrajeto4 = leituraObdTrajeto4;
    }

    public String getLeituraObdTrajeto5() {
        return leituraObdTrajeto5;
    }

    public void setLeituraObdTrajeto5(String leituraObdTrajeto5) {
        this.leituraObdTrajeto5 = leituraObdTrajeto5;
    }

    public Boolean getLeituraObdTrajeto3Confirmada() {
        return leituraObdTrajeto3Confirmada;
    }

    public void setLeituraObdTrajeto3Confirmada(Boolean leituraObdTrajeto3Confirmada) {
        this.leituraObdTrajeto3Confirmada = leituraObdTrajeto3Confirmada;
    }

    public Boolean getLeituraObdTrajeto4Confirmada() {
        return leituraObdTrajeto4Confirmada;
    }

    public void setLeituraObdTrajeto4Confirmada(Boolean leituraObdTrajeto4Confirmada) {
        this.leituraObdTrajeto4Confirmada = leituraObdTrajeto4Confirmada;
    }

    public Boolean getLeituraObdTrajeto5Confirmada() {
        return leituraObdTrajeto5Confirmada;
    }

    public void setLeituraObdTrajeto5Confirmada(Boolean leituraObdTrajeto5Confirmada) {
        this.leituraObdTrajeto5Confirmada = leituraObdTrajeto5Confirmada;
    }

    public String getChassi1() {
        return chassi1;
    }

    public void setChassi1(String chassi1) {
        this.chassi1 = chassi1;
    }

    public String getChassi2() {
        return chassi2;
    }

    public void setChassi2(String chassi2) {
        this.chassi2 = chassi2;
    }

    public String getChassiInicial() {
        return chassiInicial;
    }

    public void setChassiInicial(String chassiInicial) {
        this.chassiInicial = chassiInicial;
    }

    public String getChassiFinal() {
        return chassiFinal;
    }

    public void setChassiFinal(String chassiFinal) {
        this.chassiFinal = chassiFinal;
    }

    public String getLeituraObdInicial() {
        return leituraObdInicial;
    }

    public void setLeituraObdInicial(String leituraObdInicial) {
        this.leituraObdInicial = leituraObdInicial;
    }

    public String getLeituraObdFinal() {
        return leituraObdFinal;
    }

    public void setLeituraObdFinal(String leituraObdFinal) {
        this.leituraObdFinal = leituraObdFinal;
    }

    public String getLeituraObdTrajeto1() {
        return leituraObdTrajeto1;
    }

    public void setLeituraObdTrajeto1(String leituraObdTrajeto1) {
        this.leituraObdTrajeto1 = leituraObdTrajeto1;
    }

    public String getLeituraObdTrajeto2() {
        return leituraObdTrajeto2;
    }

    public void setLeituraObdTrajeto2(String leituraObdTrajeto2) {
        this.leituraObdTrajeto2 = leituraObdTrajeto2;
    }

    public Boolean getLeituraObdTrajeto1Confirmada() {
        return leituraObdTrajeto1Confirmada;
    }

    public void setLeituraObdTrajeto1Confirmada(Boolean leituraObdTrajeto1Confirmada) {
        this.leituraObdTrajeto1Confirmada = leituraObdTrajeto1Confirmada;
    }

    public Boolean getLeituraObdTrajeto2Confirmada() {
        return leituraObdTrajeto2Confirmada;
    }

    public void setLeituraObdTrajeto2Confirmada(Boolean leituraObdTrajeto2Confirmada) {
        this.leituraObdTrajeto2Confirmada = leituraObdTrajeto2Confirmada;
    }

    public Boolean getLeituraObdInicialConfirmada() {
        return leituraObdInicialConfirmada;
    }

    public void setLeituraObdInicialConfirmada(Boolean leituraObdInicialConfirmada) {
        this.leituraObdInicialConfirmada = leituraObdInicialConfirmada;
    }

    public Boolean getLeituraObdFinalConfirmada() {
        return leituraObdFinalConfirmada;
    }

    public void setLeituraObdFinalConfirmada(Boolean leituraObdFinalConfirmada) {
        this.leituraObdFinalConfirmada = leituraObdFinalConfirmada;
    }

    public void setJustificativaEncerramento(String justificativaEncerramento) {
        this.justificativaEncerramento = justificativaEncerramento;
    }

    public String getJustificativaEncerramento() {
        return justificativaEncerramento;
    }

    public void setPlaca(String placa) {
        this.placa = placa;
    }

    public String getPlaca() {
        return placa;
    }

    public void setConteudo(String conteudo) {
        this.conteudo = conteudo;
    }

    public String getConteudo() {
        return conteudo;
    }
    public void setCheckPlaca(boolean checkPlaca) {
        this.checkPlaca = checkPlaca;
    }

    public boolean isCheckPlaca() {
        return checkPlaca;
    }

    public void setPlacaIsDigit(boolean placaIsDigit){
        this.placaIsDigit = placaIsDigit;
    }

    public boolean isPlacaIsDigit() {
        return placaIsDigit;
    }

    public void setVin(String vin) {
        this.vin = vin;
    }

    public String getVin() {
        return vin;
    }

    public void setCheckVin(boolean checkVin) {
        this.checkVin = checkVin;
    }

    /**
     * Getter for checkVin under a different name.
     */
    public boolean getCheckVinCapture() {
        return checkVin;
    }
    public void setCheckObd(boolean checkObd) {
        this.checkObd = checkObd;
    }

    public boolean isCheckObd() {
        return checkObd;
    }


    public void setTira_foto_meio(Integer tira_foto_meio) {
        this.tira_foto_meio = tira_foto_meio;
    }

    /**
     * Returns tira_foto_meio, which may be null.
     */
    public Integer getQuantidadeMeioAula() {
        return tira_foto_meio;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isChecked() {
        return checked;
    }
    public String getNomeAluno() {
        return nomeAluno;
    }

    public void setNomeAluno(String nomeAluno) {
        this.nomeAluno = nomeAluno;
    }

    public Integer getKmFinal() {
        return kmFinal;
    }

    public void setKmFinal(Integer kmFinal) {
        this.kmFinal = kmFinal;
    }

    /**
     * Returns the live list, so changes made by callers alter this lesson.
     */
    public List<Comportamento> getComportamentos() {
        return comportamentos;
    }

    /**
     * Builds a fresh list on each call, keeping the original order, so edits to it leave
     * comportamentos untouched; yields an empty list when nothing is recognized.
     */
    public List<Comportamento> getComportamentosReconhecidos() {

        List<Comportamento> lista = new ArrayList<>();

        for(Comportamento comportamento : comportamentos) {
            if (comportamento.isReconhecido()) {
                lista.add(comportamento);
            }
        }

        return lista;
    }

    /**
     * Stores the given list itself; a null list makes the filter methods,
     * temAoMenosUmComportamentoReconhecido and addComportamento throw NullPointerException.
     */
    public void setComportamentos(List<Comportamento> comportamentos) {
        this.comportamentos = comportamentos;
    }

    public String getObservacao() {
        return observacao;
    }

    public void setObservacao(String observacao) {
        this.observacao = observacao;
    }

    public long getDuracao() {
        return this.duracao;
    }

    public void setDuracao(long duracao) {
        this.duracao = duracao;
    }

    public List<Infracao> getInfracoes() {
        return infracoes;
    }

    /**
     * Same filtering as getComportamentosReconhecidos: a new list, order kept, empty when nothing
     * is recognized.
     */
    public List<Infracao> getInfracoesReconhecidas() {
        List<Infracao> lista = new ArrayList<>();
        for(Infracao infracao : infracoes) {
            if (infracao.isReconhecido()) {
                lista.add(infracao);
            }
        }
        return lista;
    }

    public void setInfracoes(List<Infracao> infracoes) {
        this.infracoes = infracoes;
    }

    public Integer getKmInicial() {
        return kmInicial;
    }

    public void setKmInicial(Integer kmInicial) {
        this.kmInicial = kmInicial;
    }

    public int getVelocidadeMaxima() {
        return velocidadeMaxima;
    }

    public Long getIdRemoto() {
        return idRemoto;
    }

    public void setIdRemoto(Long idRemoto) {
        this.idRemoto = idRemoto;
    }

    public void setVelocidadeMaxima(int velocidadeMaxima) {
        this.velocidadeMaxima = velocidadeMaxima;
    }

    public int getVelocidadeMedia() {
        return velocidadeMedia;
    }

    public void setVelocidadeMedia(int velocidadeMedia) {
        this.velocidadeMedia = velocidadeMedia;
    }

    public Calendar getFim() {
        return fim;
    }

    public void setFim(Calendar fim) {
        this.fim = fim;
    }

    public Captura getFotoInstrutor() {
        return fotoInstrutor;
    }

    public void setFotoInstrutor(Captura fotoInstrutor) {
        this.fotoInstrutor = fotoInstrutor;
    }

    public Captura getFotoPlaca() {
        return fotoPlaca;
    }

    public void setFotoPlaca(Captura fotoPlaca) {
        this.fotoPlaca = fotoPlaca;
    }

    public Captura getFotoPlacaMeio() {
        return fotoPlacaMeio;
    }

    public void setFotoPlacaMeio(Captura fotoPlacaMeio) {
        this.fotoPlacaMeio = fotoPlacaMeio;
    }

    public Captura getFotoPlacaFinal() {
        return fotoPlacaFinal;
    }

    public void setFotoPlacaFinal(Captura fotoPlacaFinal) {
        this.fotoPlacaFinal = fotoPlacaFinal;
    }

    private Captura fotoPlacaFinal;

    public Captura getFotoInstrutorFinal() {
        return fotoInstrutorFinal;
    }

    public void setFotoInstrutorFinal(Captura fotoInstrutorFinal) {
        this.fotoInstrutorFinal = fotoInstrutorFinal;
    }
    private Captura fotoInstrutorFinal;

    public Captura getFotoInstrutorMeioAula() {
        return fotoInstrutorMeioAula;
    }

    public void setFotoInstrutorMeioAula(Captura fotoInstrutorMeioAula) {
        this.fotoInstrutorMeioAula = fotoInstrutorMeioAula;
    }

    public Captura getFotoAluno() {
        return fotoAluno;
    }

    public void setFotoAluno(Captura fotoAluno) {
        this.fotoAluno = fotoAluno;
    }



    public Captura getFotoAlunoFinal() {
        return fotoAlunoFinal;
    }

    public void setFotoAlunoFinal(Captura fotoAlunoFinal) {
        this.fotoAlunoFinal = fotoAlunoFinal;
    }

    public Captura getFotoAlunoMeioAula() {
        return fotoAlunoMeioAula;
    }

    public void setFotoAlunoMeioAula(Captura fotoAlunoMeioAula) {
        this.fotoAlunoMeioAula = fotoAlunoMeioAula;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public List<Captura> getCapturas() {
        return capturas;
    }

    public void setCapturas(List<Captura> capturas) {
        this.capturas = capturas;
    }

    public List<Avaliacao> getAvaliacoes() {
        return avaliacoes;
    }

    public void setAvaliacoes(List<Avaliacao> avaliacoes) {
        this.avaliacoes = avaliacoes;
    }

    public Trajeto getTrajeto() {
        return trajeto;
    }

    /**
     * trajeto must be non-null. The three copies overwrite any values set earlier through
     * setDuracao or the speed setters.
     */
    public void setTrajeto(Trajeto trajeto) {
        this.trajeto = trajeto;
        this.duracao = trajeto.getDuracaoEmMillis();
        this.velocidadeMaxima = trajeto.getVelocidadeMaxima();
        this.velocidadeMedia = trajeto.getVelocidadeMedia();
    }

    public Calendar getInicio() {
        return inicio;
    }

    public void setInicio(Calendar inicio) {
        this.inicio = inicio;
    }

    /**
     * Unlike the other add methods, no back-reference is set on the capture.
     */
    public void addCaptura(Captura captura) {
        capturas.add(captura);
    }

    /**
     * Links the evaluation to this lesson before storing it; addInfracao and addComportamento
     * follow the same pattern.
     */
    public void addAvaliacao(Avaliacao avaliacao) {
        avaliacao.setAula(this);
        avaliacoes.add(avaliacao);
    }

    public void addInfracao(Infracao infracao) {
        infracao.setAula(this);
        infracoes.add(infracao);
    }

    public void addComportamento(Comportamento comportamento) {
        comportamento.setAula(this);
        comportamentos.add(comportamento);
    }

    /**
     * Splits milliseconds into hours, minutes and seconds, dropping leftover milliseconds. For
     * 3,725,000 ms: 3725 s, then 62 min and 5 s, then 1 h and 2 min, giving 01:02:05. Hours do not
     * wrap at 24, so 90,000,000 ms gives 25:00:00.
     */
    public String getDuracaoFormatada() {
        // A zero or negative duration yields null rather than 00:00:00.
        if(this.duracao > 0L) {
            long totalSecs = this.duracao / 1000;
            long totalMins = totalSecs / 60;
            long segundos = totalSecs % 60;
            long horas = totalMins / 60;
            long minutos = totalMins % 60;

            return String.format("%02d:%02d:%02d", horas, minutos, segundos);
        }
        return null;
    }

    /**
     * Formats with millisecond precision and a numeric zone offset such as -0300, in the JVM
     * default time zone rather than the Calendar's own zone, since only its Date reaches the
     * formatter. A new formatter per call means no SimpleDateFormat, which is not thread-safe, is
     * shared.
     */
    public String getInicioFormatado() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        return format.format(inicio.getTime());
    }

    /**
     * Same format as getInicioFormatado; throws NullPointerException if fim was never set.
     */
    public String getFimFormatado() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        return format.format(fim.getTime());
    }

    @Override
    public String toString() {
        // Result reads Aula, then idRemoto, then Enviada or Não enviada, then the start time as
        // day-month-year hours:minutes:seconds, joined by " - ".
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        String data = format.format(inicio.getTime());
        String status = enviada ? "Enviada" : "Não enviada";
        return "Aula - " + idRemoto + " - " + status + " - " + data;
    }

    /**
     * Stops at the first recognized behaviour; gives the same answer as testing
     * getComportamentosReconhecidos for emptiness, without building a list.
     */
    public boolean temAoMenosUmComportamentoReconhecido() {
        for (Comportamento comportamento : comportamentos) {
            if (comportamento.isReconhecido()) {
                return true;
            }
        }
        return false;
    }

    public boolean isEnviada() {
        return enviada;
    }

    public void setEnviada(boolean enviada) {
        this.enviada = enviada;
    }

    public String getVeiculo() {
        return veiculo;
    }

    public void setVeiculo(String veiculo) {
        this.veiculo = veiculo;
    }

    public String getHoraAgendada() {
        return horaAgendada;
    }

    public void setHoraAgendada(String horaAgendada) {
        this.horaAgendada = horaAgendada;
    }

    public String getUsuario() {
        return usuario;
    }

    public void setUsuario(String usuario) {
        this.usuario = usuario;
    }

    public boolean isRecuperada() {
        return recuperada;
    }

    public void setRecuperada(boolean recuperada) {
        this.recuperada = recuperada;
    }
}
