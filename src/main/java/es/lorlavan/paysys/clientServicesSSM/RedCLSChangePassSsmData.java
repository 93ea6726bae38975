/*
 * Builds the cambiopwd XML request from the user's stored enrolment data. The constructor looks up
 * RedCLSUserInfo, hashes the old and new passwords with the user id and gathers the terminal, app
 * and version fields. generateXML then checks that every field is present, computes the hc
 * signature over those fields plus license, device and bundle data, and assembles the XML. Only
 * the logged copy hides the password hashes.
 */
package es.lorlavan.paysys.clientServicesSSM;

import es.lorlavan.paysys.Exceptions.RedCLSCifradoException;
import es.lorlavan.paysys.Operative.DTO.RedCLSChangePassData;
import es.lorlavan.paysys.Operative.RedCLSConfigurationLibrary;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSCifradoUtil;

/**
 * Datos de la peticion de cambio de contrasena al SSM, con los identificadores guardados en el
 * enrolamiento del usuario.
 */
class RedCLSChangePassSsmData extends RedCLSGenericLibraryData {

	private String TAG = this.getClass().getName();

	//Atributos
	private String userId;
	private String pwd;
	private String newPwd;
	private String terId;
	private String appId;
	private String verSdk;
	private String verApp;
	private String operativeSystem;
	private int controlDigit;
	private String activationCode;

	//Constructor
	public RedCLSChangePassSsmData(RedCLSChangePassData data) {
		// Starting every field at null or -1 means an unknown user leaves the object invalid, so
		// generateXML returns null.
		userId = null;
		pwd = null;
		newPwd = null;
		terId = null;
		appId = null;
		verSdk = null;
		verApp = null;
		operativeSystem = null;
		controlDigit = -1;
		activationCode = null;
		RedCLSUserInfo userInfo = RedCLSUserInfoManager.getInfo(data.getContext(), data.getUser());
		if (userInfo != null) {
			this.setContext(data.getContext());
			this.userId = userInfo.getUserId();
			// Each password hash is SHA(pass + userId); for example, old password "abc" and user
			// "u1" give SHA("abcu1").
			this.pwd = dameSHAPass(data.getOldPass(), userInfo.getUserId());
			this.newPwd = dameSHAPass(data.getNewPass(), userInfo.getUserId());
			this.terId = userInfo.getTerId();
			this.appId = userInfo.getAppId();
			this.verSdk = RedCLSConfigurationLibrary.getVerSdk();
			this.verApp = RedCLSClientServicesSSMUtils.getVerApp(getContext());
			this.operativeSystem = RedCLSClientServicesSSMUtils.getOperativeSystem();
			// The control digit is fixed here at construction; the constructor default of -1 fails
			// the controlDigit >= 0 check.
			this.controlDigit = userInfo.getNextDC(getContext());
			this.activationCode = userInfo.getCodAct();
		}
	}

	//metodos

	@Override
	public String generateXML() {
		// Returns null when the user is not enrolled on this device or a password hash failed.
		if (!this.isParametersValid()) {
			return null;
		}
		// The signature is computed before any XML is built, so a hashing failure yields null
		// rather than a request without hc.
		String hc = this.generateSignature();
		if (hc == null) {
			return null;
		}

		StringBuilder xml = new StringBuilder();
		xml.append("<cambiopwd>");
		xml.append("<userId>").append(userId).append("</userId>");
		xml.append("<pwd>").append(pwd).append("</pwd>");
		xml.append("<newPwd>").append(newPwd).append("</newPwd>");
		xml.append("<terId>").append(terId).append("</terId>");
		xml.append("<appId>").append(appId).append("</appId>");
		xml.append("<verSdk>").append(verSdk).append("</verSdk>");
		xml.append("<verApp>").append(verApp).append("</verApp>");
		xml.append("<so>").append(operativeSystem).append("</so>");
		xml.append("<dc>").append(controlDigit).append("</dc>");
		xml.append("<hc>").append(hc).append("</hc>");
		xml.append("</cambiopwd>");

		// Las contrasenas no se escriben en claro en el log
		Log.d("peticion cambiopwd paysys", xml.toString()
				.replace(pwd, RedCLSGenericLibraryResponse.hideDataWithStars(pwd))
				.replace(newPwd, RedCLSGenericLibraryResponse.hideDataWithStars(newPwd)));
		// The returned XML keeps the password hashes unmasked; only the logged copy hides them.
		return xml.toString();
	}

	/**
	 * Falso si el usuario no esta enrolado en este dispositivo (no hay datos guardados).
	 */
	boolean isParametersValid() {
		return userId != null && pwd != null && newPwd != null && terId != null && appId != null
				&& verSdk != null && verApp != null && operativeSystem != null && controlDigit >= 0
				&& activationCode != null;
	}

	/**
	 * The fields are joined with no separators, so any change of order or value changes the hash.
	 * The control digit enters as decimal text, for example 7 as "7", and pwd appears both first
	 * and last.
	 */
	private String generateSignature() {
		// Campo HC SHA (userId+pwd+newPwd+terId+appId+verSdk+verApp+os+dc+licencia+identificador del dispositivo+bundle+codigo de activacion+pwd)
		String toSign = userId + pwd + newPwd + terId + appId + verSdk + verApp + operativeSystem + controlDigit
				+ RedCLSConfigurationLibrary.getAppLicense()
				+ RedCLSClientServicesSSMUtils.getUniqueDispotiveIdentifier(getContext())
				+ RedCLSClientServicesSSMUtils.getAppBundle(getContext())
				+ activationCode + pwd;
		try {
			return RedCLSCifradoUtil.SHA(toSign);
		} catch (RedCLSCifradoException e) {
			// A hashing failure returns null, which makes generateXML return null.
			return null;
		}
	}

	/**
	 * Uses its userId parameter, not the field of the same name.
	 */
	private String dameSHAPass(String pass, String userId) {
		try {
			return RedCLSCifradoUtil.SHA(pass + userId);
		} catch (RedCLSCifradoException e) {
			Log.e(TAG, "Exception: Imposible setPwd");
			return null;
		}
	}
}
