/*
 * Builds the XML body of an initialization request. The constructor fills the device identifier,
 * app bundle, SDK version, app version and operating system from the Context and configuration,
 * sets the control digit to 0, and then stores the user only in TDES-encrypted form. generateXML
 * checks that every field is set, computes a SHA signature over a fixed concatenation of the
 * fields and the app license, and wraps all values plus that signature in an init element. It
 * returns null when the check or the signature fails.
 */
package es.lorlavan.paysys.clientServicesSSM;

import android.content.Context;

import es.lorlavan.paysys.Exceptions.RedCLSCifradoException;
import es.lorlavan.paysys.Operative.RedCLSConfigurationLibrary;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSCifradoUtil;

class RedCLSInitializationLibraryData extends RedCLSGenericLibraryData {

	// Atributos
	private String user;
	private String idDisp;
	private String bundle;
	private String verSDK;
	private String verApp;
	private String operativeSystem;
	/**
	 * -1 marks an unset value, which isParametersValid rejects; the constructor replaces it with
	 * 0.
	 */
	private int controlDigit;


	// Constructor
	public RedCLSInitializationLibraryData(Context context,
			String user) {
		this.user = null;
		this.idDisp = null;
		this.bundle = null;
		this.verSDK = null;
		this.verApp = null;
		this.operativeSystem = null;
		this.controlDigit = -1;
		this.setContext(context);
		this.setIdDisp(RedCLSClientServicesSSMUtils
				.getUniqueDispotiveIdentifier(context));
		this.setBundle(RedCLSClientServicesSSMUtils.getAppBundle(context));
		this.setVerSDK(RedCLSConfigurationLibrary.getVerSdk());
		this.setVerApp(RedCLSClientServicesSSMUtils.getVerApp(context));
		this.setOperativeSystem(RedCLSClientServicesSSMUtils
				.getOperativeSystem());
		// setIdDisp and setControlDigit must run before setUser, because the encryption key is
		// built from idDisp and the control digit. If setUser ran first, the key would hold "null"
		// and "-1" instead.
		this.setControlDigit(0);
		this.setUser(user);
	}

	// Metodos

	@Override
	public String generateXML() {
		StringBuffer xml;
		String hc;

		if (this.isParametersValid() == false) {
			return null;
		}
		// A null signature means the SHA step threw, and then no XML is produced.
		hc = this.generateSignature();

		xml = new StringBuffer();

		if (hc != null) {
			xml.append("<init>");
			xml.append("<user>");
			xml.append(this.getUser());
			xml.append("</user>");
			xml.append("<idDisp>");
			xml.append(this.getIdDisp());
			xml.append("</idDisp>");
			xml.append("<bundle>");
			xml.append(this.getBundle());
			xml.append("</bundle>");
			xml.append("<verSdk>");
			xml.append(this.getVerSDK());
			xml.append("</verSdk>");
			xml.append("<verApp>");
			xml.append(this.getVerApp());
			xml.append("</verApp>");
			xml.append("<so>");
			xml.append(this.getOperativeSystem());
			xml.append("</so>");
			xml.append("<dc>");
			xml.append(this.getControlDigit());
			xml.append("</dc>");
			xml.append("<hc>");
			xml.append(hc);
			xml.append("</hc>");
			xml.append("</init>");

			// The logged text holds the user only in encrypted form, as stored by setUser.
			Log.d("peticion init paysys", xml.toString());
			return xml.toString();
		} else {
			return null;
		}
	}
	protected boolean isParametersValid() {

		if (this.getUser() == null || this.getIdDisp() == null
				|| this.getBundle() == null || this.getVerSDK() == null
				|| this.getVerApp() == null || this.getOperativeSystem() == null
				|| this.getControlDigit() < 0) {

			return false;
		} else {
			return true;
		}
	}

	/**
	 * The hashed string is user, idDisp, bundle, SDK version, app version, OS and control digit,
	 * then the license, then idDisp and bundle a second time; changing this order or content
	 * changes the result. A hashing exception leaves the result null.
	 */
	private String generateSignature() {
		StringBuilder sb = new StringBuilder();
		sb.append(this.getUser());
		sb.append(this.getIdDisp());
		sb.append(this.getBundle());
		sb.append(this.getVerSDK());
		sb.append(this.getVerApp());
		sb.append(this.getOperativeSystem());
		sb.append(this.getControlDigit());
		sb.append(RedCLSConfigurationLibrary.getAppLicense());
		sb.append(this.getIdDisp());
		sb.append(this.getBundle());

		String firma = null;
		try {
			firma = RedCLSCifradoUtil.SHA(sb.toString());
		} catch (RedCLSCifradoException e) {

		}
		return firma;
	}
	// Getters y Setters
	protected String getUser() {
		return this.user;
	}

	/**
	 * The key is the three values joined as text: idDisp, then the license, then "0" for the digit
	 * set in the constructor. The field keeps only the encrypted result, so getUser, the
	 * signature, the XML and toString all see ciphertext.
	 */
	protected void setUser(String user) {
		// El usuario se cifra con TDES usando como clave idDisp + licencia + digito de control
		StringBuilder keyTDES = new StringBuilder();
		keyTDES.append(this.getIdDisp());
		keyTDES.append(RedCLSConfigurationLibrary.getAppLicense());
		keyTDES.append(this.getControlDigit());
		this.user = RedCLSCifradoUtil.encryptTdes(user, keyTDES.toString());
	}

	protected String getIdDisp() {
		return this.idDisp;
	}

	protected void setIdDisp(String idDisp) {
		this.idDisp = idDisp;
	}

	protected String getBundle() {
		return this.bundle;
	}

	protected void setBundle(String bundle) {
		this.bundle = bundle;
	}

	protected String getVerSDK() {
		return this.verSDK;
	}

	protected void setVerSDK(String verSDK) {
		this.verSDK = verSDK;
	}

	protected String getVerApp() {
		return this.verApp;
	}

	protected void setVerApp(String verApp) {
		this.verApp = verApp;
	}

	protected String getOperativeSystem() {
		return this.operativeSystem;
	}

	protected void setOperativeSystem(String operativeSystem) {
		this.operativeSystem = operativeSystem;
	}

	protected int getControlDigit() {
		return this.controlDigit;
	}

	protected void setControlDigit(int controlDigit) {
		this.controlDigit = controlDigit;
	}

	@Override
	public String toString() {
		return "RedCLSInitializationLibraryData [user=" + user + ", idDisp="
				+ idDisp + ", bundle=" + bundle + ", verSDK=" + verSDK
				+ ", verApp=" + verApp + ", operativeSystem=" + operativeSystem
				+ ", controlDigit=" + controlDigit + "]";
	}
}
