package es.lorlavan.paysys.clientServicesSSM.termsandcond;

import java.io.Serializable;

/**
 * Clase para parsear la respuesta de la peticion de aceptacion de terminos y condiciones
 */
public class RedCLSTermsAndCondAcceptPetitionResponse implements Serializable {

    private static final long serialVersionUID = -4120527916183925427L;
    private int respCode;
    private String respDesc;

    /**
     * Constructor
     *
     * @param respCode código de respuesta
     * @param respDesc descripción de respuesta
     */
    public RedCLSTermsAndCondAcceptPetitionResponse(int respCode, String respDesc) {
        this.respCode = respCode;
        this.respDesc = respDesc;
    }

    /**
     * Get code response
     *
     * @return code
     */
    public int getCode() {
        return respCode;
    }

    /**
     * Get description
     *
     * @return description
     */
    public String getDescription() {
        return respDesc;
    }

    @Override
    public String toString() {
        return "RedCLSTermsAndCondAcceptPetitionResponse{respCode=" + respCode + ", respDesc='" + respDesc + "'}";
    }
}
