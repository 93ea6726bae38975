package es.lorlavan.paysys.Operative.DTO;

import android.content.Context;

/**
 * Datos de login en el SSM que crea la aplicacion: contexto, usuario y contraseña.
 */
public class RedCLSLoginData {

	private Context context;
	private String user;
	private String pass;

	public RedCLSLoginData(Context context, String user, String pass) {
		this.context = context;
		this.user = user;
		this.pass = pass;
	}

	public Context getContext() {
		return context;
	}

	public String getUser() {
		return user;
	}

	public String getPass() {
		return pass;
	}
}
