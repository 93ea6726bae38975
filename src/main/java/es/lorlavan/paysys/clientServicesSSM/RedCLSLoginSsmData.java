/*
 * Builds the XML body of a login request from the user data stored on the device. The constructor
 * looks that data up by user name. When it is found, the constructor copies the stored user,
 * terminal and application identifiers and the activation code, hashes the password together with
 * the user id, and takes the next control digit from the stored info. generateXML checks that
 * every field is set, signs them with SHA together with the license, device identifier and bundle,
 * and emits a login element. It returns null when the check or the signature fails.
 */
package es.lorlavan.paysys.clientServicesSSM;

import es.lorlavan.paysys.Exceptions.RedCLSCifradoException;
import es.lorlavan.paysys.Operative.DTO.RedCLSLoginData;
import es.lorlavan.paysys.Operative.RedCLSConfigurationLibrary;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSCifradoUtil;

class RedCLSLoginSsmData extends RedCLSGenericLibraryData {

	/**
	 * getClass().getName() gives the full name of the runtime class, not the simple name.
	 */
	private String TAG=this.getClass().getName();

	//Atributos
	private String userId;
	private String pwd;
	private String terId;
	private String appId;
	private String verSdk;
	private String verApp;
	private String operativeSystem;
	/**
	 * -1 marks an unset value, which isParametersValid rejects.
	 */
	private int controlDigit;
	private String activationCode;
    
	//Constructor
	public RedCLSLoginSsmData(RedCLSLoginData data) {
		userId=null;
		pwd=null;
		terId=null;
		appId=null;
		verSdk=null;
		verApp=null;
		operativeSystem=null;
		controlDigit=-1;
		activationCode = null;		
		// When no stored info exists nothing is set, not even the context, so every field keeps
		// its null or -1 and generateXML returns null.
		RedCLSUserInfo userInfo = RedCLSUserInfoManager.getInfo(data.getContext(),data.getUser());
		if(userInfo!=null){
			this.setContext(data.getContext());
			this.setUserId(userInfo.getUserId());
			// The stored user id, not the name passed in, is mixed into the password hash.
			this.setPwd(data.getPass(),userInfo.getUserId());
			this.setTerId(userInfo.getTerId());
			this.setAppId(userInfo.getAppId());
			this.setVerSdk(RedCLSConfigurationLibrary.getVerSdk());
			this.setVerApp(RedCLSClientServicesSSMUtils.getVerApp(getContext()));
			this.setOperativeSystem(RedCLSClientServicesSSMUtils.getOperativeSystem());
			this.setControlDigit(userInfo.getNextDC(getContext()));
			this.setActivationCode(userInfo.getCodAct());	
		}
	}
	
	//metodos

	@Override
	public String generateXML() {
		StringBuilder xml;
		String hc;

		if (this.isParametersValid()==false){
			return null;
		}
		hc=this.generateSignature();

		xml= new StringBuilder();

		if(hc!=null){
			xml.append("<login>");

			xml.append("<userId>");
			xml.append(this.getUserId());
			xml.append("</userId>");

			xml.append("<pwd>");
			xml.append(this.getPwd());
			xml.append("</pwd>");

			xml.append("<terId>");
			xml.append(this.getTerId());
			xml.append("</terId>");				

			xml.append("<appId>");
			xml.append(this.getAppId());
			xml.append("</appId>");	

			xml.append("<verSdk>");
			xml.append(this.getVerSdk());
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

			xml.append("</login>");


			// La contrasena no se escribe en claro en el log
			Log.d("peticion login paysys", xml.toString().replace(this.getPwd(),
					RedCLSGenericLibraryResponse.hideDataWithStars(this.getPwd())));
			// Only the log line is masked; the returned XML carries the full hashed password.
			return xml.toString();
		}else{
			return null;
		}
	}

	/**
	 * Unlike the initialization check, this one also requires the activation code.
	 */
	boolean isParametersValid() {
		boolean respuesta=false;
		if ((this.getUserId()==null)||
				(this.getPwd()==null)||
				(this.getTerId()==null)||
				(this.getAppId()==null)||
				(this.getVerSdk()==null)||
				(this.getVerApp()==null)||
				(this.getOperativeSystem()==null)||
				(this.getControlDigit()<0)||
				(this.getActivationCode()==null)){
			respuesta=false;
		}else{
			respuesta=true;
		}
		return respuesta;
	}
	/**
	 * The hashed string lists the XML fields in order, then the license, device identifier,
	 * bundle, activation code and the password hash a second time. The device identifier and
	 * bundle are read fresh from the context, since this class has no fields for them. Changing
	 * the order or content changes the result, and a hashing exception leaves it null.
	 */
	private String generateSignature() {
		StringBuilder sb = new StringBuilder();
		sb.append(this.getUserId());
		sb.append(this.getPwd());
		sb.append(this.getTerId());
		sb.append(this.getAppId());
		sb.append(this.getVerSdk());
		sb.append(this.getVerApp());
		sb.append(this.getOperativeSystem());
		sb.append(this.getControlDigit());
		sb.append(RedCLSConfigurationLibrary.getAppLicense());
		sb.append(RedCLSClientServicesSSMUtils.getUniqueDispotiveIdentifier(getContext()));
		sb.append(RedCLSClientServicesSSMUtils.getAppBundle(getContext()));
		sb.append(this.getActivationCode());
		sb.append(this.getPwd());

		String firma =null;
		try {
			firma = RedCLSCifradoUtil.SHA(sb.toString());
		} catch (RedCLSCifradoException e) {

		}
		return firma;
	}

	//getter y setters
	private void setPwd(String pass, String userId) {
		// The stored password is the SHA of the plain password followed by the user id. If hashing
		// throws, pwd is set to null and isParametersValid then fails.
		StringBuilder sb = new StringBuilder();
		sb.append(pass);
		sb.append(userId);
		String shaPass = null;
		try {
			shaPass = RedCLSCifradoUtil.SHA(sb.toString());
		} catch (RedCLSCifradoException e) {
			Log.e(TAG, "Exception: Imposible setPwd");
		}
		this.pwd=shaPass;
	}
	String getUserId() {
		return this.userId;
	}
	void setUserId(String userId) {
		this.userId = userId;
	}
	String getTerId() {
		return this.terId;
	}
	void setTerId(String terId) {
		this.terId = terId;
	}
	String getAppId() {
		return this.appId;
	}
	void setAppId(String appId) {
		this.appId = appId;
	}
	String getVerSdk() {
		return this.verSdk;
	}
	void setVerSdk(String verSdk) {
		this.verSdk = verSdk;
	}
	String getVerApp() {
		return this.verApp;
	}
	void setVerApp(String verApp) {
		this.verApp = verApp;
	}
	int getControlDigit() {
		return this.controlDigit;
	}
	void setControlDigit(int controlDigit) {
		this.controlDigit = controlDigit;
	}
	String getPwd() {
		return this.pwd;
	}
	String getOperativeSystem() {
		return this.operativeSystem;
	}
	void setOperativeSystem(String operativeSystem) {
		this.operativeSystem = operativeSystem;
	}
	protected String getActivationCode() {
		return this.activationCode;
	}
	protected void setActivationCode(String activationCode) {
		this.activationCode = activationCode;
	}
	@Override
	public String toString() {
		return "RedCLSLoginSsmData [TAG=" + TAG + ", userId=" + userId
				+ ", pwd=" + pwd + ", terId=" + terId + ", appId=" + appId
				+ ", verSdk=" + verSdk + ", verApp=" + verApp
				+ ", operativeSystem=" + operativeSystem + ", controlDigit="
				+ controlDigit + ", activationCode=" + activationCode + "]";
	}

}
