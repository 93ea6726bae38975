package es.lorlavan.paysys.Operative.Managers;

/**
 * Datos de la petición de Consulta de Boletas en la nube para el TPV-PC.
 */


public class RedCLSQueryTicketCloudData {

    private String idRts;
    private RedCLSTerminalData terminalData;


    /**
     * Both values are stored as given, with no checks. queryTicket reads terminalData's key fields
     * directly, so it must not be null when queried.
     */
    public RedCLSQueryTicketCloudData(RedCLSTerminalData terminalData, String idRts) {
        this.terminalData = terminalData;
        this.idRts = idRts;
    }

    /**
     * Id RTS es el registro de la operacion
     * @return identificador RTS
     */
    public String getIdRts() {
        return idRts;
    }

    public void setIdRts(String idRts) {
        this.idRts = idRts;
    }

    public RedCLSTerminalData getTerminalData() {
        return terminalData;
    }

    public void setTerminalData(RedCLSTerminalData terminalData) {
        this.terminalData = terminalData;
    }
}
