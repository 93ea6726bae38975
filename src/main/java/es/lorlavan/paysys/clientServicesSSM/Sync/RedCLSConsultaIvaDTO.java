/*
 * Wraps a VAT query for one country code: each constructor copies codPais, or 0 when none is
 * given, into a ConsultaIvaDTO payload, which getConsultaIvaDTO exposes. generateJSON puts only
 * the token in a MensajeDTO and serializes it without a signature, and errorIsParametersValid
 * rejects only negative country codes.
 */
package es.lorlavan.paysys.clientServicesSSM.Sync;

import android.content.Context;

import com.google.gson.Gson;

import es.lorlavan.paysys.clientServicesSSM.RedCLSGenericLibraryData;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.BackupException;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.ConsultaIvaDTO;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.MensajeDTO;

/**
 * Clase usada para transformar los datos recibidos para una consulta de IVA en una clase de librería
 */

public class RedCLSConsultaIvaDTO extends RedCLSGenericLibraryData{
    private Context context;
    private int codPais;
    private ConsultaIvaDTO consultaIvaDTO;

    /**
     * Constructors without a Context leave it null, and the ones without codPais use 0.
     */
    public RedCLSConsultaIvaDTO(){
        this.codPais = 0;
        consultaIvaDTO = new ConsultaIvaDTO();
        consultaIvaDTO.setCodPais(codPais);
    }

    public RedCLSConsultaIvaDTO(Context context){
        this.codPais = 0;
        this.context = context;
        consultaIvaDTO = new ConsultaIvaDTO();
        consultaIvaDTO.setCodPais(codPais);
    }

    public RedCLSConsultaIvaDTO(int codPais){
        this.codPais = codPais;
        consultaIvaDTO = new ConsultaIvaDTO();
        consultaIvaDTO.setCodPais(codPais);
    }

    public RedCLSConsultaIvaDTO(int codPais, Context context) {
        this.codPais = codPais;
        this.context = context;
        consultaIvaDTO = new ConsultaIvaDTO();
        consultaIvaDTO.setCodPais(codPais);
    }

    /**
     * No firma is set, so the JSON carries only the token; codPais is not part of it.
     */
    public String generateJSON(String token) {
        Gson gson = new Gson();

        MensajeDTO mensajeDTO = new MensajeDTO();
        mensajeDTO.setMensaje(token);

        return gson.toJson(mensajeDTO);
    }

    @Override
    public String generateXML() {
        return null;
    }

    public int getCodPais() {
        return codPais;
    }

    /**
     * Changes only this field; the payload keeps the value given at construction.
     */
    public void setCodPais(int codPais) {
        this.codPais = codPais;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Returns null for 0 or any positive code, so 0 and 34 both pass, while -1 returns the
     * INDETERMINADO error code with its message.
     */
    public BackupException errorIsParametersValid() {
        if (codPais < 0)
            return new BackupException("Parametro incorrecto: codPais", BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());

       return null;
    }

    public ConsultaIvaDTO getConsultaIvaDTO() {
        return consultaIvaDTO;
    }

    public void setConsultaIvaDTO(ConsultaIvaDTO consultaIvaDTO) {
        this.consultaIvaDTO = consultaIvaDTO;
    }


}
