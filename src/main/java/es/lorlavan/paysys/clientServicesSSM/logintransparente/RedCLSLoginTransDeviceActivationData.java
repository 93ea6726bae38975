/*
 * Holds the device and merchant data of an activation request and turns it into a signed petition.
 * getPetition serialises the instance to JSON with Gson and signs that exact text with
 * HMAC-SHA256, keyed by the hex SHA-256 of the merchant activation code. It then wraps the text
 * and the signature in a PetitionData, which is serialised the same way.
 */
package es.lorlavan.paysys.clientServicesSSM.logintransparente;

import android.support.annotation.NonNull;

import com.google.gson.Gson;

import es.lorlavan.paysys.Operative.Managers.RedCLSMerchantConfigurationManager;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.data.PetitionData;

import java.io.Serializable;

public class RedCLSLoginTransDeviceActivationData implements Serializable {

	private static final long serialVersionUID = -5372127782678748747L;
	private String fuc;
	private int terminal;
	private int tipo;
	private String idDisp;
	private String so;
	private String bundle;
	private String versionLib;
	private String versionApp;
	private long idSolicitud;
	private long timestamp;


	public String getBundle() {
		return bundle;
	}

	public void setBundle(String bundle) {
		this.bundle = bundle;
	}

	public String getFuc(){
		return fuc;
	}

	public void setFuc(String fuc) {
		this. fuc = fuc;
	}

	public void setSo(String so){
		this.so = so;
	}

	public int getTerminal() {
		return terminal;
	}

	public void setTerminal(int terminal) {
		this.terminal = terminal;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public int getTipo() {
		return tipo;
	}

	public void setTipo(int tipo) {
		this.tipo = tipo;
	}

	public void setIdDisp(String idDisp) {
		this.idDisp = idDisp;
	}

	public void setVersionLib(String versionLib) {
		this.versionLib = versionLib;
	}

	public void setVersionApp(String versionApp) {
		this.versionApp = versionApp;
	}

	public void setIdSolicitud(long idSolicitud) {
		this.idSolicitud = idSolicitud;
	}

	public String getPetition() {
		Gson gson = new Gson();
		// Gson skips static fields, so serialVersionUID is left out, and by default it omits null
		// fields, so unset strings do not appear. The receiver must check the signature over
		// exactly this text, as sent in mensaje.
		String data = gson.toJson(this);
		String digest = "";
		// Any failure here is only logged. The petition is still built, and its firma keeps the
		// initial value of digest.
		try {
			String activationCode = RedCLSMerchantConfigurationManager.getActivationCode();
			String activationCodeSha256 = CifradoUtil.sha256(activationCode);
			digest = CifradoUtil.firmaDatosHMAC(data, activationCodeSha256);
		} catch (Exception e) {
			Log.e("RedCLSLoginTransDeviceActivationData", "error generando firma");
		}
		PetitionData petitionData = new PetitionData();
		petitionData.setMensaje(data);
		petitionData.setFirma(digest);
		return gson.toJson(petitionData);
	}

	@NonNull
	@Override
	public String toString() {
		// Lists every instance field, including those with no getter.
		return "RedCLSLoginTransDeviceActivationData{" +
				"fuc='" + fuc + '\'' +
				", terminal=" + terminal +
				", tipo=" + tipo +
				", idDisp='" + idDisp + '\'' +
				", so='" + so + '\'' +
				", bundle='" + bundle + '\'' +
				", versionLib='" + versionLib + '\'' +
				", versionApp='" + versionApp + '\'' +
				", idSolicitud=" + idSolicitud +
				", timestamp=" + timestamp +
				'}';
	}
}
