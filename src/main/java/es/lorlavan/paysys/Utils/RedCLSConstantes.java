/*
 * Holds integer environment identifiers, six-digit service codes as strings, and operation type
 * and result names with enum counterparts. It also has a check on android.os.Build that tells
 * whether the app runs on one of several device makes or models.
 */
package es.lorlavan.paysys.Utils;

import android.os.Build;

/**
 * RedCLSConstantes
 * <p>
 * Transversal con las constantes necesarias para realizar los diferentes envios de trasacciones.
 */
public class RedCLSConstantes {

    /**Constantes de tipo entorno.*/
    public static final int ENTORNO_DESARROLLO = 0;
    public static final int ENTORNO_INTEGRACION = 1;
    public static final int ENTORNO_REAL = 2;
    public static final int ENTORNO_CCAL = 3;
    public static final int ENTORNO_RENFE = 4;
    public static final int ENTORNO_INTEGRACION_ECI = 5;
    public static final int ENTORNO_CCAL_ECI = 6;
    public static final int ENTORNO_ECI = 7;
    public static final int ENTORNO_RENFE_INTE = 8;

    public static final String SERVICE_TPV = "100101";
    public static final String SERVICE_SMARTSYS = "100201";
    public static final String SERVICE_PAYGOLD = "100301";

    /**
     * These strings equal the names and values of the operationTypes constants.
     */
    public static final String PREAUTORIZACION = "PREAUTORIZACION";
    public static final String CONFIRMACION = "CONFIRMACION";
    public static final String DEVOLUCION = "DEVOLUCION";
    public static final String PAGO = "PAGO";

    public enum operationTypes {
        PREAUTORIZACION("PREAUTORIZACION"),
        CONFIRMACION("CONFIRMACION"),
        DEVOLUCION("DEVOLUCION"),
        PAGO("PAGO");

        private final String value;

        operationTypes(String value)
        {
            this.value = value;
        }

        public String getType()
        {
            return value;
        }

        /**
         * Returns the constant names in declaration order: PREAUTORIZACION, CONFIRMACION,
         * DEVOLUCION, PAGO. Because each name equals its value, the entries match what getType
         * returns.
         */
        public static String[] names() {
            operationTypes[] results = values();
            String[] names = new String[results.length];

            for (int i = 0; i < results.length; i++) {
                names[i] = results[i].name();
            }
            return names;
        }
    }

    public enum operationResults {
        AUTORIZADAS("AUTORIZADAS"),
        /**
         * The comma before the semicolon is legal Java and adds no constant.
         */
        DENEGADAS("DENEGADAS"),;

        private final String value;

        operationResults(String value) {
            this.value = value;
        }

        public String getResult() {
            return value;
        }

        public static String[] names() {
            operationResults[] results = values();
            String[] names = new String[results.length];

            for (int i = 0; i < results.length; i++) {
                names[i] = results[i].name();
            }
            return names;
        }
    }

    /**
     * Manufacturers and the X990 model are matched whole, ignoring case. The Carbon, Yello and
     * qcom tests are case-sensitive substring tests, so a model "Carbon 8" matches while "carbon"
     * does not. Any one match returns true.
     */
    public static boolean isAllinOneDevice(){
        return (Build.MANUFACTURER.equalsIgnoreCase("Castles")
                || Build.MODEL.contains("Carbon")
                || Build.BRAND.contains("qcom")
                || Build.MANUFACTURER.equalsIgnoreCase("LANDI")
                || Build.MODEL.equalsIgnoreCase("X990")
                || Build.MODEL.contains("Yello")
                || Build.MANUFACTURER.equalsIgnoreCase("Freescale"));
    }
}
