/*
 * Holds the common fields of a server reply read from a JSONObject: a numeric code, a description,
 * an operation name, optionally a signature and a message, and the raw object itself. Subclasses
 * call getDataFromJson or getDataFromGson with the reply and then read the results through the
 * getters. Any field whose key is not checked for and found keeps the null set by the constructor.
 * The static hideDataWithStars masks a string for logging.
 */
package es.lorlavan.paysys.clientServicesSSM;

import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSJSONParser;

import org.json.JSONObject;

public abstract class RedCLSGenericLibraryResponse {

	private final static String TAG = RedCLSGenericLibraryResponse.class.getSimpleName();

	//Constantes
	private static final String ERROR_CODE = "code";
	private static final String ERROR_CODE_NEW = "codeNew";
	private static final String ERROR_DESCRIPTION = "desc";
	private static final String OPERATION = "op";

	//Atributos
	private Integer code;
	private String desc;
	private String op;
	private JSONObject json;
	private String firma;
	private String mensaje;
	
	
	//Constructor
	public RedCLSGenericLibraryResponse() {
		this.code = null;
		this.desc = null;
		this.op = null;
		this.json = null;
		this.firma = null;
		this.mensaje = null;		
	}
	
	//Getters y Setters
	public Integer getCode() {
		return this.code;
	}

	/**
	 * Takes an int that is boxed into the Integer field, so a null code can only mean no code was
	 * read from a reply.
	 */
	protected void setCode(int code) {
		this.code = code;
	}

	public String getDesc() {
		return this.desc;
	}

	protected void setDesc(String desc) {
		this.desc = desc;
	}

	protected String getOperation() {
		return this.op;
	}
	
	protected void setOperation(String op) {
		this.op = op;
	}
	
	protected JSONObject getJson() {
		return this.json;
	}
	
	protected void setJson(JSONObject json) {
		this.json = json;
	}
	
	public String getMensaje() {
		return this.mensaje;
	}
	
	public void setMensaje(String mensaje) {
		this.mensaje = mensaje;
	}
	
	public String getFirma() {
		return this.firma;
	}
	
	public void setFirma(String firma) {
		this.firma = firma;
	}
	
	//Metodos comunes de parseo
	protected void getDataFromJson(JSONObject response) {
		// The raw reply is kept so subclasses can read further keys through getJson.
		this.json = response;
		if (response.has(ERROR_CODE)) {
			this.setCode(RedCLSJSONParser.getJsonInt(response, ERROR_CODE));
		}
		// Read after the code key, so when a reply has both, the codeNew value is the one kept.
		if (response.has(ERROR_CODE_NEW)) {
			this.setCode(RedCLSJSONParser.getJsonInt(response, ERROR_CODE_NEW));
		}
		if (response.has(ERROR_DESCRIPTION)) {
			this.setDesc(RedCLSJSONParser.getJsonString(response, ERROR_DESCRIPTION));
		}
		if (response.has(OPERATION)) {
			this.setOperation(RedCLSJSONParser.getJsonString(response, OPERATION));
		}
	}
	
	protected void getDataFromGson(JSONObject response) {
		this.json = response;
		if (response.has(ERROR_CODE)) {
			this.setCode(RedCLSJSONParser.getJsonInt(response, ERROR_CODE));
		}
		if (response.has(ERROR_CODE_NEW)) {
			this.setCode(RedCLSJSONParser.getJsonInt(response, ERROR_CODE_NEW));
		}

		// Unlike the keys above, signature and message are read with no has() check, so an absent
		// key stores whatever RedCLSJSONParser.getJsonString returns for it.
		this.setFirma(RedCLSJSONParser.getJsonString(response, "firma"));
		this.setMensaje(RedCLSJSONParser.getJsonString(response, "mensaje"));
	}
	
	/**
	 * Funcion que sustituye por * todos los caracteres del dato de entrada
	 * salvo el ultimo
	 *
	 * @param dato a convertir
	 *
	 * @return String con * fijas
	 */
	static String hideDataWithStars(final String dato){

		// A null input gives the text "null", and a "null" string in any letter case comes back
		// unchanged.
		if (dato == null) { //si nos llega nulo
			return "null";
		}else if (dato.equalsIgnoreCase("null")){ //no tiene codigo valido
			return dato;
		}else{ //caso normal

			try {
				// The (?s) flag lets . match line breaks too, so every character but the last
				// becomes a star: "1234" gives "***4". An empty string makes substring(0, -1)
				// throw, and the catch turns that into "*error*".
				return dato.substring(0, (dato.length()-1)).replaceAll("("
						+ "?s)" +".","*") +
						Character.toString(dato.charAt(dato.length()-1));
			} catch (Exception e) {
				Log.e(TAG, "Problema al generar el TermIdDb String");
				return "*error*";
			}

		}
	}			

}
