/*
 * Wraps the data of one sale registration: each constructor copies its arguments into the
 * wrapper's own fields and into an AltaVentaDTO payload, which getAltaVentaDTO exposes.
 * errorIsParametersValid checks the wrapper's fields, not the payload, and returns the first
 * problem as a BackupException, or null when every check passes. generateJSON does not serialize
 * the sale; it wraps the given token in a MensajeDTO, signs it according to the merchant's login
 * state and returns the Gson output. The wrapper's setters change only its fields, so the payload
 * keeps the constructor values unless it is replaced through setAltaVentaDTO.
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
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.AltaVentaDTO;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.BackupException;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.DataProductoVenta;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.MensajeDTO;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.CifradoUtil;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.LTPreferences;

import java.util.List;

public class RedCLSAltaVentaDTO extends RedCLSGenericLibraryData {
    /**
     * Used to read the merchant's login state and the terminal user's credentials during
     * validation and signing.
     */
    private Context context;
    private RedCLSTerminalData terminalData;
    private String fuc;
    private int terminal;
    private String order;
    private int tipo;
    private long fechaVenta;
    /**
     * estado and sistema_procesa are single characters, checked during validation as a letter and
     * as a digit respectively.
     */
    private char estado;
    private char sistema_procesa;
    private int moneda;
    /**
     * importe_inicial and importe_final must both be non-zero for validation to pass.
     */
    private double importe_inicial;
    private double importe_sinIva;
    private double descuento;
    private double importe_propina;
    private double importe_final;
    /**
     * latitud and longitud are set only by the full constructor or by the setters, and they are
     * never validated.
     */
    private double latitud;
    private double longitud;
    /**
     * Must hold at least one product for validation to pass.
     */
    private List<DataProductoVenta> listaProductos;
    /**
     * Payload built by the constructors; none of the wrapper's setters update it.
     */
    private AltaVentaDTO altaVentaDTO;

    /**
     * Short form: the amount without VAT, the discount, the tip and the coordinates stay at 0.0
     * and are not set on the payload.
     */
    public RedCLSAltaVentaDTO(Context context, RedCLSTerminalData terminalData, String fuc, int terminal, String order, int tipo, long fechaVenta, char estado, char sistema_procesa, int moneda, double importe_inicial, double importe_final, List<DataProductoVenta> listaProductos) {
        this.context = context;
        this.terminalData = terminalData;
        this.fuc = fuc;
        this.terminal = terminal;
        this.order = order;
        this.tipo = tipo;
        this.fechaVenta = fechaVenta;
        this.estado = estado;
        this.sistema_procesa = sistema_procesa;
        this.moneda = moneda;
        this.importe_inicial = importe_inicial;
        this.importe_final = importe_final;
        this.listaProductos = listaProductos;
        altaVentaDTO = new AltaVentaDTO();
        altaVentaDTO.setFuc(fuc);
        altaVentaDTO.setTerminal(terminal);
        altaVentaDTO.setOrder(order);
        altaVentaDTO.setTipo(tipo);
        altaVentaDTO.setFechaVenta(fechaVenta);
        altaVentaDTO.setEstado(estado);
        altaVentaDTO.setSistema_procesa(sistema_procesa);
        altaVentaDTO.setMoneda(moneda);
        altaVentaDTO.setImporte_inicial(importe_inicial);
        altaVentaDTO.setImporte_final(importe_final);
        altaVentaDTO.setListaProductos(listaProductos);
    }

    /**
     * Full form: also carries the amount without VAT, the discount, the tip and the location, and
     * copies them into the payload after the common fields.
     */
    public RedCLSAltaVentaDTO(Context context, RedCLSTerminalData terminalData,String fuc, int terminal, String order, int tipo, long fechaVenta, char estado, char sistema_procesa, int moneda, double importe_inicial, double importe_sinIva, double descuento, double importe_propina, double importe_final, double latitud, double longitud, List<DataProductoVenta> listaProductos) {
        this.context = context;
        this.terminalData = terminalData;
        this.fuc = fuc;
        this.terminal = terminal;
        this.order = order;
        this.tipo = tipo;
        this.fechaVenta = fechaVenta;
        this.estado = estado;
        this.sistema_procesa = sistema_procesa;
        this.moneda = moneda;
        this.importe_inicial = importe_inicial;
        this.importe_sinIva = importe_sinIva;
        this.descuento = descuento;
        this.importe_propina = importe_propina;
        this.importe_final = importe_final;
        this.latitud = latitud;
        this.longitud = longitud;
        this.listaProductos = listaProductos;
        altaVentaDTO = new AltaVentaDTO();
        altaVentaDTO.setFuc(fuc);
        altaVentaDTO.setTerminal(terminal);
        altaVentaDTO.setOrder(order);
        altaVentaDTO.setTipo(tipo);
        altaVentaDTO.setFechaVenta(fechaVenta);
        altaVentaDTO.setEstado(estado);
        altaVentaDTO.setSistema_procesa(sistema_procesa);
        altaVentaDTO.setMoneda(moneda);
        altaVentaDTO.setImporte_inicial(importe_inicial);
        altaVentaDTO.setImporte_final(importe_final);
        altaVentaDTO.setListaProductos(listaProductos);
        altaVentaDTO.setImporte_sinIva(importe_sinIva);
        altaVentaDTO.setDescuento(descuento);
        altaVentaDTO.setImporte_propina(importe_propina);
        altaVentaDTO.setLatitud(latitud);
        altaVentaDTO.setLongitud(longitud);
    }

    @Override
    public String generateXML() {
        return null;
    }

    public String getFuc() {
        return fuc;
    }

    public void setFuc(String fuc) {
        this.fuc = fuc;
    }

    public int getTerminal() {
        return terminal;
    }

    public void setTerminal(int terminal) {
        this.terminal = terminal;
    }

    public String getOrder() {
        return order;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public int getTipo() {
        return tipo;
    }

    public void setTipo(int tipo) {
        this.tipo = tipo;
    }

    public long getFechaVenta() {
        return fechaVenta;
    }

    public void setFechaVenta(long fechaVenta) {
        this.fechaVenta = fechaVenta;
    }

    public char getEstado() {
        return estado;
    }

    public void setEstado(char estado) {
        this.estado = estado;
    }

    public char getSistema_procesa() {
        return sistema_procesa;
    }

    public void setSistema_procesa(char sistema_procesa) {
        this.sistema_procesa = sistema_procesa;
    }

    public int getMoneda() {
        return moneda;
    }

    public void setMoneda(int moneda) {
        this.moneda = moneda;
    }

    public double getImporte_inicial() {
        return importe_inicial;
    }

    public void setImporte_inicial(double importe_inicial) {
        this.importe_inicial = importe_inicial;
    }

    public double getImporte_sinIva() {
        return importe_sinIva;
    }

    public void setImporte_sinIva(double importe_sinIva) {
        this.importe_sinIva = importe_sinIva;
    }

    public double getDescuento() {
        return descuento;
    }

    public void setDescuento(double descuento) {
        this.descuento = descuento;
    }

    public double getImporte_propina() {
        return importe_propina;
    }

    public void setImporte_propina(double importe_propina) {
        this.importe_propina = importe_propina;
    }

    public double getImporte_final() {
        return importe_final;
    }

    public void setImporte_final(double importe_final) {
        this.importe_final = importe_final;
    }

    public double getLatitud() {
        return latitud;
    }

    public void setLatitud(double latitud) {
        this.latitud = latitud;
    }

    public double getLongitud() {
        return longitud;
    }

    public void setLongitud(double longitud) {
        this.longitud = longitud;
    }

    public List<DataProductoVenta> getListaProductos() {
        return listaProductos;
    }

    public void setListaProductos(List<DataProductoVenta> listaProductos) {
        this.listaProductos = listaProductos;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    public AltaVentaDTO getAltaVentaDTO() {
        return altaVentaDTO;
    }

    public void setAltaVentaDTO(AltaVentaDTO altaVentaDTO) {
        this.altaVentaDTO = altaVentaDTO;
    }

    public RedCLSTerminalData getTerminalData() {
        return terminalData;
    }

    public void setTerminalData(RedCLSTerminalData terminalData) {
        this.terminalData = terminalData;
    }

    /**
     * Returns null when every check passes, otherwise a BackupException for the first failing
     * check only. The checks run in a fixed order: fuc, then the terminal credentials when the
     * login state isn't CODIGO_ACTIVADO, then terminal, order, tipo, estado, sistema_procesa,
     * fecha, the product list and the two amounts.
     */
    public BackupException errorIsParametersValid() {
        BackupException backupException = null;
        if (fuc == null || fuc.isEmpty())
            return new BackupException(BackupErrorType.STATUS_KO_BKP_ERROR_PARAMETROS_FUC);

        String userActivationCode = null;
        String userSignature = null;
        // The activation code and signature are required only outside the CODIGO_ACTIVADO state;
        // in that state they aren't read at all.
        if (RedCLSMerchantConfigurationManager.getCurrentLoginTransState(context) != LoginTransState.CODIGO_ACTIVADO) {
            userActivationCode = terminalData.getUser().getActivationCode(getContext());
            userSignature = terminalData.getUserSignature();
            if (userActivationCode == null || userActivationCode.isEmpty())
                return new BackupException("Parametro incorrecto terminal:userActivationCode", BackupErrorType.STATUS_KO_BKP_ERROR_PARAMETROS_TERMINAL.getErrCode());
            if (userSignature == null || userSignature.isEmpty())
                return new BackupException("Parametro incorrecto terminal:userSignature", BackupErrorType.STATUS_KO_BKP_ERROR_PARAMETROS_TERMINAL.getErrCode());
        }

        BackupErrorType backupErrorType = null;
        // Values are read through the getters, so a setter called after construction changes what
        // is validated.
        int terminal = getTerminal();
        String order = getOrder();
        int tipo = getTipo();
        char estado = getEstado();
        char sistema_procesa = getSistema_procesa();
        double impIni = getImporte_inicial();
        double impFin = getImporte_final();
        long fecha = getFechaVenta();
        List<DataProductoVenta> lista = getListaProductos();

        // The else-if chain stops at the first match: for example, terminal 0 with an empty order
        // yields the TERMINAL error and never the ORDER one.
        if (terminal < 1) backupErrorType = BackupErrorType.STATUS_KO_BKP_ERROR_PARAMETROS_TERMINAL;
        else if (order == null || order.isEmpty())
            backupErrorType = BackupErrorType.STATUS_KO_BKP_ERROR_PARAMETROS_ORDER;
        else if (tipo < 1) backupErrorType = BackupErrorType.STATUS_KO_BKP_ERROR_PARAMETROS_TIPO;
        else if (!Character.isLetter(estado))
            backupErrorType = BackupErrorType.STATUS_KO_BKP_ERROR_PARAMETROS_ESTADO;
        else if (!Character.isDigit(sistema_procesa))
            return new BackupException("Error en dato: sistema_procesa", BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
        else if (fecha <= 0) backupErrorType = BackupErrorType.STATUS_KO_BKP_ERROR_PARAMETROS_FECHAVENTA;
        else if (lista.isEmpty())
            return new BackupException("Error en dato: listaProductos", BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
        else if (impIni == 0) backupErrorType = BackupErrorType.STATUS_KO_BKP_ERROR_PARAMETROS_IMPORTEINICIAL;
        else if (impFin == 0) backupErrorType = BackupErrorType.STATUS_KO_BKP_ERROR_PARAMETROS_IMPORTEFINAL;

        // Turns the chosen error type into the exception; backupException stays null when no
        // branch matched.
        if (backupErrorType != null) backupException = new BackupException(backupErrorType);

        return backupException;
    }


    /**
     * Signs a MensajeDTO holding the token and returns it as Gson JSON; the sale fields play no
     * part in the output. Returns null when signing or serializing throws.
     */
    public String generateJSON(String token) {
        Gson gson = new Gson();

        MensajeDTO mensajeDTO = new MensajeDTO();
        mensajeDTO.setMensaje(token);

        String json = null, inputFirma = null;

        // Outside CODIGO_ACTIVADO the signed input is the token alone. In that state it is the
        // token followed by the app license, device identifier, app bundle, activation code and
        // user signature, concatenated in that order.
        if (RedCLSMerchantConfigurationManager.getCurrentLoginTransState(context) != LoginTransState.CODIGO_ACTIVADO) {
            inputFirma = mensajeDTO.getMensaje();
        } else {
            inputFirma = mensajeDTO.getMensaje() + RedCLSConfigurationLibrary.getAppLicense() + terminalData.getUser().getUniqueDispositiveIdentifier(getContext())
                    + terminalData.getUser().getAppBundle(getContext()) + terminalData.getUser().getActivationCode(getContext()) + terminalData.getUserSignature();
        }

        try {
            String firma;
            // In CODIGO_ACTIVADO the input is signed with CifradoUtil's HMAC, keyed by the cipher
            // stored in LTPreferences; otherwise BackupCommonUtils.SHA digests it.
            if (RedCLSMerchantConfigurationManager.getCurrentLoginTransState(context) == LoginTransState.CODIGO_ACTIVADO) {
                // Overwrites the manager's static context with this request's context before the
                // cipher is read; that context is shared across all callers.
                RedCLSMerchantConfigurationManager.context = context;
                firma = CifradoUtil.firmaDatosHMAC(inputFirma, LTPreferences.getInstance(context).getCipher());
            } else firma = BackupCommonUtils.SHA(inputFirma);
            mensajeDTO.setFirma(firma);
            json = gson.toJson(mensajeDTO);
        } catch (Exception ex) {
            // No exception leaves this method; json keeps its null value and is returned as null.
            new RedCLSDateQueryResponse(new RedCLSProcesoErroneoException(ex, "Error in encryption signatura", 1008));
        }

        return json;
    }

}
