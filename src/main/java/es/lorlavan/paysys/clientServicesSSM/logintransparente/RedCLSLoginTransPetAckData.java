package es.lorlavan.paysys.clientServicesSSM.logintransparente;

import com.google.gson.Gson;

import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.data.PetitionData;

import java.io.Serializable;

/**
 * Confirmacion de las claves recibidas en la activacion: "OK" cifrado con la nueva clave, firmado
 * con HMAC y la clave de firma.
 */
public class RedCLSLoginTransPetAckData implements Serializable {

	private static final long serialVersionUID = -1733370790441474425L;
	private String codCifrado;
	private long idTerm;
	// Sin valor no se envia
	private Long idSolicitud;
	private long timestamp;

	public void setCodCifrado(String codCifrado) {
		this.codCifrado = codCifrado;
	}

	public void setIdTerm(long idTerm) {
		this.idTerm = idTerm;
	}

	public void setIdSolicitud(long idSolicitud) {
		this.idSolicitud = idSolicitud;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public String getPetition(String claveFirma) {
		Gson gson = new Gson();
		String data = gson.toJson(this);
		String digest = "";
		try {
			digest = CifradoUtil.firmaDatosHMAC(data, claveFirma);
		} catch (Exception e) {
			Log.e("RedCLSLoginTransPetAckData", "error generando firma");
		}
		PetitionData petitionData = new PetitionData();
		petitionData.setMensaje(data);
		petitionData.setFirma(digest);
		return gson.toJson(petitionData);
	}
}
