/*
 * Builds a category management request for one merchant code and produces a signed JSON message
 * for it. The request carries an action code, category and parent identifiers, name, description,
 * default VAT percentage, language and default-category flag. The short constructor sets only the
 * merchant code, action, category, name and VAT, leaving the other wrapper fields at their
 * initializers. errorIsParametersValid accepts only actions 1, 2 and 3 and checks terminal
 * credentials outside CODIGO_ACTIVADO. generateJSON picks its signature method by the same login
 * state.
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
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.GestionCategoriasDTO;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.MensajeDTO;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.CifradoUtil;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.LTPreferences;

public class RedCLSGestionCategoriasDTO extends RedCLSGenericLibraryData {
    /**
     * 
     * Context.
     * 
     */
    private Context context;
   
    /**
     * Terminal Data.
     */
    private RedCLSTerminalData terminalData;

    /**
     * Fuc
     */
    private String fuc;
    
    /**
     * El campo indica la accion que se quiere realizar.
     */
    private int accion = 0;
 
    /**
     * identificador que hara referencia la categoria a borrar, modificar o nueva.
     */
    private int idCategoria = 0;
	
    /**
	 *  el campo identifica la categoria padre a la que se asocia la nueva categoria. 
	 */
	private int idCategoriaPadre = 0;
	
	/**
	 *  el campo hara referencia al nombre de la categoria.
	 */
	private String nombre = "";
	
	/**
	 *  el campo hara referencia a la descripcion de la categoria.
	 */
	private String descripcion = "";
	
	/**
	 *  el campo es el porcentaje de iva que tendra la categoria.
	 */
	private int ivaDefecto = 0;
	
	/**
	 * el campo es el codigo del idioma.
	 */
	private int codIdioma = 0; 
	
	/**
	 *  el campo indica si es categoria por defecto o no.
	 */
	private int categoriaDef = 0;
	
	
	/**
	 * Gestion Categorias DTO.
	 */
	private GestionCategoriasDTO gestionCategoriasDTO;

    /*
     * CONSTRUCTOR1 Gestion Categorias DTO.
     */
    public RedCLSGestionCategoriasDTO(Context context, RedCLSTerminalData terminalData, String fuc, int accion,
            int idCategoria, String nombre, int ivaDefecto) {

        // Wrapper fields not set here keep their initializers: parent, VAT-independent language
        // and flag stay 0, and description stays empty. Only these five values are written into
        // the GestionCategoriasDTO.
        this.context = context;
        this.terminalData = terminalData;
        this.fuc = fuc;
        this.accion = accion;
        this.idCategoria = idCategoria;
        this.nombre = nombre;
        this.ivaDefecto = ivaDefecto;

        gestionCategoriasDTO = new GestionCategoriasDTO();
        this.gestionCategoriasDTO.setFuc(fuc);
        this.gestionCategoriasDTO.setAccion(accion);
        this.gestionCategoriasDTO.setIdCategoria(idCategoria);
        this.gestionCategoriasDTO.setNombre(nombre);
        this.gestionCategoriasDTO.setIvaDefecto(ivaDefecto);
    }

    /*
   * CONSTRUCTOR2 Gestion Categorias DTO.
   */
    public RedCLSGestionCategoriasDTO(Context context, RedCLSTerminalData terminalData, String fuc, int accion,
            int idCategoria, int idCategoriaPadre, String nombre, String descripcion, int ivaDefecto, int codIdioma,
            int categoriaDef) {

        // All eleven wrapper fields are assigned, and the nine request values are copied into a
        // new GestionCategoriasDTO. Context and terminal data stay on the wrapper only.
        this.context = context;
        this.terminalData = terminalData;
        this.fuc = fuc;
        this.accion = accion;
        this.idCategoria = idCategoria;
        this.idCategoriaPadre = idCategoriaPadre;
        this.nombre = nombre;
        this.descripcion = descripcion;
        this.ivaDefecto = ivaDefecto;
        this.codIdioma = codIdioma;
        this.categoriaDef = categoriaDef;


        gestionCategoriasDTO = new GestionCategoriasDTO();

        this.gestionCategoriasDTO.setFuc(fuc);
        this.gestionCategoriasDTO.setAccion(accion);
        this.gestionCategoriasDTO.setIdCategoria(idCategoria);
        this.gestionCategoriasDTO.setIdCategoriaPadre(idCategoriaPadre);
        this.gestionCategoriasDTO.setNombre(nombre);
        this.gestionCategoriasDTO.setDescripcion(descripcion);
        this.gestionCategoriasDTO.setIvaDefecto(ivaDefecto);
        this.gestionCategoriasDTO.setCodIdioma(codIdioma);
        this.gestionCategoriasDTO.setCategoriaDef(categoriaDef);

    }

    /**
     * Returns null when valid, otherwise the first failure. The merchant code is checked first, so
     * a null code with action 7 reports the FUC error rather than the action error.
     */
    public BackupException errorIsParametersValid() {
        BackupException errMsg = null;
        if (this.fuc == null || this.fuc.isEmpty()) {
            return new BackupException(BackupErrorType.STATUS_KO_BKP_ERROR_PARAMETROS_FUC);
        }

        // Only actions 1, 2 and 3 are accepted; the default 0 and any other value fall to the
        // ACCION error in the else branch. Credentials are checked only for accepted actions.
        if (this.accion == 1 || this.accion == 2 || this.accion == 3) {
            // Outside CODIGO_ACTIVADO, terminalData and its user must be non-null. The activation
            // code is tested before the signature, and both failures share the terminal error
            // code.
            if (RedCLSMerchantConfigurationManager.getCurrentLoginTransState(this.context) != LoginTransState.CODIGO_ACTIVADO) {
                String actCode = this.terminalData.getUser().getActivationCode(this.getContext());
                String signature = this.terminalData.getUserSignature();
                if (actCode == null || actCode.isEmpty()) {
                    return new BackupException("Parametro incorrecto " + "terminal:" + "userActivationCode",
                            BackupErrorType.STATUS_KO_BKP_ERROR_PARAMETROS_TERMINAL.getErrCode());
                }

                if (signature == null || signature.isEmpty()) {
                    return new BackupException("Parametro incorrecto " + "terminal:" + "userSignature",
                            BackupErrorType.STATUS_KO_BKP_ERROR_PARAMETROS_TERMINAL.getErrCode());
                }
            }

            // Category identifiers, name, VAT and language are not validated. An accepted action
            // with a non-empty merchant code in CODIGO_ACTIVADO reaches this line and returns
            // null.
            return errMsg;
        } else {
            return new BackupException(BackupErrorType.STATUS_KO_BKP_ERROR_PARAMETROS_ACCION);
        }
    }

    /**
     * Returns the signed message as JSON, or null when signing or serialization throws. The
     * exception is wrapped with code 1008 in a RedCLSDateQueryResponse and not rethrown.
     */
    public String generateJSON(String mensaje) {
        Gson gson = new Gson();
        MensajeDTO output = new MensajeDTO();
        output.setMensaje(mensaje);

        String datosCifrados = null;

        // For example, outside CODIGO_ACTIVADO a message m becomes m followed directly by the
        // license, device identifier, bundle, activation code and user signature, with a null part
        // rendered as null. In CODIGO_ACTIVADO m is signed alone.
        if (RedCLSMerchantConfigurationManager.getCurrentLoginTransState(this.context) == LoginTransState.CODIGO_ACTIVADO) {
            datosCifrados = output.getMensaje();
        } else {
            datosCifrados = output.getMensaje() + RedCLSConfigurationLibrary.getAppLicense()
                    + this.terminalData.getUser().getUniqueDispositiveIdentifier(this.getContext())
                    + this.terminalData.getUser().getAppBundle(this.getContext())
                    + this.terminalData.getUser().getActivationCode(this.getContext())
                    + this.terminalData.getUserSignature();
        }

        String json = null;

        try {
            String firmadoTerminalV2 = null;

            // The login state is read again here. In CODIGO_ACTIVADO the static context of
            // RedCLSMerchantConfigurationManager is overwritten with this object's context before
            // the HMAC signature with the LTPreferences cipher. In any other state
            // BackupCommonUtils.SHA produces the signature.
            if (RedCLSMerchantConfigurationManager.getCurrentLoginTransState(this.context) == LoginTransState.CODIGO_ACTIVADO) {
                RedCLSMerchantConfigurationManager.context = this.context;
                firmadoTerminalV2 = CifradoUtil.firmaDatosHMAC(datosCifrados,
                        LTPreferences.getInstance(this.context).getCipher());
            } else {
                firmadoTerminalV2 = BackupCommonUtils.SHA(datosCifrados);
            }

            output.setFirma(firmadoTerminalV2);
            json = gson.toJson(output);
        } catch (Exception e) {
            new RedCLSDateQueryResponse(new RedCLSProcesoErroneoException(e, "Error in encryption signatura",
                    1008));
        }

        return json;
    }

    @Override
    public String generateXML() {
        return null;
    }

    @Override
    public Context getContext() {
        return this.context;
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

    public int getAccion() {
        return accion;
    }

    /**
     * Setters change only the wrapper fields, which errorIsParametersValid reads. The
     * GestionCategoriasDTO filled in the constructor keeps its earlier values unless replaced
     * through setGestionCategoriasDTO.
     */
    public void setAccion(int accion) {
        this.accion = accion;
    }

    public int getIdCategoria() {
        return idCategoria;
    }

    public void setIdCategoria(int idCategoria) {
        this.idCategoria = idCategoria;
    }

    public int getIdCategoriaPadre() {
        return idCategoriaPadre;
    }

    public void setIdCategoriaPadre(int idCategoriaPadre) {
        this.idCategoriaPadre = idCategoriaPadre;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public int getIvaDefecto() {
        return ivaDefecto;
    }

    public void setIvaDefecto(int ivaDefecto) {
        this.ivaDefecto = ivaDefecto;
    }

    public int getCodIdioma() {
        return codIdioma;
    }

    public void setCodIdioma(int codIdioma) {
        this.codIdioma = codIdioma;
    }

    public int getCategoriaDef() {
        return categoriaDef;
    }

    public void setCategoriaDef(int categoriaDef) {
        this.categoriaDef = categoriaDef;
    }
	
    public GestionCategoriasDTO getGestionCategoriasDTO() {
        return gestionCategoriasDTO;
    }

    /**
     * Replaces the request object without copying anything between it and the wrapper fields, so
     * validation keeps checking the wrapper's own values.
     */
    public void setGestionCategoriasDTO(GestionCategoriasDTO gestionCategoriasDTO) {
        this.gestionCategoriasDTO = gestionCategoriasDTO;
    }

    public RedCLSTerminalData getTerminalData() {
        return terminalData;
    }

    public void setTerminalData(RedCLSTerminalData terminalData) {
        this.terminalData = terminalData;
    }
    	
}
