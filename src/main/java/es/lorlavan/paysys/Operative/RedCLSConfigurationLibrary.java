package es.lorlavan.paysys.Operative;

import es.lorlavan.paysys.Utils.RedCLSConstantes;

/**
 * Configuracion de la libreria que fija la aplicacion antes de operar: el entorno
 * (RedCLSConstantes.ENTORNO_*) y la licencia de la aplicacion con la que se firman las peticiones.
 */
public class RedCLSConfigurationLibrary {

	private static final String VER_SDK = "1.0.0";

	private static int iEntorno = RedCLSConstantes.ENTORNO_REAL;
	private static String appLicense;

	public static void setiEntorno(int entorno) {
		iEntorno = entorno;
	}

	public static int getiEntorno() {
		return iEntorno;
	}

	public static void setAppLicense(String license) {
		appLicense = license;
	}

	public static String getAppLicense() {
		return appLicense;
	}

	public static String getVerSdk() {
		return VER_SDK;
	}
}
