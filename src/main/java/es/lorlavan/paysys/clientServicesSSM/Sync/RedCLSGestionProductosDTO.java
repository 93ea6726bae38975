/*
 * Holds the fields of a product request for one fuc, copies each field into a GestionProductosDTO,
 * checks the fields per accion and builds the signed JSON body. The constructors and most setters
 * write each value both to the local field and to the DTO. The DTO is the copy that gets
 * serialized, while errorIsParametersValid inspects the local fields. errorIsParametersValid also
 * rewrites fields through the setters, so it should run before the DTO is read or the JSON is
 * built. generateJSON picks an HMAC or a plain hash based on the login state read from
 * RedCLSMerchantConfigurationManager, and reads terminal credentials from terminalData only when
 * the state is not CODIGO_ACTIVADO.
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
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.GestionProductosDTO;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.MensajeDTO;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.CifradoUtil;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.LTPreferences;

public class RedCLSGestionProductosDTO
extends RedCLSGenericLibraryData {
    /**
     * Android context passed to the configuration manager, the terminal user lookups and
     * LTPreferences; it is never copied into the DTO.
     */
    private Context context;
    private String fuc;
    private int accion;
    /**
     * Source of the activation code, device identifier, app bundle and user signature; it and its
     * user are dereferenced only when the login state is not CODIGO_ACTIVADO, and must be non-null
     * then or a NullPointerException is thrown instead of an error being returned.
     */
    private RedCLSTerminalData terminalData;
    /**
     * Mirror that receives every setter value except context, terminalData and itself; once
     * setGestionProductosDTO replaces it, later setters write to the new object while earlier
     * values remain only in the local fields.
     */
    private GestionProductosDTO gestionProductosDTO;
    private int idProducto;
    private String nombre;
    private String descripcion;
    private int idCategoria;
    private String refProducto;
    private int idTipoMedida;
    private double importe;
    private int codMoneda;
    private int codIdioma;
    private double impOferta;
    private double porcentDescuento;
    private int pais;
    private int iva;
    private int idCategoriaNew;
    private String img64;//64 base  de la img.

    /**
     * Fills the fields and a fresh DTO from the arguments; codIdioma, impOferta, porcentDescuento,
     * pais, iva and idCategoriaNew keep the default zero in both.
     */
    public RedCLSGestionProductosDTO(Context context, String fuc, int accion, RedCLSTerminalData redCLSTerminalData, int idProducto, String nombre, String descripcion, int idCategoria, String refProducto, int idTipoMedida, double importe, int codMoneda, String img64) {
        this.context = context;
        this.fuc = fuc;
        this.accion = accion;
        this.terminalData = redCLSTerminalData;
        this.idProducto = idProducto;
        this.nombre = nombre;
        this.descripcion = descripcion;
        this.idCategoria = idCategoria;
        this.refProducto = refProducto;
        this.idTipoMedida = idTipoMedida;
        this.importe = importe;
        this.codMoneda = codMoneda;
        this.img64 = img64;

        this.gestionProductosDTO = new GestionProductosDTO();
        this.gestionProductosDTO.setFuc(fuc);
        this.gestionProductosDTO.setAccion(accion);
        this.gestionProductosDTO.setIdProducto(idProducto);
        this.gestionProductosDTO.setNombre(nombre);
        this.gestionProductosDTO.setDescripcion(descripcion);
        this.gestionProductosDTO.setIdCategoria(idCategoria);
        this.gestionProductosDTO.setRefProducto(refProducto);
        this.gestionProductosDTO.setIdTipoMedida(idTipoMedida);
        this.gestionProductosDTO.setImporte(importe);
        this.gestionProductosDTO.setCodMoneda(codMoneda);
        this.gestionProductosDTO.setImg64(img64);
    }

    /**
     * Takes every field, including codIdioma, impOferta, porcentDescuento, pais, iva and
     * idCategoriaNew, and builds a DTO holding all of them.
     */
    public RedCLSGestionProductosDTO(Context context, String fuc, int accion, RedCLSTerminalData redCLSTerminalData, GestionProductosDTO gestionProductosDTO, int idProducto, String nombre, String descripcion, int idCategoria, String refProducto, int idTipoMedida, double importe, int codMoneda, int codIdioma, double impOferta, double porcentDescuento, int pais, int iva, int idCategoriaNew, String img64) {
        this.context = context;
        this.fuc = fuc;
        this.accion = accion;
        this.terminalData = redCLSTerminalData;
        this.gestionProductosDTO = gestionProductosDTO;
        this.idProducto = idProducto;
        this.nombre = nombre;
        this.descripcion = descripcion;
        this.idCategoria = idCategoria;
        this.refProducto = refProducto;
        this.idTipoMedida = idTipoMedida;
        this.importe = importe;
        this.codMoneda = codMoneda;
        this.codIdioma = codIdioma;
        this.impOferta = impOferta;
        this.porcentDescuento = porcentDescuento;
        this.pais = pais;
        this.iva = iva;
        this.idCategoriaNew = idCategoriaNew;
        this.img64 = img64;

        this.gestionProductosDTO = new GestionProductosDTO();
        this.gestionProductosDTO.setFuc(fuc);
        this.gestionProductosDTO.setAccion(accion);
        this.gestionProductosDTO.setIdProducto(idProducto);
        this.gestionProductosDTO.setNombre(nombre);
        this.gestionProductosDTO.setDescripcion(descripcion);
        this.gestionProductosDTO.setIdCategoria(idCategoria);
        this.gestionProductosDTO.setRefProducto(refProducto);
        this.gestionProductosDTO.setIdTipoMedida(idTipoMedida);
        this.gestionProductosDTO.setImporte(importe);
        this.gestionProductosDTO.setCodMoneda(codMoneda);
        this.gestionProductosDTO.setCodIdioma(codIdioma);
        this.gestionProductosDTO.setImpOferta(impOferta);
        this.gestionProductosDTO.setPorcentDescuento(porcentDescuento);
        this.gestionProductosDTO.setPais(pais);
        this.gestionProductosDTO.setIva(iva);
        this.gestionProductosDTO.setIdCategoriaNew(idCategoriaNew);
        this.gestionProductosDTO.setImg64(img64);
    }

    public String getFuc() {
        return fuc;
    }

    /**
     * Setters here update the DTO first and then the field, so both hold the same value as long as
     * the DTO object is not swapped.
     */
    public void setFuc(String fuc) {
        gestionProductosDTO.setFuc(fuc);
        this.fuc = fuc;
    }

    /**
     * Besides returning accion, this getter pushes it into the DTO again, so reading it resyncs
     * that one value into a swapped-in DTO.
     */
    public int getAccion() {
        gestionProductosDTO.setAccion(accion);
        return accion;
    }

    public void setAccion(int accion) {
        gestionProductosDTO.setAccion(accion);
        this.accion = accion;
    }

    public int getIdProducto() {
        return idProducto;
    }

    public void setIdProducto(int idProducto) {
        gestionProductosDTO.setIdProducto(idProducto);
        this.idProducto = idProducto;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        gestionProductosDTO.setNombre(nombre);
        this.nombre = nombre;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        gestionProductosDTO.setDescripcion(descripcion);
        this.descripcion = descripcion;
    }

    public int getIdCategoria() {
        return idCategoria;
    }

    public void setIdCategoria(int idCategoria) {
        gestionProductosDTO.setIdCategoria(idCategoria);
        this.idCategoria = idCategoria;
    }

    public String getRefProducto() {
        return refProducto;
    }

    public void setRefProducto(String refProducto) {
        gestionProductosDTO.setRefProducto(refProducto);
        this.refProducto = refProducto;
    }

    public int getIdTipoMedida() {
        return idTipoMedida;
    }

    public void setIdTipoMedida(int idTipoMedida) {
        gestionProductosDTO.setIdTipoMedida(idTipoMedida);
        this.idTipoMedida = idTipoMedida;
    }

    public double getImporte() {
        return importe;
    }

    public void setImporte(double importe) {
        gestionProductosDTO.setImporte(importe);
        this.importe = importe;
    }

    public int getCodMoneda() {
        return codMoneda;
    }

    public void setCodMoneda(int codMoneda) {
        gestionProductosDTO.setCodMoneda(codMoneda);
        this.codMoneda = codMoneda;
    }

    public int getCodIdioma() {
        return codIdioma;
    }

    public void setCodIdioma(int codIdioma) {
        gestionProductosDTO.setCodIdioma(codIdioma);
        this.codIdioma = codIdioma;
    }

    public double getImpOferta() {
        return impOferta;
    }

    public void setImpOferta(double impOferta) {
        gestionProductosDTO.setImpOferta(impOferta);
        this.impOferta = impOferta;
    }

    public double getPorcentDescuento() {
        return porcentDescuento;
    }

    public void setPorcentDescuento(double porcentDescuento) {
        gestionProductosDTO.setPorcentDescuento(porcentDescuento);
        this.porcentDescuento = porcentDescuento;
    }

    public int getPais() {
        return pais;
    }

    public void setPais(int pais) {
        gestionProductosDTO.setPais(pais);
        this.pais = pais;
    }

    public int getIva() {
        return iva;
    }

    public void setIva(int iva) {
        gestionProductosDTO.setIva(iva);
        this.iva = iva;
    }

    public int getIdCategoriaNew() {
        return idCategoriaNew;
    }

    public void setIdCategoriaNew(int idCategoriaNew) {
        gestionProductosDTO.setIdCategoriaNew(idCategoriaNew);
        this.idCategoriaNew = idCategoriaNew;
    }


    @Override
    public String generateXML() {
        return null;
    }

    public GestionProductosDTO getGestionProductosDTO() {
        return gestionProductosDTO;
    }

    /**
     * Swaps the mirror without copying the current field values into it; only later setter calls
     * reach the new object.
     */
    public void setGestionProductosDTO(GestionProductosDTO gestionProductosDTO) {
        this.gestionProductosDTO = gestionProductosDTO;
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

    public String getImg64() {
        return img64;
    }

    public void setImg64(String img64) {
        gestionProductosDTO.setImg64(img64);
        this.img64 = img64;
    }

    /**
     * Verify if all parameters are filled correct
     * @return error found, or null if the parameters are valid
     */
    public BackupException errorIsParametersValid() {
        // Holds the first problem found; the checks run in the order fuc, accion, terminal
        // credentials, then the fields for the chosen action.
        BackupException backupException = null;

        // A null or empty fuc skips everything below and goes straight to the FUC error in the
        // else branch.
        if (this.fuc != null && !this.fuc.isEmpty()) {

            // Only actions 1, 2 and 3 pass; any other value, for example 0 or 4, returns the
            // ACCION error before the login state or the terminal is consulted.
            if ((this.accion == 1) || (this.accion == 2) || (this.accion == 3)) {
                // All can continue
            } else {
                backupException = new BackupException(BackupErrorType.STATUS_KO_BKP_ERROR_PARAMETROS_ACCION);
                return backupException;
            }

            if (RedCLSMerchantConfigurationManager.getCurrentLoginTransState(this.context) == LoginTransState.CODIGO_ACTIVADO) {
                // Con codigo activado no se comprueban los datos del terminal
            } else {
                // Both values must be non-empty; each failure returns the TERMINAL error code with
                // its own message, and the activation code is checked before the signature.
                final String userActivationCode = this.terminalData.getUser().getActivationCode(this.getContext());
                final String userSignature = this.terminalData.getUserSignature();

                if ((userActivationCode == null) || (userActivationCode.isEmpty())) {
                    backupException = new BackupException("Parametro incorrecto terminal:userActivationCode", BackupErrorType.STATUS_KO_BKP_ERROR_PARAMETROS_TERMINAL.getErrCode());
                    return backupException;
                }

                if ((userSignature == null) || (userSignature.isEmpty())) {
                    backupException = new BackupException("Parametro incorrecto terminal:userSignature", BackupErrorType.STATUS_KO_BKP_ERROR_PARAMETROS_TERMINAL.getErrCode());
                    return backupException;
                }
            }

            // Action 1 forces idProducto to 0 in both the field and the DTO before checking, so
            // any id passed in is discarded; the checks form one else-if chain and only the first
            // failure is kept.
            if (this.accion == 1) {
                setIdProducto(0);

                //Categoria
                if (this.idCategoria < 1) {
                    backupException = new BackupException(BackupErrorType.STATUS_KO_BKP_ERROR_PARAMETROS_IDCATEGORIA);
                }
                // Nombre
                else if ((this.nombre == null) || (this.nombre.isEmpty())) {
                    backupException = new BackupException(BackupErrorType.STATUS_KO_BKP_ERROR_PARAMETROS_NOMBRE);
                }
                //Descripcion
                else if ((this.descripcion == null) || (this.descripcion.isEmpty())) {
                    backupException = new BackupException("Error en dato: descripcion", BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
                }
                //RefProducto
                else if ((this.refProducto == null) || (this.refProducto.isEmpty())) {
                    backupException = new BackupException("Error en dato: refProducto", BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
                }
                //idTipoMedida
                else if ((this.idTipoMedida < 0)) {
                    backupException = new BackupException("Error en dato: idTipoMedida", BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
                }
                //Importe
                else if (this.importe == 0.0) {
                    backupException = new BackupException(BackupErrorType.STATUS_KO_BKP_ERROR_PARAMETROS_IMPORTE);
                }

            }
            else if (this.accion == 2) { //BORRAR PRODUCTO
                //Producto seleccionado
                if (this.idProducto < 1) {
                    backupException = new BackupException(BackupErrorType.STATUS_KO_BKP_ERROR_PARAMETROS_IDPRODUCTO);
                }

                // Datos NO necesarios que se pueden obviar
                setIdCategoriaNew(0);
                setCodIdioma(0);
                setCodMoneda(0);
                setIdCategoria(0);
                setIdTipoMedida(0);
                setImporte(0.0);
                setImpOferta(0.0);
                setIva(0);
                setPorcentDescuento(0.0);
                setPais(0);
                setImg64("");
            }
            else if (this.accion == 3) {
                //Producto seleccionado
                if (this.idProducto < 1) {
                    backupException = new BackupException(BackupErrorType.STATUS_KO_BKP_ERROR_PARAMETROS_IDPRODUCTO);
                }
                //Categoria
                else if (this.idCategoria < 1) {
                    backupException = new BackupException(BackupErrorType.STATUS_KO_BKP_ERROR_PARAMETROS_IDCATEGORIA);
                }
                // Nombre
                else if ((this.nombre == null) || (this.nombre.isEmpty())) {
                    backupException = new BackupException(BackupErrorType.STATUS_KO_BKP_ERROR_PARAMETROS_NOMBRE);
                }
                //Descripcion
                else if ((this.descripcion == null) || (this.descripcion.isEmpty())) {
                    backupException = new BackupException("Error en dato: descripcion", BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
                }
                //RefProducto
                else if ((this.refProducto == null) || (this.refProducto.isEmpty())) {
                    backupException = new BackupException("Error en dato: refProducto", BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
                }
                //idTipoMedida
                else if ((this.idTipoMedida < 0)) {
                    backupException = new BackupException("Error en dato: idTipoMedida", BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
                }
                //Importe
                else if (this.importe == 0.0) {
                    backupException = new BackupException(BackupErrorType.STATUS_KO_BKP_ERROR_PARAMETROS_IMPORTE);
                }


            } //Accion 3
        } else {
            backupException = new BackupException(BackupErrorType.STATUS_KO_BKP_ERROR_PARAMETROS_FUC);
            return backupException;
        }

        // Null when every check passed, otherwise the error left by the per-action chain.
        return  backupException;
    }

    /**
     * Genera el JSON de la peticion con el mensaje y su firma
     * @param messageInfo mensaje a enviar
     * @return JSON de la peticion, o null si falla la firma
     */
    public String generateJSON(String messageInfo) {
        // Stays null if signing or serialization throws, which is the only failure signal the
        // caller gets.
        String result = null;
        Gson gson = new Gson();
        MensajeDTO mensajeDTO = new MensajeDTO();

        mensajeDTO.setMensaje(messageInfo);

        String messageToSign;
        // The message as stored in the MensajeDTO; it is the start of the signed input in both
        // login states.
        String aux_caract = mensajeDTO.getMensaje();
        String licencia;
        String codUnico;
        String appBundle;
        String codActiva;
        String authToken;

        // With CODIGO_ACTIVADO only the message is signed; otherwise the license, device
        // identifier, app bundle, activation code and user signature are appended.
        if (RedCLSMerchantConfigurationManager.getCurrentLoginTransState(this.context) == LoginTransState.CODIGO_ACTIVADO) {
            messageToSign = aux_caract;
        } else {
            licencia = RedCLSConfigurationLibrary.getAppLicense();
            codUnico = this.terminalData.getUser().getUniqueDispositiveIdentifier(this.getContext());
            appBundle = this.terminalData.getUser().getAppBundle(this.getContext());
            codActiva = this.terminalData.getUser().getActivationCode(this.getContext());
            authToken = this.terminalData.getUserSignature();


            // Plain concatenation with no separators in this fixed order; changing the order or
            // any part changes the resulting hash, and a null part is appended as the text "null"
            // by Java string concatenation.
            messageToSign = aux_caract + licencia + codUnico + appBundle + codActiva + authToken;
        }

        try {

            String signatureHMAC;
            if (RedCLSMerchantConfigurationManager.getCurrentLoginTransState(this.context) == LoginTransState.CODIGO_ACTIVADO) {
                // Overwrites the static context shared through RedCLSMerchantConfigurationManager
                // with this request's context before computing the HMAC, whose key comes from
                // LTPreferences.getCipher().
                RedCLSMerchantConfigurationManager.context = this.context;
                signatureHMAC = CifradoUtil.firmaDatosHMAC(messageToSign, LTPreferences.getInstance(this.context).getCipher());
            } else  //Sin codigo activado no es realmente un signature hmac
            {
                // The hash is computed over the concatenated string without any key.
                signatureHMAC = BackupCommonUtils.SHA(messageToSign);
            }

            mensajeDTO.setFirma(signatureHMAC);

            // Gson serializes only the MensajeDTO with mensaje and firma; the product DTO is not
            // read here, and messageInfo is sent as given.
            result = gson.toJson(mensajeDTO);

        } catch (Exception e) {
            // Any exception is wrapped with code 1008 in a RedCLSDateQueryResponse that is not
            // kept, and the method then returns null.
            new RedCLSDateQueryResponse(new RedCLSProcesoErroneoException(e, "Error in encryption signature", 1008));
        }

        return result;
    }
}
