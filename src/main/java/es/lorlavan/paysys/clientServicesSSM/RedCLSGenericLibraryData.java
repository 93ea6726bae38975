package es.lorlavan.paysys.clientServicesSSM;

import android.content.Context;

/**
 * Base de los datos de peticion a la libreria: guarda el contexto y genera el cuerpo que
 * RedCLSMainClientService envia al SSM.
 */
public abstract class RedCLSGenericLibraryData {

	private Context context;

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * @return XML de la peticion, o null si faltan datos
	 */
	public abstract String generateXML();
}
