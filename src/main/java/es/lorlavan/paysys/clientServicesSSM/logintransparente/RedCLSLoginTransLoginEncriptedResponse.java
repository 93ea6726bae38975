package es.lorlavan.paysys.clientServicesSSM.logintransparente;

import es.lorlavan.paysys.clientServicesSSM.logintransparente.data.ResponseData;

/**
 * Respuesta del login transparente tal como llega: el mensaje cifrado y la sesion con la que se
 * descifra.
 */
public class RedCLSLoginTransLoginEncriptedResponse extends ResponseData {

	private static final long serialVersionUID = 1386226094658373163L;
	private String encriptedMessage;
	private String sessionToSign;

	public String getEncriptedMessage() {
		return encriptedMessage;
	}

	public void setEncriptedMessage(String encriptedMessage) {
		this.encriptedMessage = encriptedMessage;
	}

	public String getSessionToSign() {
		return sessionToSign;
	}

	public void setSessionToSign(String sessionToSign) {
		this.sessionToSign = sessionToSign;
	}
}
