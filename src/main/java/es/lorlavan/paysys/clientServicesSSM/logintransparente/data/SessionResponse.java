package es.lorlavan.paysys.clientServicesSSM.logintransparente.data;

/**
 * Respuesta de inicio de sesion del login transparente: el identificador de sesion y la cabecera
 * Set-Cookie recibida, que se envia despues como jsession.
 */
public class SessionResponse extends ResponseData {

	private static final long serialVersionUID = 5517683104567204331L;
	private String idSesion;
	// Viene de la cabecera HTTP, no del mensaje
	private transient String headerSession;

	public SessionResponse(int code, String idSesion, String headerSession) {
		setCode(code);
		this.idSesion = idSesion;
		this.headerSession = headerSession;
	}

	public String getIdSesion() {
		return idSesion;
	}

	public String getHeaderSession() {
		return headerSession;
	}

	public void setHeaderSession(String headerSession) {
		this.headerSession = headerSession;
	}
}
