/*
 * Wraps a category query for a merchant: the constructors copy fuc, the category id, the language
 * code and the parent category into their fields and into a ConsultaCategoriaDTO payload, which
 * getConsultaCategoriaDTO exposes. errorIsParametersValid checks only the fuc and, outside the
 * CODIGO_ACTIVADO login state, the terminal user's activation code and signature, returning null
 * when these pass. generateJSON signs a MensajeDTO that carries only the token and serializes it
 * with Gson, so the query fields never enter the JSON. The setters update the wrapper's fields but
 * not the payload.
 */
package es.lorlavan.paysys.clientServicesSSM.Sync;

import android.content.Context;

import com.google.gson.Gson;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Operative.Managers.RedCLSDateQueryResponse;
import es.lorlavan.paysys.Operative.Managers.RedCLSMerchantConfigurationManager;
import es.lorlavan.paysys.Operative.Managers.RedCLSTerminalData;
import es.lorlavan.paysys.Operative.RedCLSConfigurationLibrary;
import es.lorlavan.paysys.clientServicesSSM.LoginTransState;
import es.lorlavan.paysys.clientServicesSSM.RedCLSGenericLibraryData;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.BackupException;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.ConsultaCategoriaDTO;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.MensajeDTO;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.CifradoUtil;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.LTPreferences;

/**
 * Clase usada para transformar los datos recibidos para una consulta de categorías en una clase de libreria
 */

public class RedCLSConsultaCategoriasDTO extends RedCLSGenericLibraryData{
    private Context context;
    private RedCLSTerminalData terminalData;
    private String fuc;
    /**
     * The category fields reach the payload only at construction; the setters change just these
     * copies.
     */
    private int idCategoria;
    private int codIdioma;
    private int catPadre;
    private ConsultaCategoriaDTO consultaCategoriaDTO;

    /**
     * Short form: the payload gets category 0 and language 0, and its parent category is never
     * set; the wrapper's own idCategoria, codIdioma and catPadre keep their default of 0.
     */
    public RedCLSConsultaCategoriasDTO(String fuc, RedCLSTerminalData terminalData, Context context){
        this.fuc = fuc;
        this.terminalData = terminalData;
        this.context = context;
        consultaCategoriaDTO = new ConsultaCategoriaDTO();
        consultaCategoriaDTO.setFuc(fuc);
        consultaCategoriaDTO.setIdCategoria(0);
        consultaCategoriaDTO.setCodIdioma(0);
    }

    /**
     * Full form: every query field is copied to both the wrapper and the payload.
     */
    public RedCLSConsultaCategoriasDTO(Context context, RedCLSTerminalData terminalData, String fuc, int idCategoria, int codIdioma, int catPadre) {
        this.context = context;
        this.terminalData = terminalData;
        this.fuc = fuc;
        this.idCategoria = idCategoria;
        this.codIdioma = codIdioma;
        this.catPadre = catPadre;
        consultaCategoriaDTO = new ConsultaCategoriaDTO();
        consultaCategoriaDTO.setFuc(fuc);
        consultaCategoriaDTO.setIdCategoria(idCategoria);
        consultaCategoriaDTO.setCodIdioma(codIdioma);
        consultaCategoriaDTO.setCatPadre(catPadre);
    }

    /**
     * Returns the first problem as a BackupException, or null when there is none. The category,
     * language and parent values are not checked, so zero or negative values pass.
     */
    public BackupException errorIsParametersValid() {
        if (fuc == null || fuc.isEmpty())
            return new BackupException(BackupErrorType.STATUS_KO_BKP_ERROR_PARAMETROS_FUC);

        String userActivationCode = null;
        String userSignature = null;
        // Credentials are read only outside CODIGO_ACTIVADO. An empty activation code is reported
        // before an empty signature, and both use the TERMINAL error code.
        if (RedCLSMerchantConfigurationManager.getCurrentLoginTransState(context) != LoginTransState.CODIGO_ACTIVADO) {
            userActivationCode = terminalData.getUser().getActivationCode(getContext());
            userSignature = terminalData.getUserSignature();
            if (userActivationCode == null || userActivationCode.isEmpty())
                return new BackupException("Parametro incorrecto terminal:userActivationCode", BackupErrorType.STATUS_KO_BKP_ERROR_PARAMETROS_TERMINAL.getErrCode());
            if (userSignature == null || userSignature.isEmpty())
                return new BackupException("Parametro incorrecto terminal:userSignature", BackupErrorType.STATUS_KO_BKP_ERROR_PARAMETROS_TERMINAL.getErrCode());
        }

        return null;
    }


    /**
     * Returns the signed MensajeDTO as JSON, or null when signing or serialization throws.
     */
    public String generateJSON(String token) {
        Gson gson = new Gson();

        MensajeDTO mensajeDTO = new MensajeDTO();
        mensajeDTO.setMensaje(token);

        String json = null, inputFirma = null;

        // In CODIGO_ACTIVADO the token alone is signed with an HMAC keyed by the stored cipher.
        // Otherwise the token is followed by the app license, device identifier, app bundle,
        // activation code and user signature, and the whole string is digested with
        // BackupCommonUtils.SHA.
        if (RedCLSMerchantConfigurationManager.getCurrentLoginTransState(context) == LoginTransState.CODIGO_ACTIVADO) {
            inputFirma = mensajeDTO.getMensaje();
        } else {
            inputFirma = mensajeDTO.getMensaje() + RedCLSConfigurationLibrary.getAppLicense() + terminalData.getUser().getUniqueDispositiveIdentifier(getContext())
                    + terminalData.getUser().getAppBundle(getContext()) + terminalData.getUser().getActivationCode(getContext()) + terminalData.getUserSignature();
        }

        try {
            String firma;
            if (RedCLSMerchantConfigurationManager.getCurrentLoginTransState(context) == LoginTransState.CODIGO_ACTIVADO) {
                // Overwrites the manager's shared static context before the cipher is fetched.
                RedCLSMerchantConfigurationManager.context = context;
                firma = CifradoUtil.firmaDatosHMAC(inputFirma, LTPreferences.getInstance(context).getCipher());
            } else firma = BackupCommonUtils.SHA(inputFirma);
            mensajeDTO.setFirma(firma);
            json = gson.toJson(mensajeDTO);
        } catch (Exception ex) {
            // Nothing is rethrown, so json stays null and the method returns null.
            new RedCLSDateQueryResponse(new RedCLSProcesoErroneoException(ex, "Error in encryption signatura", 1008));
        }

        return json;
    }

    @Override
    public String generateXML() {
        return null;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    public String getFuc() {
        return fuc;
    }

    public void setFuc(String fuc) {
        this.fuc = fuc;
    }


    public int getIdCategoria() {
        return idCategoria;
    }

    public void setIdCategoria(int idCategoria) {
        this.idCategoria = idCategoria;
    }

    public int getCodIdioma() {
        return codIdioma;
    }

    public void setCodIdioma(int codIdioma) {
        this.codIdioma = codIdioma;
    }

    public int getCatPadre() {
        return catPadre;
    }

    public void setCatPadre(int catPadre) {
        this.catPadre = catPadre;
    }

    public ConsultaCategoriaDTO getConsultaCategoriaDTO() {
        return consultaCategoriaDTO;
    }

    public void setConsultaCategoriaDTO(ConsultaCategoriaDTO consultaCategoriaDTO) {
        this.consultaCategoriaDTO = consultaCategoriaDTO;
    }

    public RedCLSTerminalData getTerminalData() {
        return terminalData;
    }

    public void setTerminalData(RedCLSTerminalData terminalData) {
        this.terminalData = terminalData;
    }
}
