package es.lorlavan.paysys.clientServicesSSM.logintransparente.data;

import java.io.Serializable;

/**
 * Sobre JSON de las peticiones y respuestas del login transparente y de terminos y condiciones:
 * {"mensaje":"<JSON interno como texto, o su cifrado en Base64>","firma":"<firma del mensaje>"}.
 */
public class PetitionData implements Serializable {

	private static final long serialVersionUID = 3105296437196871851L;
	private String mensaje;
	private String firma;

	public String getMensaje() {
		return mensaje;
	}

	public void setMensaje(String mensaje) {
		this.mensaje = mensaje;
	}

	public String getFirma() {
		return firma;
	}

	public void setFirma(String firma) {
		this.firma = firma;
	}
}
