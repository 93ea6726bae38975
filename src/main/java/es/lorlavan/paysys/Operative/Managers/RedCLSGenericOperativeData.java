package es.lorlavan.paysys.Operative.Managers;

import android.content.Context;

import es.lorlavan.paysys.Operative.RedCLSConfigurationLibrary;
import es.lorlavan.paysys.Utils.RedCLSCifradoUtil;
import es.lorlavan.paysys.Utils.RedCLSTimeUtil;
import es.lorlavan.paysys.clientServicesSSM.LoginTransState;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.CifradoUtil;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.LTPreferences;

/**
 * Clase abstracta que se utiliza como base con los datos comunes para las operaciones que enviarán datos a la pasarela de pago.
 * 
 */
public abstract class RedCLSGenericOperativeData {
    private RedCLSTerminalData terminalData = null;
    /**
     * Timestamp de esta operativa.
     */
    private String timestamp = null;
    /**
     * Stays -1 until setType is called.
     */
    protected int type=-1;


    /**
     * Constructor de la clase.
     * 
     * @param terminalData Objeto con los datos del terminal que seran empleados en la operativa.
     * @param timestamp Timestamp del sistema.
     */
    public RedCLSGenericOperativeData(RedCLSTerminalData terminalData, String timestamp) {
        super();
        this.setTerminalData(terminalData);
        this.setTimestamp(timestamp);
    }

    /**
     * Constructor de la clase.
     * 
     * @param terminalData Objeto con los datos del terminal que seran empleados en la operativa.
     * @param timestampZone Zona Horario del Timestamp.
     */
    public RedCLSGenericOperativeData(RedCLSTerminalData terminalData, int timestampZone) {
        // The timestamp is built here instead of passed in.
        super();
        this.setTerminalData(terminalData);
        // Uno va pidiendo uno por uno hasta que tengamos un objeto correcto.
        RedCLSTimeUtil rctu = new RedCLSTimeUtil(timestampZone);
        String newTimeStamp = null;
        // Retries until getFormattedDate gives a non-null value. If it always gives null, this
        // constructor never returns.
        do {
            newTimeStamp = rctu.getFormattedDate();
        } while (newTimeStamp == null);
        this.setTimestamp(newTimeStamp);
    }

    /**
     * Metodo que obtiene el objeto de datos del terminal que ha sido empleado en la operativa.
     * 
     * @return Objeto de datos del terminal.
     */
    public RedCLSTerminalData getTerminalData() {
        return this.terminalData;
    }

    /**
     * Setter del objeto de terminal.
     * 
     * @param terminal El objeto con el termial para ser establecido.
     */
    protected void setTerminalData(RedCLSTerminalData terminal) {
        this.terminalData = terminal;
    }

    /**
     * Getter sobre la fecha que ha sido seleccionado para esta operativa.
     * 
     * @return Cadena con la fecha.
     */
    public String getTimestamp() {
        return this.timestamp;
    }
    
    /**
     * Setter de la fecha que ha sido seleccionado para esta operativa.
     * 
     * @param timestamp Cadena con la fecha.
     */
    protected void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }


    public void setType(int type){
        this.type=type;
    }

    /**
     * Metodo que obtiene la firma del mensaje. Si el login transparente tiene el codigo activado se firma con HMAC;
     * si no, se añade al mensaje la licencia de la aplicacion, los datos del usuario y la firma del terminal y se
     * calcula su SHA.
     * 
     * @param mensajeFirma Mensaje original a firmar.
     * @return Cadena con la firma, o null si falla.
     */
    protected String getSignatureMessage(Context context,String mensajeFirma) {
        // The preferences are fetched on both paths but only used for HMAC.
        LTPreferences ltPreferences = LTPreferences.getInstance(context);
    	String message = null;
        try {
            // HMAC with the stored cipher is used only in state CODIGO_ACTIVADO. Any other state
            // takes the SHA path.
            if (RedCLSMerchantConfigurationManager.getCurrentLoginTransState(context) == LoginTransState.CODIGO_ACTIVADO) {
                message = CifradoUtil.firmaDatosHMAC(mensajeFirma,ltPreferences.getCipher());
            } else {
                // The order of the appended parts is part of the signed text, so changing it
                // changes the signature.
                message = RedCLSCifradoUtil.SHA(mensajeFirma + RedCLSConfigurationLibrary.getAppLicense()
                        + this.getTerminalData().getUser().getUniqueDispositiveIdentifier(context)
                        + this.getTerminalData().getUser().getAppBundle(context)
                        + this.getTerminalData().getUser().getActivationCode(context) + this.getTerminalData().getUserSignature());
            }
        } catch (Exception e) {
        	// Any failure, including a missing terminal or user, gives null instead of an
        	// exception.
        	return null;
        }
        return message;
    }


    protected String getSignatureMessage256(Context context,String mensajeFirma) {

        String message = null;

        // Same concatenation as the SHA path, but built outside the try. A null terminal or user
        // throws out of this method instead of returning null.
        message = mensajeFirma + RedCLSConfigurationLibrary.getAppLicense()
                + this.getTerminalData().getUser().getUniqueDispositiveIdentifier(context)
                + this.getTerminalData().getUser().getAppBundle(context)
                + this.getTerminalData().getUser().getActivationCode(context)
                + this.getTerminalData().getUserSignature();
        try {
            // Only a hashing failure is turned into a null result.
            message = CifradoUtil.sha256(message);
        } catch (Exception e) {
            return null;
        }
        return message;

    }

    /**
     * Metodo abstracto para generacion del XML que sera enviado a la pasarela de pagos.
     * 
     * @param ctx Contexto de la aplicacion.
     * @return Cadena con el XML final.
     */
    protected abstract String generateXML(Context ctx);
}
