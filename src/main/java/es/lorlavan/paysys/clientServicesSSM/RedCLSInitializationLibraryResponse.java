/*
 * Parses the reply to an initialization request: the common code, description and operation come
 * from the parent, then the activation code and three database identifiers are read from the same
 * JSONObject.
 */
package es.lorlavan.paysys.clientServicesSSM;

import es.lorlavan.paysys.Utils.RedCLSJSONParser;

import org.json.JSONObject;

class RedCLSInitializationLibraryResponse extends RedCLSGenericLibraryResponse {

	// Constantes
	private static final String ACTIVATION_CODE = "codAct";	
	private static final String APPLICATION_ID_DB = "aplicacionId";
	private static final String TERMINAL_ID_DB = "terminalId";
	private static final String USER_ID_DB = "usuarioId";

	// Atributos
	private String activationCode;
	/**
	 * The identifier setters are private, so these fields are only filled by getDataFromJson.
	 */
	private String applicationIdDb;
	private String terminalIdDb;
	private String usuarioIdDb;

	// Constructor
	public RedCLSInitializationLibraryResponse() {
		this.activationCode=null;
		this.applicationIdDb=null;
		this.terminalIdDb=null;
		this.usuarioIdDb= null;
	}
	//Geters y Setters
	protected String getActivationCode() {
		return this.activationCode;
	}
	protected void setActivationCode(String activationCode) {
		this.activationCode = activationCode;
	}
	String getApplicationIdDb() {
		return this.applicationIdDb;
	}
	private void setApplicationIdDb(String applicationIdDb) {
		this.applicationIdDb = applicationIdDb;
	}
	String getTerminalIdDb() {
		return this.terminalIdDb;
	}
	private void setTerminalIdDb(String terminalIdDb) {
		this.terminalIdDb = terminalIdDb;
	}
	String getUsuarioIdDb() {
		return this.usuarioIdDb;
	}
	private void setUsuarioIdDb(String usuarioIdDb) {
		this.usuarioIdDb = usuarioIdDb;
	}

	//Funciones Propias
	@Override
	protected void getDataFromJson(JSONObject response) {
		// The parent runs first, so the raw object and the common fields are set before the
		// specific keys are read.
		super.getDataFromJson(response);
		// These four keys are read with no has() check, so an absent key stores whatever
		// RedCLSJSONParser.getJsonString returns for it.
		this.setActivationCode(RedCLSJSONParser.getJsonString(response, ACTIVATION_CODE));		
		this.setApplicationIdDb(RedCLSJSONParser.getJsonString(response, APPLICATION_ID_DB));
		this.setTerminalIdDb(RedCLSJSONParser.getJsonString(response, TERMINAL_ID_DB));
		this.setUsuarioIdDb(RedCLSJSONParser.getJsonString(response, USER_ID_DB));
	}

}
