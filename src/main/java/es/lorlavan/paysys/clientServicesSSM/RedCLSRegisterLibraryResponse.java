package es.lorlavan.paysys.clientServicesSSM;

import es.lorlavan.paysys.Utils.RedCLSJSONParser;

import org.json.JSONObject;

/**
 * Clase que modela la respuesta del ssm a una peticion de registro inicial de la librería
 *
 */
class RedCLSRegisterLibraryResponse extends RedCLSGenericLibraryResponse {

    // Identificadores
    private static final String TERMINAL_ID_DB = "terminalId";
    // FIN Identificadores

    // Valores necesarios y que se utilizaran en la clase
    private String terminalIdDb = null;

    protected RedCLSRegisterLibraryResponse() {

    }

    protected String getTerminalIdDb() {
        return terminalIdDb;
    }
    protected void setTerminalIdDb(String terminalIdDb) {
        this.terminalIdDb = terminalIdDb;
    }

    /**
     * Only the terminal id is masked with stars. Code, desc and operation are shown as they are.
     */
    protected String inString() {
        StringBuilder sb = new StringBuilder();

        sb
                .append("\nTerminalIdDb:" + hideDataWithStars(getTerminalIdDb()))
                .append("\nCode: " + getCode())
                .append("\nDesc: " + getDesc())
                .append("\nOperation: " + getOperation());

        return sb.toString();
    }


    @Override
    protected void getDataFromJson(JSONObject jsonObject){
        // The base fields are read first, then the "terminalId" key. When that key is absent,
        // terminalIdDb keeps the value RedCLSJSONParser returns for it.
        super.getDataFromJson(jsonObject);

        setTerminalIdDb(RedCLSJSONParser.getJsonString(jsonObject,TERMINAL_ID_DB));
    }
}
