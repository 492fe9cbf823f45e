/*
 * Plain value object that holds seven text fields, each with a getter and a setter. No field is
 * parsed or checked, and null is stored exactly as given. The accessor names use camel case for
 * the fields that have underscores; for example, getLimiteSuperior returns limite_superior.
 */
package pelvirix.com.wacbras;

public class EspacoAereo {

    private String nome;
    private String frequencia;
    private String limite_superior;
    private String limite_inferior;
    private String horario_operacao;
    private String observacao;
    private String classes;

    /**
     * All seven parameters are strings, so the compiler cannot catch swapped arguments. Callers
     * must pass them in this order: nome, frequencia, limite_superior, limite_inferior,
     * horario_operacao, observacao, classes.
     */
    public EspacoAereo(String nome, String frequencia, String limite_superior, String limite_inferior, String horario_operacao, String observacao, String classes) {
        this.nome = nome;
        this.frequencia = frequencia;
        this.limite_superior = limite_superior;
        this.limite_inferior = limite_inferior;
        this.horario_operacao = horario_operacao;
        this.observacao = observacao;
        this.classes = classes;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }


    public String getFrequencia() {
        return frequencia;
    }

    public void setFrequencia(String frequencia) {
        this.frequencia = frequencia;
    }


    public String getLimiteSuperior() {
        return limite_superior;
    }

    public void setLimiteSuperior(String limite_superior) {
        this.limite_superior = limite_superior;
    }


    public String getLimiteInferior() {
        return limite_inferior;
    }

    public void setLimiteInferior(String limite_inferior) {
        this.limite_inferior = limite_inferior;
    }

    public String getHorarioOperacao() {
        return horario_operacao;
    }

    public void setHorarioOperacao(String horario_operacao) {
        this.horario_operacao = horario_operacao;
    }


    public String getObservacao() {
        return observacao;
    }

    public void setObservacao(String observacao) {
        this.observacao = observacao;
    }


    public String getClasses() {
        return classes;
    }

    public void setClasses(String classes) {
        this.classes = classes;
    }


}
