/*
 * Builds the signed JSON request that accepts a terms-and-conditions version for a user and,
 * optionally, a list of fuc codes. The constructors fix the fields and start a timestamp.
 * getPetition serializes them with Gson, signs that JSON according to the login state, and wraps
 * message and signature in a PetitionData that is serialized again, so the request travels as a
 * nested JSON string.
 */
package es.lorlavan.paysys.clientServicesSSM.termsandcond;

import android.content.Context;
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
import java.util.ArrayList;
import java.util.List;

/**
 * Clase para generar la peticion de aceptacion de terminos y condiciones
 */
public class RedCLSTermsAndCondAcceptPetitionData implements Serializable {

    private static final long serialVersionUID = 8730856959016539376L;
    private List<String> listaFuc;
    private String nombreUsuario;
    private String versionTYC;
    private volatile String timestamp;

    /**
     * @param fucList      lista de fuc a inscribir
     * @param username     nombre de susuario
     * @param termsVersion version de términos y condiciones (que se habra obtenido haciendo uso de la operacion de consulta de términos)
     */
    public RedCLSTermsAndCondAcceptPetitionData(List<String> fucList, String username, String termsVersion) {
        this(username, termsVersion);
        // Copies the caller's list so later changes to it do not alter the request; a null fucList
        // makes addAll throw NullPointerException.
        listaFuc = new ArrayList<String>();
        listaFuc.addAll(fucList);
    }

    /**
     * Leaves listaFuc null, and Gson omits null fields from the request JSON.
     */
    public RedCLSTermsAndCondAcceptPetitionData(String username, String termsVersion) {
        nombreUsuario = username;
        versionTYC = termsVersion;

        final RedCLSTimeUtil timeUtil = new RedCLSTimeUtil(0);

        (new Handler()).postDelayed(new Runnable() {
            public void run() {
                timestamp = timeUtil.getFormattedDate();
            }
        }, 1000);

        // Always taken, because the posted task cannot have run yet; until it does, timestamp
        // holds the epoch milliseconds as text.
        if (timestamp == null) {
            timestamp = System.currentTimeMillis() + "";
        }
    }

    /**
     * @return the fucList
     */
    public List<String> getFucList() {
        return listaFuc;
    }

    /**
     * @return the nombreUsuario
     */
    public String getUsername() {
        return nombreUsuario;
    }

    /**
     * @return the version
     */
    public String getTermsVersion() {
        return versionTYC;
    }

    /**
     * @return the json formatted String for petition to service
     */
    public String getPetition(Context context, RedCLSLoginDataResponse g_respLogin) {
        Gson gson = new Gson();
        String termsandConditionSuccessPetitionjSON = gson.toJson(this);
        String firma = "";

        try {
            LTPreferences l_pref = LTPreferences.getInstance(context);
            // In the activated-code state the JSON is signed by HMAC with the stored cipher key.
            // In any other state the signature is a SHA-256 over the JSON followed by the login
            // response's extra parameters, and any exception leaves the signature empty.
            if (RedCLSMerchantConfigurationManager.getCurrentLoginTransState(context) == LoginTransState.CODIGO_ACTIVADO) {
                firma = CifradoUtil.firmaDatosHMAC(termsandConditionSuccessPetitionjSON, l_pref.getCipher());
            } else {
                firma = CifradoUtil.sha256(termsandConditionSuccessPetitionjSON + g_respLogin.getSignatureExtraParams());
            }

        } catch (Exception e) {

        }


        PetitionData petitionData = new PetitionData();
        petitionData.setMensaje(termsandConditionSuccessPetitionjSON);
        petitionData.setFirma(firma);

        return gson.toJson(petitionData);
    }

}
