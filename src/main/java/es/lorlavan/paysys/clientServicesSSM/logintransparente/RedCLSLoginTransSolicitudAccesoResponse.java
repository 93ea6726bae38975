package es.lorlavan.paysys.clientServicesSSM.logintransparente;

import es.lorlavan.paysys.clientServicesSSM.logintransparente.data.ResponseData;

/**
 * Respuesta de la solicitud de acceso: el codigo de la solicitud, que se envia despues en la
 * activacion del dispositivo.
 */
public class RedCLSLoginTransSolicitudAccesoResponse extends ResponseData {

	private static final long serialVersionUID = -7011412585340216694L;
	private String codSolicitud;

	public String getCodSolicitud() {
		return codSolicitud;
	}

	public void setCodSolicitud(String codSolicitud) {
		this.codSolicitud = codSolicitud;
	}
}
