package es.lorlavan.paysys.Operative.DTO;

import android.content.Context;

/**
 * Datos del cambio de contraseña en el SSM que crea la aplicacion: contexto, usuario, contraseña actual y nueva.
 */
public class RedCLSChangePassData {

	private Context context;
	private String user;
	private String oldPass;
	private String newPass;

	public RedCLSChangePassData(Context context, String user, String oldPass, String newPass) {
		this.context = context;
		this.user = user;
		this.oldPass = oldPass;
		this.newPass = newPass;
	}

	public Context getContext() {
		return context;
	}

	public String getUser() {
		return user;
	}

	public String getOldPass() {
		return oldPass;
	}

	public String getNewPass() {
		return newPass;
	}
}
