/*
 * Parses the raw byte response of the tiposIva query into respCode, respDesc, a list of TiposIva
 * and the country code those entries carry. setupFromServerResponse decodes the bytes as UTF-8
 * with an ISO-8859-1 fallback, rewrites fixed byte sequences, parses the text as JSON and reads
 * from the root "mensaje" object. It returns a BackupException on failure and null otherwise. A
 * null return does not prove success, since a response lacking "tiposIva" only sets respCode to
 * the generic error code. Missing fields in an entry get default values instead of being left
 * unset.
 */
package es.lorlavan.paysys.clientServicesSSM.Sync;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSErrorCodes;
import es.lorlavan.paysys.Utils.RedCLSJSONParser;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.BackupException;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.TiposIva;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RedCLSRespuestaConsultaIvaDTO extends BackupGenericLibraryResponse {
	
	private final static String TAG = RedCLSRespuestaConsultaIvaDTO.class.getSimpleName();

    private int respCode;
    private String respDesc;

    private List<TiposIva> tiposIva;

    /**
     * Public and written while parsing: each entry overwrites it, so entries with codPais 5 then 7
     * leave 7. An entry without codPais sets it to BackupCommonUtils.DEFAULT_CODE_PAIS, and with
     * no entries it keeps its prior value, which is 0 on a new object.
     */
    public int codPais;

    
    public RedCLSRespuestaConsultaIvaDTO() {
        this.respCode = 0;
        this.respDesc = "";
        this.tiposIva = new ArrayList<TiposIva>();
    }

    public RedCLSRespuestaConsultaIvaDTO(int respCode, String respDesc, List<TiposIva> tiposIva) {
        super();
        this.respCode = respCode;
        this.respDesc = respDesc;
        this.tiposIva = tiposIva;
    }

    /**
     * @return the respCode
     */
    public int getRespCode() {
        return respCode;
    }

    /**
     * @param respCode the respCode to set
     */
    public void setRespCode(int respCode) {
        this.respCode = respCode;
    }

    /**
     * @return the respDesc
     */
    public String getRespDesc() {
        return respDesc;
    }

    /**
     * @param respDesc the respDesc to set
     */
    public void setRespDesc(String respDesc) {
        this.respDesc = respDesc;
    }

    /**
     * @return the tiposIva
     */
    public List<TiposIva> getTiposIva() {
        return tiposIva;
    }

    /**
     * @param tiposIva the tiposIva to set
     */
    public void setTiposIva(List<TiposIva> tiposIva) {
        this.tiposIva = tiposIva;
    }

    
    @Override
    public BackupException setupFromServerResponse(ByteBuffer byteResponse) {
    	
    	Log.i(TAG, "setupFromServerResponse::begin");

        String srespuestaAux = null;
		String srespuestaConverted = null;

		// A null buffer, or one without a backing array, is treated as an empty server response
		// with code 1008.
		if (byteResponse != null && byteResponse.hasArray()) {
	    	try {
	  			Charset charset = Charset.forName("UTF-8");
    			CharsetDecoder decoder = charset.newDecoder();
    			// Se decodifica una copia para que el reintento parta del inicio del buffer
    			srespuestaConverted = decoder.decode(byteResponse.duplicate()).toString();
    		} catch (CharacterCodingException cce){
    			Log.i(TAG, cce.getMessage());

    			// Probamos con ISO-8859-1
    			try {
        			Charset charset2 = Charset.forName("ISO-8859-1");
        			CharsetDecoder decoder2 = charset2.newDecoder();
        			// Unlike the UTF-8 attempt, this decodes byteResponse itself, which advances
        			// its position to the limit.
        			srespuestaConverted = decoder2.decode(byteResponse).toString();
    			} catch (CharacterCodingException cce2){
    				Log.i(TAG, cce2.getMessage());

	    			// ERROR MAL FORMADA
	    			return new BackupException(cce2.getMessage(), 1008);
    			}

    		}

        	// Respuesta de error 404 del servidor
    		if (srespuestaConverted.contains("Error 404")) {
    			// Matched on the plain decoded text, so a 404 body is caught before the JSON
    			// parser would reject it.
    			return new BackupException("Error 404 en respuesta del servidor", 1008);
    		}

    		// MODIFICAMOS LA CADENA ORIGINAL [[ "( {\" --> {\" ]] y [[ (\" } --> \" }  ]]
    		srespuestaAux = srespuestaConverted.replace(new String(new byte[]{92, 34}), new String(new byte[]{34}));
			// Each replace works on the output of the one before, so reordering these calls
			// changes what reaches JSONObject.
			srespuestaAux = srespuestaAux.replace(new String(new byte[]  {34, 123}), new String(new byte[]{123}));
			srespuestaAux = srespuestaAux.replace(new String(new byte[]  {125, 34}), new String(   new byte[]{125}));
			
			Log.i(TAG, "srespuestaAux=[[" + srespuestaAux + "]]");
			
			
		    JSONObject jObjAux = null;
			
			try {
				// Text that does not parse as a JSON object returns the generic error code
				// together with the parser's message.
				jObjAux = new JSONObject(srespuestaAux);
			} catch (org.json.JSONException e) {
				return new BackupException(e.getMessage(), BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
			}

			JSONObject jObjMsg = null;
			// "mensaje" must exist at the root; the fields below are read from it.
			if (!jObjAux.has("mensaje")) {
				String mensajeAux = "Error en la respuesta del servidor";
				return new BackupException(mensajeAux, BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
			}
			else{
				// Los campos se leen del objeto 'mensaje' de la respuesta
				jObjMsg = RedCLSJSONParser.getJsonObject(jObjAux, "mensaje");
			}
			// respDesc is read first, so the server's text stays in the field even when the code
			// check below returns an error.
			if (jObjMsg.has("respDesc")) {
				this.respDesc = RedCLSJSONParser.getJsonString(jObjMsg, "respDesc");
			}
			
			if (jObjMsg.has("respCode")) {
				// SI EL CODIGO RESPUESTA NO ES 0 HEMOS TENIDO ERROR
				this.respCode = RedCLSJSONParser.getJsonInt(jObjMsg, "respCode");
				// Example: code 5 with an empty BackupErrorType description gets its message from
				// RedCLSErrorCodes for 5; tiposIva is left untouched on every error return.
				if (this.respCode != 0) {
					String mensajeDesc = BackupErrorType.getDescription(this.respCode);
    	    		if (mensajeDesc.isEmpty()) {
    	    			RedCLSProcesoErroneoException expReturn = RedCLSErrorCodes.getExceptionFromCode(this.respCode, "Error en la respuesta del servidor" );
    					return new BackupException(expReturn.getMsgReturn(), this.respCode);
    	    		}
    	    		else{
    	    			return new BackupException(mensajeDesc, this.respCode);
    	    		}
    			}
		    }

	    	if (jObjMsg.has("tiposIva")){
	    		// A new list on each parse keeps repeated calls from piling up entries.
	    		this.tiposIva = null;
	    		this.tiposIva = new ArrayList<TiposIva>();
	    		
	    		JSONArray tiposIvaJSONArray = RedCLSJSONParser.getJsonArray(jObjMsg,"tiposIva");
	    		
		    	// Cogemos los tipos de IVA                    
	            if (tiposIvaJSONArray != null && tiposIvaJSONArray.length() > 0){
	            	JSONObject tipoIvaJsonObject = null;
	            	TiposIva dataTiposDto = null;
	            	
	            	// An empty array leaves tiposIva as an empty list and still ends with a null
	            	// return.
	            	int lengthTiposIva = tiposIvaJSONArray.length();
		            for(int i = 0; i<lengthTiposIva;i++) {
		            	
		            	tipoIvaJsonObject = null;
	                    try {
	                    	// A non-object entry is skipped without any error, so the list can be
	                    	// shorter than the array.
	                    	tipoIvaJsonObject = tiposIvaJSONArray.getJSONObject(i);
	                    } catch (JSONException ex){
	                    	tipoIvaJsonObject = null;
	                    }

		                if (tipoIvaJsonObject != null) {
		                	dataTiposDto = null;
		                	dataTiposDto = new TiposIva();
		                	
		                	if (tipoIvaJsonObject.has("codIva")){
		                		// The JSON key codIva is stored through setIdIva; an entry without
		                		// it gets 0.
		                		dataTiposDto.setIdIva(RedCLSJSONParser.getJsonInt(tipoIvaJsonObject, "codIva"));
		                	}
		                	else{
		                		dataTiposDto.setIdIva(0);
		                	}
		                	
		                	if (tipoIvaJsonObject.has("codPais")){
		                		int auxCodPais = RedCLSJSONParser.getJsonInt(tipoIvaJsonObject,  "codPais");
		                		dataTiposDto.setCodPais(auxCodPais);
		                		this.codPais = auxCodPais;
		                	}
		                	else{
		                		dataTiposDto.setCodPais(BackupCommonUtils.DEFAULT_CODE_PAIS);
		                		codPais = BackupCommonUtils.DEFAULT_CODE_PAIS;
		                	}
		                	
		                	if (tipoIvaJsonObject.has("porcIva")){
		                		Double auxDbl = 0.0;
								try {
									// A porcIva that org.json cannot read as a double, such as a
									// nested object, becomes 0.0 instead of stopping the parse.
									auxDbl = tipoIvaJsonObject.getDouble("porcIva");
								} catch (JSONException e) {
									auxDbl = 0.0;
								}
		                		dataTiposDto.setPorcIva(auxDbl);
		                	}
		                	else{
		                		dataTiposDto.setPorcIva(0.0);
		                	}
		                	
		                	this.tiposIva.add(dataTiposDto);
		                }
	            	}

    	        }

		    }
	    	else{
	    		// Error en RespCode porque no se ha recibido sección tiposIva
				this.respCode = BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode();
				this.setRespDesc("Error en la respuesta del servidor");
				this.tiposIva = null;
	    	}
		}
    	else{
    		// NO HAY RESPUESTA DEL SERVIDOR!!
    		return new BackupException("Respuesta vacía desde servidor", 1008);
		}
		// The missing-"tiposIva" branch also ends here with a non-zero respCode and a null list,
		// so callers need to check respCode as well as the return value.
		return null;
    }
}
