package es.lorlavan.paysys.clientServicesSSM.logintransparente;

import es.lorlavan.paysys.clientServicesSSM.logintransparente.data.ResponseData;

/**
 * Mensaje descifrado de la activacion del dispositivo: la clave de cifrado (AES, hexadecimal), la
 * clave de firma (HMAC) y el identificador del terminal del dispositivo.
 */
public class RedCLSLoginTransDeviceActivationResponse extends ResponseData {

	private static final long serialVersionUID = 4150870213620794405L;
	private String claveCifra;
	private String claveFirma;
	private long idTerm;

	public String getClaveCifra() {
		return claveCifra;
	}

	public String getClaveFirma() {
		return claveFirma;
	}

	public long getIdTerm() {
		return idTerm;
	}

	// Las claves no se muestran
	@Override
	public String toString() {
		return "RedCLSLoginTransDeviceActivationResponse{code=" + getCode() + ", desc='" + getDesc() + "', idTerm=" + idTerm + "}";
	}
}
