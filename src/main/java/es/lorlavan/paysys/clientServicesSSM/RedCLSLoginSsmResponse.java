package es.lorlavan.paysys.clientServicesSSM;

import android.content.Context;

import es.lorlavan.paysys.Operative.RedCLSConfigurationLibrary;

/**
 * Respuesta del login en el SSM. Guarda el contexto, el usuario y el SHA de su contrasena para
 * crear los terminales recibidos y firmar las peticiones que se hagan con ellos.
 */
public class RedCLSLoginSsmResponse extends RedCLSLoginDataResponse {

	/**
	 * @param pwdSha SHA(contrasena + id de usuario), o null
	 * @param ctx    contexto de la aplicacion, o null
	 * @param user   nombre de usuario, o null
	 */
	public RedCLSLoginSsmResponse(String pwdSha, Context ctx, String user) {
		this.userSignature = pwdSha;
		this.context = ctx;
		this.userName = user;
	}

	@Override
	public String getSignatureExtraParams() {
		RedCLSUserInfo info = RedCLSUserInfoManager.getInfo(context, userName);
		return RedCLSConfigurationLibrary.getAppLicense()
				+ RedCLSClientServicesSSMUtils.getUniqueDispotiveIdentifier(context)
				+ RedCLSClientServicesSSMUtils.getAppBundle(context)
				+ (info != null ? info.getCodAct() : "")
				+ userSignature;
	}

	/**
	 * Texto para el log, sin claves ni sesion en claro.
	 */
	String getStringRepresentation() {
		StringBuilder sb = new StringBuilder();
		sb.append("\nCode: ").append(getCode())
				.append("\nDesc: ").append(getDesc())
				.append("\nOperation: ").append(getOperation())
				.append("\nDaysExpire: ").append(getDaysExpire())
				.append("\nUserType: ").append(getUserType())
				.append("\nJsession: ").append(hideDataWithStars(getJsession()));
		if (getMerchantList() != null) {
			for (RedCLSMerchantData merchant : getMerchantList()) {
				sb.append("\nMerchant: ").append(merchant.getFuc())
						.append(" terminals: ").append(merchant.getTerminalList() != null ? merchant.getTerminalList().size() : 0);
			}
		}
		return sb.toString();
	}
}
