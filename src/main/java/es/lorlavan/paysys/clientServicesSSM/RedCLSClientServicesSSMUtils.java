package es.lorlavan.paysys.clientServicesSSM;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;

import es.lorlavan.paysys.Operative.RedCLSConfigurationLibrary;
import es.lorlavan.paysys.Utils.Log;

import java.util.UUID;

/**
 * Direcciones de los servicios del SSM, login transparente y copia de productos segun el entorno
 * (RedCLSConfigurationLibrary.getiEntorno(), leido en cada llamada), y datos del dispositivo y de
 * la aplicacion que se firman en las peticiones.
 */
public final class RedCLSClientServicesSSMUtils {

	private static final String TAG = "RedCLSClientServicesSSMUtils";

	private static final String SSM = "/PaysysWebService/SSMController";
	private static final String LOGIN_TRANS = "/PaysysWebService/LoginTransController";
	private static final String BACKUP = "/PaysysWebService/BackupController/";

	// Preferencias donde se guarda el identificador generado cuando el sistema no da ninguno
	private static final String PREFS_DISPOSITIVO = "paysysdisp";
	private static final String ID_DISPOSITIVO = "idd";

	private RedCLSClientServicesSSMUtils() {
	}

	/*
	 * Devuelve el servidor (esquema, host y puerto) del entorno configurado
	 */
	private static String dameServidor() {
		String servidor;
		if (RedCLSConfigurationLibrary.getiEntorno() == 0) {
			servidor = "https://dev.payments.example:27443";
		} else if (RedCLSConfigurationLibrary.getiEntorno() == 1) {
			servidor = "https://int.payments.example:27443";
		} else if (RedCLSConfigurationLibrary.getiEntorno() == 3) {
			servidor = "https://cert.payments.example:29443";
		} else if (RedCLSConfigurationLibrary.getiEntorno() == 4) {
			servidor = "https://client-a.payments.example";
		} else if (RedCLSConfigurationLibrary.getiEntorno() == 8) {
			servidor = "https://client-a.int.payments.example:443";
		} else if (RedCLSConfigurationLibrary.getiEntorno() == 5) {
			servidor = "https://client-b-int.payments.example:27443";
		} else if (RedCLSConfigurationLibrary.getiEntorno() == 6) {
			servidor = "https://client-b-cert.payments.example:29443";
		} else if (RedCLSConfigurationLibrary.getiEntorno() == 7) {
			servidor = "https://client-b.payments.example";
		} else {
			servidor = "https://payments.example";
		}
		return servidor;
	}

	/**
	 * URL base del SSM, sin "/" final: los llamantes anaden "/init", "/login"...
	 */
	public static String dameURLSSM() {
		return dameServidor() + SSM;
	}

	/**
	 * URL base del login transparente, sin "/" final: los llamantes anaden "/solicitudLogin"...
	 */
	public static String dameURLSSMLoginTrans() {
		return dameServidor() + LOGIN_TRANS;
	}

	// URLs completas del servicio de copia de productos (los llamantes no anaden ruta)

	public static String dameURLConsultaProductos() {
		return dameServidor() + BACKUP + "consultaProducto";
	}

	public static String dameURLGestionProductos() {
		return dameServidor() + BACKUP + "gestionProducto";
	}

	public static String dameURLConsultaCategorias() {
		return dameServidor() + BACKUP + "consultaCategoria";
	}

	public static String dameURLGestionCategorias() {
		return dameServidor() + BACKUP + "gestionCategoria";
	}

	public static String dameURLAltaVenta() {
		return dameServidor() + BACKUP + "altaVenta";
	}

	public static String dameURLConsultaVenta() {
		return dameServidor() + BACKUP + "consultaVenta";
	}

	public static String dameURLConsultaIva() {
		return dameServidor() + BACKUP + "consultaIva";
	}

	public static String dameURLConsultaUdsMedida() {
		return dameServidor() + BACKUP + "consultaUdsMedida";
	}

	/**
	 * Identificador del dispositivo, estable para la instalacion: el ANDROID_ID del sistema o, si no
	 * lo hay, un UUID generado la primera vez y guardado en preferencias.
	 */
	public static String getUniqueDispotiveIdentifier(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (id == null || id.isEmpty()) {
			SharedPreferences prefs = context.getSharedPreferences(PREFS_DISPOSITIVO, Context.MODE_PRIVATE);
			id = prefs.getString(ID_DISPOSITIVO, null);
			if (id == null) {
				id = UUID.randomUUID().toString();
				prefs.edit().putString(ID_DISPOSITIVO, id).commit();
			}
		}
		return id;
	}

	public static String getAppBundle(Context context) {
		return context.getPackageName();
	}

	/**
	 * Version de la aplicacion (versionName); "" si no se puede obtener.
	 */
	public static String getVerApp(Context context) {
		try {
			String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			return version != null ? version : "";
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "No se encuentra la version de la aplicacion");
			return "";
		}
	}

	public static String getOperativeSystem() {
		return "Android";
	}
}
