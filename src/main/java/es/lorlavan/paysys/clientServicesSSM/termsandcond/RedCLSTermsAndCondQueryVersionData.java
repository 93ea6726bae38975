/*
 * Builds the signed JSON request that queries terms-and-conditions versions for one user name. The
 * constructor stores the name and sets a timestamp that a delayed task later replaces. getPetition
 * serializes both fields with Gson, signs the JSON according to the login state, and wraps message
 * and signature in a PetitionData that it returns as JSON.
 */
package es.lorlavan.paysys.clientServicesSSM.termsandcond;

import android.os.Handler;

import com.google.gson.Gson;

import es.lorlavan.paysys.Operative.Managers.RedCLSMerchantConfigurationManager;
import es.lorlavan.paysys.Utils.RedCLSTimeUtil;
import es.lorlavan.paysys.clientServicesSSM.LoginTransState;
import es.lorlavan.paysys.clientServicesSSM.RedCLSLoginDataResponse;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.CifradoUtil;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.LTPreferences;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.data.PetitionData;

import java.io.Serializable;

/**
 * Clase para generar la peticion de consulta de versiones de terminos y condiciones
 */
public class RedCLSTermsAndCondQueryVersionData implements Serializable {

    private static final long serialVersionUID = 8730856959016539376L;
    private String nombreUsuario;
    private volatile String timestamp;

    /**
     * Constructor
     *
     * @param nombreUsuario Nombre de usuario
     */
    public RedCLSTermsAndCondQueryVersionData(String nombreUsuario) {
        this.nombreUsuario = nombreUsuario;

        final RedCLSTimeUtil timeUtil = new RedCLSTimeUtil(0);

        (new Handler()).postDelayed(new Runnable() {
            public void run() {
                timestamp = timeUtil.getFormattedDate();
            }
        }, 1000);

        // Always taken, since the posted task has not run yet, so requests built in the first
        // second carry epoch milliseconds.
        if (timestamp == null) {
            timestamp = System.currentTimeMillis() + "";
        }
    }

    /**
     * @return nombre de usuario
     */
    public String getUsername() {
        return nombreUsuario;
    }

    /**
     * @return datos JSON a enviar al servicio
     */
    public String getPetition(RedCLSLoginDataResponse g_DatosLogin) {
        // Uses the static context of RedCLSMerchantConfigurationManager rather than a parameter.
        // Because it is outside the try, an exception from getInstance reaches the caller instead
        // of leaving the signature empty.
        LTPreferences l_pref = LTPreferences.getInstance(RedCLSMerchantConfigurationManager.context);

        Gson gson = new Gson();
        String json = gson.toJson(this);
        String firma = "";

        try {
            if (RedCLSMerchantConfigurationManager.getCurrentLoginTransState(RedCLSMerchantConfigurationManager.context) == LoginTransState.CODIGO_ACTIVADO) {
                firma = CifradoUtil.firmaDatosHMAC(json, l_pref.getCipher());
            } else {
                firma = CifradoUtil.sha256(json + g_DatosLogin.getSignatureExtraParams());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        PetitionData petitionData = new PetitionData();
        petitionData.setMensaje(json);
        petitionData.setFirma(firma);

        return gson.toJson(petitionData);
    }

}
