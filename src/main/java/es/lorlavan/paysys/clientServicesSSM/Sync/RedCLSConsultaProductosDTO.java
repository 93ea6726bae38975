/*
 * Builds a signed product query request for one merchant code, holding the product, category and
 * language identifiers along with terminal data and an Android context. The constructor copies the
 * identifiers into a ConsultaProductosDTO, which is reachable only inside the package.
 * errorIsParametersValid checks the merchant code and, outside the activated login state, the
 * terminal credentials. generateJSON wraps a message in a signed MensajeDTO. The login state read
 * from RedCLSMerchantConfigurationManager decides both which checks run and how the signature is
 * computed.
 */
package es.lorlavan.paysys.clientServicesSSM.Sync;

import android.content.Context;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Operative.Managers.RedCLSDateQueryResponse;
import es.lorlavan.paysys.Operative.Managers.RedCLSMerchantConfigurationManager;
import es.lorlavan.paysys.Operative.Managers.RedCLSTerminalData;
import es.lorlavan.paysys.Operative.RedCLSConfigurationLibrary;
import es.lorlavan.paysys.clientServicesSSM.LoginTransState;
import es.lorlavan.paysys.clientServicesSSM.RedCLSGenericLibraryData;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.BackupException;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.ConsultaProductosDTO;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.MensajeDTO;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.CifradoUtil;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.LTPreferences;

public class RedCLSConsultaProductosDTO extends RedCLSGenericLibraryData {


    private Context context;
    private String fuc;
    private int idProducto;
    private int idCategoria;
    private int codIdioma;
    private RedCLSTerminalData terminalData;
    private ConsultaProductosDTO consultaProductosDTO;


    /**
     * Values are copied into the request object only here. Later setter calls change the wrapper
     * fields but not consultaProductosDTO, so a changed value is not seen through
     * getConsultaProductosDTO.
     */
    public RedCLSConsultaProductosDTO(Context context, String fuc, int idProducto, int idCategoria, int codIdioma,
                                      RedCLSTerminalData terminalData) {
        this.context = context;
        this.fuc = fuc;
        this.idProducto = idProducto;
        this.idCategoria = idCategoria;
        this.codIdioma = codIdioma;
        this.terminalData = terminalData;
        this.consultaProductosDTO = new ConsultaProductosDTO();

        this.consultaProductosDTO.setFuc(fuc);
        this.consultaProductosDTO.setIdProducto(idProducto);
        this.consultaProductosDTO.setCodIdioma(codIdioma);
        this.consultaProductosDTO.setIdCategoria(idCategoria);
    }


    public String getFuc() {
        return fuc;
    }

    public void setFuc(String fuc) {
        this.fuc = fuc;
    }

    public int getIdProducto() {
        return idProducto;
    }

    public void setIdProducto(int idProducto) {
        this.idProducto = idProducto;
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



    @Override
    public String generateXML() {
        return null;
    }


    /**
     * Returns null when valid, otherwise the first failing check as a BackupException. A null or
     * empty merchant code gives the FUC error before anything else is read. The product, category
     * and language identifiers are never checked.
     */
    public BackupException errorIsParametersValid() {
        String errMsg;
        if (fuc == null || fuc.isEmpty()) {
            return new BackupException(BackupErrorType.STATUS_KO_BKP_ERROR_PARAMETROS_FUC);
        } else {
            errMsg = null;
            // Credentials are required only when the login state is anything but CODIGO_ACTIVADO.
            // In that branch terminalData and its user must be non-null, and the activation code
            // is tested before the signature.
            if (RedCLSMerchantConfigurationManager.getCurrentLoginTransState(this.context) != LoginTransState.CODIGO_ACTIVADO) {
                String userActivationCode = this.terminalData.getUser().getActivationCode(this.getContext());
                String userSignature = this.terminalData.getUserSignature();
                if (userActivationCode == null || userActivationCode.isEmpty()) {
                    errMsg = "Parametro incorrecto " + "terminal:" + "userActivationCode";
                    return new BackupException(errMsg, BackupErrorType.STATUS_KO_BKP_ERROR_PARAMETROS_TERMINAL.getErrCode());
                }

                if (userSignature == null || userSignature.isEmpty()) {
                    errMsg = "Parametro incorrecto " + "terminal:" + "userSignature";
                    return new BackupException(errMsg, BackupErrorType.STATUS_KO_BKP_ERROR_PARAMETROS_TERMINAL.getErrCode());
                }
            }

            return null;

        }
    }

    /**
     * Returns the signed message as JSON, or null if signing or serialization throws. The
     * exception is wrapped with code 1008 in a RedCLSDateQueryResponse and not rethrown.
     */
    public String generateJSON(String mensaje) {
        MensajeDTO output = new MensajeDTO();
        output.setMensaje(mensaje);
        String datosCifrados = null;
        // Outside CODIGO_ACTIVADO only the bare message is signed. In CODIGO_ACTIVADO the message
        // is joined without separators to the app license, device identifier, app bundle,
        // activation code and user signature, and a null part becomes the text null.
        if (RedCLSMerchantConfigurationManager.getCurrentLoginTransState(this.context) != LoginTransState.CODIGO_ACTIVADO) {
            datosCifrados = output.getMensaje();
        } else {
            datosCifrados = output.getMensaje() + RedCLSConfigurationLibrary.getAppLicense() + this.terminalData.getUser().getUniqueDispositiveIdentifier(this.getContext()) + this.terminalData.getUser().getAppBundle(this.getContext()) + this.terminalData.getUser().getActivationCode(this.getContext()) + this.terminalData.getUserSignature();
        }

        String json = null;

        try {
            String firmadoTerminalV2 = null;
            // In CODIGO_ACTIVADO the shared static context of RedCLSMerchantConfigurationManager
            // is set to this object's context, then the data gets an HMAC signature with the
            // LTPreferences cipher. In any other state BackupCommonUtils.SHA produces the
            // signature.
            if (RedCLSMerchantConfigurationManager.getCurrentLoginTransState(this.context) == LoginTransState.CODIGO_ACTIVADO) {
                RedCLSMerchantConfigurationManager.context = this.context;
                firmadoTerminalV2 = CifradoUtil.firmaDatosHMAC(datosCifrados, LTPreferences.getInstance(this.context).getCipher());
            } else {
                firmadoTerminalV2 = BackupCommonUtils.SHA(datosCifrados);
            }

            output.setFirma(firmadoTerminalV2);
            json = JSONHelper.mensajeDTOToJSon(output);
        } catch (Exception e) {
            new RedCLSDateQueryResponse(new RedCLSProcesoErroneoException(e, "Error in encryption signatura", 1008));
        }

        return json;
    }


    ConsultaProductosDTO getConsultaProductosDTO() {
        return consultaProductosDTO;
    }


    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    public RedCLSTerminalData getTerminalData() {
        return terminalData;
    }

    public void setTerminalData(RedCLSTerminalData terminalData) {
        this.terminalData = terminalData;
    }
}
