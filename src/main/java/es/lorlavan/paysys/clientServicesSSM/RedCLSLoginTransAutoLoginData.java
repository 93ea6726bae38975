package es.lorlavan.paysys.clientServicesSSM;

import android.content.Context;

import com.google.gson.Gson;

import es.lorlavan.paysys.Operative.RedCLSConfigurationLibrary;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.CifradoUtil;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.data.PetitionData;

import java.io.Serializable;

/**
 * Peticion de autologin del login transparente: el usuario y los datos del dispositivo. El servidor
 * crea la solicitud de acceso para un comercio del usuario y devuelve el codigo de activacion
 * cifrado para este dispositivo, que getMSG descifra.
 */
public class RedCLSLoginTransAutoLoginData implements Serializable {

	private static final long serialVersionUID = -6286046128733525917L;
	private String usuario;
	private String idDisp;
	private String so;
	private String bundle;
	private String versionLib;
	private String versionApp;
	private long timestamp;

	public RedCLSLoginTransAutoLoginData(Context context, String usuario) {
		this.usuario = usuario;
		this.idDisp = RedCLSClientServicesSSMUtils.getUniqueDispotiveIdentifier(context);
		this.so = RedCLSClientServicesSSMUtils.getOperativeSystem();
		this.bundle = RedCLSClientServicesSSMUtils.getAppBundle(context);
		this.versionLib = RedCLSConfigurationLibrary.getVerSdk();
		this.versionApp = RedCLSClientServicesSSMUtils.getVerApp(context);
	}

	/**
	 * Sobre de la peticion, firmado como la solicitud de acceso (aun no hay claves del dispositivo).
	 */
	public String getPetition() {
		Gson gson = new Gson();
		this.timestamp = System.currentTimeMillis();
		String data = gson.toJson(this);
		String digest = "";
		try {
			digest = CifradoUtil.sha256(data + RedCLSConfigurationLibrary.getAppLicense() + idDisp + bundle);
		} catch (Exception e) {
			Log.e("RedCLSLoginTransAutoLoginData", "error generando firma");
		}
		PetitionData petitionData = new PetitionData();
		petitionData.setMensaje(data);
		petitionData.setFirma(digest);
		return gson.toJson(petitionData);
	}

	/**
	 * Descifra el codigo de activacion recibido, cifrado con claves derivadas del identificador del
	 * dispositivo. Si no se puede descifrar devuelve "", que la activacion rechaza.
	 */
	public String getMSG(Context context, String codAct) {
		String dispositivo = RedCLSClientServicesSSMUtils.getUniqueDispotiveIdentifier(context);
		String codigo = null;
		try {
			codigo = CifradoUtil.decryptMobileMessage(codAct, CifradoUtil.generaClaveDerivacion(dispositivo), CifradoUtil.sha256(dispositivo));
		} catch (Exception e) {
			Log.e("RedCLSLoginTransAutoLoginData", "error descifrando el codigo de activacion");
		}
		return codigo != null ? codigo : "";
	}
}
