package es.lorlavan.paysys.clientServicesSSM.termsandcond;

import java.io.Serializable;
import java.util.List;

/**
 * Clase para parsear la respuesta d ela peticion consulta version de terminos y condiciones
 */
public class RedCLSTermsAndCondQueryVersionResponse implements Serializable {

    private static final long serialVersionUID = 8730856959016539376L;
    private int respCode;
    private String respDesc;
    /**
     * Gson fills this by field name, so the JSON key must be listadoTerminos, even though the
     * getter says historico.
     */
    private List<listadoTerminos> listadoTerminos;

    /**
     * Constructor
     *
     * @param respCode código de respuesta
     * @param respDesc descripción de respuesta
     */
    public RedCLSTermsAndCondQueryVersionResponse(int respCode, String respDesc,
                                                  List<listadoTerminos> listadoHistorico) {
        this.respCode = respCode;
        this.respDesc = respDesc;
        this.listadoTerminos = listadoHistorico;
    }

    /**
     * Constructor
     *
     * @param respCode código de respuesta
     * @param respDesc descripción de respuesta
     */
    public RedCLSTermsAndCondQueryVersionResponse(int respCode, String respDesc) {
        // Used for locally built error responses, which have no list.
        this(respCode, respDesc, null);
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

    /**
     * @return the listadoTerminos
     */
    public List<listadoTerminos> getListadoHistorico() {
        return listadoTerminos;
    }

    @Override
    public String toString() {
        String listString = "";

        // A null list gives "listado no parseado" even when a code and description are set. For
        // example, a locally built 1004 "ERROR: No Connection" response prints only that text.
        if (listadoTerminos != null) {

            for (listadoTerminos terminos : listadoTerminos) {
                // Each entry ends with a newline, so two entries give two lines before the closing
                // brace.
                listString += terminos.toString() + "\n";
            }

            return "RedCLSTermsAndCondQueryVersionResponse{" +
                    "respCode=" + respCode +
                    ", respDesc='" + respDesc + '\'' +
                    ", listadoHistorico=" + listString +
                    '}';
        } else {
            return "listado no parseado";
        }

    }

    /**
     * Each entry's fields are filled by Gson from JSON keys with the same names. Renaming a field
     * leaves it null after parsing.
     */
    public class listadoTerminos {
        private String nombreUsuario;
        private String fuc;
        private String versionTYC;
        private String urlTYC;
        private String fechaAceptacion;

        /**
         * @return the nombreUsuario
         */
        public String getNombreUsuario() {
            return nombreUsuario;
        }

        /**
         * @return the fuc
         */
        public String getFuc() {
            return fuc;
        }

        /**
         * @return the versionTYC
         */
        public String getVersionTYC() {
            return versionTYC;
        }

        /**
         * @return the urlTYC
         */
        public String getUrlTYC() {
            return urlTYC;
        }

        /**
         * @return the fechaAceptacion
         */
        public String getFechaAceptacion() {
            return fechaAceptacion;
        }

        @Override
        public String toString() {
            return "ListadoHistorico{" +
                    "nombreUsuario='" + nombreUsuario + '\'' +
                    ", fuc='" + fuc + '\'' +
                    ", versionTYC='" + versionTYC + '\'' +
                    ", urlTYC='" + urlTYC + '\'' +
                    ", fechaAceptacion='" + fechaAceptacion + '\'' +
                    '}';
        }
    }

}
