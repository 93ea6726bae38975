package es.lorlavan.paysys.Operative.Managers;

import java.io.Serializable;

/**
 * Clase POJO que gestiona la respuesta a una consulta de pago aplazado.
 * 
 */
public class RedCLSDeferPaymentOption implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * -1 means no id was parsed.
     */
    private int        id                = -1;
    private String     optionText        = null;
    private String     deferPaymentCode  = null;

    /**
     * Texto de introduccion de las opciones de pago aplazado.
     */
    private String     introText = null;


    /**
     * Constructor de la clase.
     * 
     * @param id
     * @param optionText
     * @param deferPaymentCode
     */
    RedCLSDeferPaymentOption(int id, String optionText, String deferPaymentCode) {
        // Used for each selectable option parsed from the response.
        super();
        this.setId(id);
        this.setOptionText(optionText);
        this.setDeferPaymentCode(deferPaymentCode);
    }

    /**
     * Constructor de la clase para recibir el texto de introduccion.
     * 
     * @param introText
     */
    protected RedCLSDeferPaymentOption(String introText) {
        // Intro-only option: id stays -1, and optionText and deferPaymentCode stay null.
        super();
        this.setIntroText(introText);
    }
    
    public int getId() {
        return id;
    }

    public String getOptionText() {
        return optionText;
    }

    public String getDeferPaymentCode() {
        return deferPaymentCode;
    }

    protected void setId(int id) {
        this.id = id;
    }

    protected void setOptionText(String optionText) {
        this.optionText = optionText;
    }

    protected void setDeferPaymentCode(String deferPaymentCode) {
        this.deferPaymentCode = deferPaymentCode;
    }
    
    protected void setIntroText(String introText) {
        this.introText = introText;
    }

    @Override
    public String toString() {
        return "RedCLSDeferPaymentOption{" +
                "id=" + id +
                ", optionText='" + optionText + '\'' +
                ", deferPaymentCode='" + deferPaymentCode + '\'' +
                ", monthsNumber=" + 00 +
                ", introText='" + introText + '\'' +
                '}';
    }

    /**
     * Getter del texto de introduccion de las opciones de pago aplazado.
     */
    public String getIntroText() {
        return this.introText;
    }

}
