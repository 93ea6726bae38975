/*
 * Turns the raw byte response of the categories query into respCode, respDesc and a list of
 * DataCategoria, and reports failures by returning a BackupException rather than throwing one.
 * setupFromServerResponse decodes the bytes as UTF-8, falling back to ISO-8859-1. It then rewrites
 * fixed byte sequences in the text, parses it as JSON and reads every field from the root object's
 * "mensaje" member. A null return only means parsing reached the end: a response without
 * "categorias" sets an error respCode but still returns null, so callers must check respCode too.
 */
package es.lorlavan.paysys.clientServicesSSM.Sync;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSErrorCodes;
import es.lorlavan.paysys.Utils.RedCLSJSONParser;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.BackupException;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.DataCategoria;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RedCLSRespuestaConsultaCategoriasDTO extends BackupGenericLibraryResponse {

	private final static String TAG = RedCLSRespuestaConsultaCategoriasDTO.class.getSimpleName();

    /**
     * Zero means the server reported success; any other value is either the server's own code or
     * the generic code set when "categorias" is missing.
     */
    private int respCode;
    private String respDesc;
    /**
     * Empty after the no-arg constructor, replaced by a fresh list on each parse that reaches
     * "categorias", and set to null when the response lacks that section.
     */
    private List<DataCategoria> categorias;

    public RedCLSRespuestaConsultaCategoriasDTO() {
        this.respCode = 0;
        this.respDesc = "";
        this.categorias = new ArrayList<DataCategoria>();
    }

    public RedCLSRespuestaConsultaCategoriasDTO(int respCode, String respDesc, List<DataCategoria> categorias) {
        this.respCode = respCode;
        this.respDesc = respDesc;
        this.categorias = categorias;
    }

    public List<DataCategoria> getCategorias() {
        return categorias;
    }

    public void setCategorias(List<DataCategoria> categorias) {
        this.categorias = categorias;
    }

    public String getRespDesc() {
        return respDesc;
    }

    public void setRespDesc(String respDesc) {
        this.respDesc = respDesc;
    }

    public int getRespCode() {
        return respCode;
    }

    public void setRespCode(int respCode) {
        this.respCode = respCode;
    }

    @Override
    public BackupException setupFromServerResponse(ByteBuffer byteResponse) {

    	Log.i(TAG, "setupFromServerResponse::begin");


		String srespuestaAux = null;
		String srespuestaConverted = null;

		// A null buffer, or one with no backing array such as a direct buffer, is handled as no
		// response at all and yields code 1008.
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
        			// This decodes the original buffer rather than a duplicate, so the buffer's
        			// position moves to its limit after this call.
        			srespuestaConverted = decoder2.decode(byteResponse).toString();
    			} catch (CharacterCodingException cce2){
    				Log.i(TAG, cce2.getMessage());

	    			// ERROR MAL FORMADA
	    			return new BackupException(cce2.getMessage(), 1008);
    			}

    		}

    		// Respuesta de error 404 del servidor
    		if (srespuestaConverted.contains("Error 404")) {
    			// The check runs on the decoded text before any JSON parsing, so a 404 body that
    			// is not JSON is reported with code 1008 rather than as a parse failure.
    			return new BackupException("Error 404 en respuesta del servidor", 1008);
    		}

    		// MODIFICAMOS LA CADENA ORIGINAL [[ "( {\" --> {\" ]] y [[ (\" } --> \" }  ]]

    		srespuestaAux = srespuestaConverted.replace(new String(new byte[]{92, 34}), new String(new byte[]{34}));
			// Each replace runs on the result of the previous one, so the order of these three
			// calls decides the exact text handed to JSONObject.
			srespuestaAux = srespuestaAux.replace(new String(new byte[]  {34, 123}), new String(new byte[]{123}));
			srespuestaAux = srespuestaAux.replace(new String(new byte[]  {125, 34}), new String(   new byte[]{125}));

			Log.i(TAG, "srespuestaAux=[[" + srespuestaAux + "]]");

		    JSONObject jObjAux = null;

			try {

				// Any text that is not a JSON object ends the parse here with the generic error
				// code and the parser's message.
				jObjAux = new JSONObject(srespuestaAux);

			} catch (org.json.JSONException e) {
				return new BackupException(e.getMessage(), BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
			}


	    	// A literal empty "firma" value makes the method look for an error code inside
	    	// "mensaje" first; if that code is 0, it falls through to the normal path below.
	    	if (srespuestaAux.contains("\"firma\":\"\"")) {
	    		String mensajeAux = "Error en la respuesta del servidor";
				if (!jObjAux.has("mensaje")) {
					return new BackupException(mensajeAux, BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
				}
				else{
					// El mensaje es lo que viene dentro de la sección 'mensaje'
					JSONObject jObjMensaje = RedCLSJSONParser.getJsonObject(jObjAux,  "mensaje");
	    			if (!jObjMensaje.has("respCode")) {
						return new BackupException(mensajeAux, BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
					}
	    			// Example: respCode 5 with no BackupErrorType description takes its message
	    			// from the exception RedCLSErrorCodes builds for code 5 and the generic text.
	    			int erroCode = RedCLSJSONParser.getJsonInt(jObjMensaje, "respCode");
	    			if (erroCode != 0) {
	    				String respDesc = BackupErrorType.getDescription(erroCode);
	    	    		if (respDesc.isEmpty()) {
	    	    			RedCLSProcesoErroneoException expReturn = RedCLSErrorCodes.getExceptionFromCode(erroCode, mensajeAux );
	    					return new BackupException(expReturn.getMsgReturn(), erroCode);
	    	    		}
	    	    		else{
	    	    			return new BackupException(respDesc, erroCode);
	    	    		}
	    			}
				}
	    	}

	    	JSONObject jObjMsg = null;
			// The root must contain "mensaje", where the fields are read from. Without it the whole
			// response is rejected.
			if (!jObjAux.has("mensaje")) {
				String mensajeAux = "Error en la respuesta del servidor";
				return new BackupException(mensajeAux, BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
			}
			else{
				// Los campos se leen del objeto 'mensaje' de la respuesta
    			jObjMsg = RedCLSJSONParser.getJsonObject(jObjAux, "mensaje");
			}

			// respDesc is stored before respCode is checked, so after an error return the field
			// still holds the server's own description.
			if (jObjMsg.has("respDesc")) {
				this.respDesc = RedCLSJSONParser.getJsonString(jObjMsg, "respDesc");
			}


			if (jObjMsg.has("respCode")) {
				// SI EL CODIGO RESPUESTA NO ES 0 HEMOS TENIDO ERROR
				this.respCode = RedCLSJSONParser.getJsonInt(jObjMsg, "respCode");
				// On a non-zero code the method returns before touching categorias, so the list
				// keeps whatever an earlier call or the constructor left in it.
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

			String signText = RedCLSJSONParser.getJsonString(jObjAux, "firma");

			if (jObjMsg.has("categorias")){

				// A new list is created on every parse, so calling setupFromServerResponse twice
				// does not add categories onto the earlier result.
				this.categorias = null;
				this.categorias = new ArrayList<DataCategoria>();

				JSONArray categoriasJSONArray = RedCLSJSONParser.getJsonArray(jObjMsg,"categorias");

	            // An absent or empty array leaves categorias as an empty list, and the method
	            // still returns null as on success.
	            if (categoriasJSONArray != null && categoriasJSONArray.length() > 0){
	            	JSONObject categoriaJsonObject = null;
	            	int lengthCategorias = categoriasJSONArray.length();
		            for(int i = 0; i<lengthCategorias;i++) {

		            	categoriaJsonObject = null;
	                    try {
	                    	// Entries that are not JSON objects throw here and are skipped, so an
	                    	// array like [{...}, 3] yields a single category.
	                    	categoriaJsonObject = categoriasJSONArray.getJSONObject(i);
	                    } catch (JSONException ex){
	                    	categoriaJsonObject = null;
	                    }

		                if (categoriaJsonObject != null) {
		                	DataCategoria dataCategoria = new DataCategoria();
		                	// Every parsed category gets bajaLogica 0; any other key missing from
		                	// the entry leaves that DataCategoria field at its default.
		                	dataCategoria.setBajaLogica(0);

		                	if (categoriaJsonObject.has("catPadre")){
		                		dataCategoria.setCatPadre(RedCLSJSONParser.getJsonInt(categoriaJsonObject, "catPadre"));
		                	}
		                	if (categoriaJsonObject.has("codIdioma")){
		                		dataCategoria.setCodIdioma(RedCLSJSONParser.getJsonInt(categoriaJsonObject, "codIdioma"));
		                	}
		                	if (categoriaJsonObject.has("descripcion")){
		                		dataCategoria.setDescripcion(RedCLSJSONParser.getJsonString(categoriaJsonObject, "descripcion"));
		                	}
		                	if (categoriaJsonObject.has("ivaDef")){
		                		dataCategoria.setIvaDef(RedCLSJSONParser.getJsonInt(categoriaJsonObject, "ivaDef"));
		                	}
		                	if (categoriaJsonObject.has("nombre")){
		                		dataCategoria.setNombre(RedCLSJSONParser.getJsonString(categoriaJsonObject, "nombre"));
		                	}
		                	if (categoriaJsonObject.has("idCategoria")){
		                		dataCategoria.setIdCategoria(RedCLSJSONParser.getJsonInt(categoriaJsonObject, "idCategoria"));
		                	}
		                	this.categorias.add(dataCategoria);
		                }
	            	}

    	        }
			}
			else{
				// Error en RespCode porque no se ha recibido sección categorias
				this.respCode = BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode();
				this.setRespDesc("Error en la respuesta del servidor");
				this.categorias = null;
			}
	    }
		else{
			// NO HAY RESPUESTA DEL SERVIDOR!!
			return new BackupException("Respuesta vacía desde servidor", 1008);
		}
		// Both the success path and the missing-"categorias" branch reach this return, so only
		// respCode tells them apart.
		return null;
    }
}
