/*
 * Builds the signed login request. Gson serializes the three fields to JSON, an HMAC of that exact
 * JSON text is computed with the given signing key, and both go into a mensaje/firma envelope that
 * is serialized again.
 */
package es.lorlavan.paysys.clientServicesSSM.logintransparente;

import com.google.gson.Gson;

import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.data.PetitionData;

import java.io.Serializable;

/**
 * Peticion de login del dispositivo activado en la sesion abierta, firmada con HMAC y la clave de
 * firma.
 */
public class RedCLSLoginTransLoginData implements Serializable {

	private static final long serialVersionUID = 6412309187311406402L;
	private long idTerm;
	private String idSesion;
	private long timestamp;

	public RedCLSLoginTransLoginData(long idTerm, String idSesion, long timestamp) {
		this.idTerm = idTerm;
		this.idSesion = idSesion;
		this.timestamp = timestamp;
	}

	public String getPetition(String claveFirma) {
		Gson gson = new Gson();
		String data = gson.toJson(this);
		// If signing throws, the error is only logged and the envelope is still returned with an
		// empty firma.
		String digest = "";
		try {
			digest = CifradoUtil.firmaDatosHMAC(data, claveFirma);
		} catch (Exception e) {
			Log.e("RedCLSLoginTransLoginData", "error generando firma");
		}
		PetitionData petitionData = new PetitionData();
		petitionData.setMensaje(data);
		petitionData.setFirma(digest);
		return gson.toJson(petitionData);
	}
}
