/*
 * Builds a paginated sales query for one merchant code over a date range and produces a signed
 * JSON message for it. The constructor fills a fresh ConsultaVentasDTO from the merchant code,
 * dates and paging values. errorIsParametersValid checks them in a fixed order and returns the
 * first failure. generateJSON signs according to the login state from
 * RedCLSMerchantConfigurationManager. Setters update only the wrapper fields, so the request
 * object keeps the constructor's values while validation sees the new ones.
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
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.ConsultaVentasDTO;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.MensajeDTO;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.CifradoUtil;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.LTPreferences;

public class RedCLSConsultaVentasDTO extends RedCLSGenericLibraryData{

	/**
     * Context.
     */
    private Context context;

    /**
     * Fuc.
     */
    private String fuc;

    /**
     * Número de página.
     */
    private int numPag;

    /**
     * Número de elementos por página
     */
    private int elemPag;

    /**
     * el campo es la fecha de inicio de búsqueda de ventas.
     */
    private long fechaInicio;

    /**
    * 		el campo es la fecha fin de búsqueda de ventas.
    */
    private long fechaFin;

    /**
     * Terminal data.
     */
    private RedCLSTerminalData terminalData;

    /**
     * Datos De Consulta De Ventas.
     */
    private ConsultaVentasDTO consultaVentasDTO;

	/**
	 * Constructor.
	 * @param context
	 * 			Context.
	 * @param fuc
	 * 			Fuc.
	 * @param terminalData
	 * 			Terminal Data.
	 * @param consultaVentasDTO
	 * 			Consulta De Ventas DTO.
	 * @param fechaInicio
     *        Fecha Inicio.
	 * @param fechaFin
	 *        Fecha Fin.
	 * @param numPag
	 * 			Numero Pagina.
	 * @param elemPag
	 * 			Elem Pagina.
	 */
    public RedCLSConsultaVentasDTO(Context context, String fuc, RedCLSTerminalData terminalData,
            ConsultaVentasDTO consultaVentasDTO, long fechaInicio, long fechaFin, int numPag, int elemPag) {
        this.context = context;
        this.fuc = fuc;
        this.terminalData = terminalData;
        this.consultaVentasDTO = consultaVentasDTO;
        this.fechaInicio = fechaInicio;
        this.fechaFin = fechaFin;
        this.numPag = numPag;
        this.elemPag = elemPag;

        // The new ConsultaVentasDTO replaces the one assigned above. As a result, the request
        // object holds exactly the scalar arguments and the consultaVentasDTO argument is not
        // kept.
        this.consultaVentasDTO = new ConsultaVentasDTO();
        this.consultaVentasDTO.setFuc(fuc);
        this.consultaVentasDTO.setFechaInicio(fechaInicio);
        this.consultaVentasDTO.setFechaFin(fechaFin);
        this.consultaVentasDTO.setNumPag(numPag);
        this.consultaVentasDTO.setElemPag(elemPag);
    }



	@Override
	public String generateXML() {
		return null;
	}


	public long getFechaInicio() {
		return fechaInicio;
	}

	public void setFechaInicio(long fechaInicio) {
		this.fechaInicio = fechaInicio;
	}

	public long getFechaFin() {
		return fechaFin;
	}

	public void setFechaFin(long fechaFin) {
		this.fechaFin = fechaFin;
	}

	public int getNumPag() {
		return numPag;
	}

	public void setNumPag(int numPag) {
		this.numPag = numPag;
	}

	public int getElemPag() {
		return elemPag;
	}

	public void setElemPag(int elemPag) {
		this.elemPag = elemPag;
	}

	public ConsultaVentasDTO getConsultaVentasDTO() {
		return consultaVentasDTO;
	}

	public void setConsultaVentasDTO(ConsultaVentasDTO consultaVentasDTO) {
		this.consultaVentasDTO = consultaVentasDTO;
	}

    public String getFuc() {
        return fuc;
    }

    public void setFuc(String fuc) {
        this.fuc = fuc;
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


    /**
     * Checks run in this order and the first failure is returned: merchant code, terminal
     * credentials outside CODIGO_ACTIVADO, page number, page size, start date, end date, then date
     * order. A null result means valid.
     */
    public BackupException errorIsParametersValid() {
        BackupException errMsg = null;
        if (this.fuc == null || this.fuc.isEmpty()) {
            return new BackupException(BackupErrorType.STATUS_KO_BKP_ERROR_PARAMETROS_FUC);
        }

	    // In any state other than CODIGO_ACTIVADO, terminalData and its user must be non-null,
	    // because the activation code and signature are read before they are tested.
	    if (RedCLSMerchantConfigurationManager
			    .getCurrentLoginTransState(this.context) != LoginTransState.CODIGO_ACTIVADO) {
		    String actCode =
				    this.terminalData.getUser().getActivationCode(this.getContext());
		    String signature = this.terminalData.getUserSignature();
		    if (actCode == null || actCode.isEmpty()) {
			    return new BackupException("Parametro incorrecto " + "terminal:"
					    + "userActivationCode",  BackupErrorType.STATUS_KO_BKP_ERROR_PARAMETROS_TERMINAL.getErrCode());
		    }
		    if (signature == null || signature.isEmpty()) {
			    return new BackupException("Parametro incorrecto " + "terminal:"
					    + "userSignature",  BackupErrorType.STATUS_KO_BKP_ERROR_PARAMETROS_TERMINAL.getErrCode());
		    }
	    }

        // Page numbers start at 0, so 0 passes and -1 fails. A page size must be at least 1.
        if (this.numPag < 0) {
            return new BackupException(BackupErrorType.STATUS_KO_BKP_ERROR_PARAMETROS_NUMPAG);
        }

        if (this.elemPag < 1) {
            return new BackupException(BackupErrorType.STATUS_KO_BKP_ERROR_PARAMETROS_ELEMPAG);
        }

        // Dates must be strictly positive; 0 is rejected the same as a negative value.
        if (this.fechaInicio <= 0) {
            return new BackupException(BackupErrorType.STATUS_KO_BKP_ERROR_PARAMETROS_FECHAINICIO);
        }

        if (this.fechaFin <= 0) {
            return new BackupException(BackupErrorType.STATUS_KO_BKP_ERROR_PARAMETROS_FECHAFIN);
        }

        // Equal dates pass as a one-point range. For example, start 200 and end 100 pass both
        // positivity checks but fail here, reported under the start-date code with its own
        // message.
        if (this.fechaInicio > this.fechaFin) {
            return new BackupException("Parámetros incorrectos: fechaInicio no puede ser posterior a fechaFin", BackupErrorType.STATUS_KO_BKP_ERROR_PARAMETROS_FECHAINICIO.getErrCode());
        }
        return errMsg;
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

        // In CODIGO_ACTIVADO only the message is signed. In any other state it is joined without
        // separators to the app license, device identifier, app bundle, activation code and user
        // signature, and a null part becomes the text null.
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

            // In CODIGO_ACTIVADO the shared static context of RedCLSMerchantConfigurationManager
            // is replaced by this object's context, then the data gets an HMAC signature with the
            // LTPreferences cipher. Otherwise BackupCommonUtils.SHA is applied.
            if (RedCLSMerchantConfigurationManager.getCurrentLoginTransState(this.context) == LoginTransState.CODIGO_ACTIVADO) {
                RedCLSMerchantConfigurationManager.context = this.context;
                firmadoTerminalV2 =
                        CifradoUtil.firmaDatosHMAC(datosCifrados, LTPreferences.getInstance(this.context).getCipher());
            } else {
                firmadoTerminalV2 = BackupCommonUtils.SHA(datosCifrados);
            }

            output.setFirma(firmadoTerminalV2);
			json = gson.toJson(output);

		} catch (Exception e) {
			new RedCLSDateQueryResponse(new RedCLSProcesoErroneoException(
					e, "Error in encryption signatura", 1008));
		}

		return json;
	}
	
}
