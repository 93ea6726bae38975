package es.lorlavan.paysys.Utils;

import es.lorlavan.paysys.Operative.Managers.RedCLSInitPinPadResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.regex.Pattern;

/**
 * Utilidades de la libreria: validacion de patrones, redondeo de importes y reglas de la
 * operativa offline (limites que fija la inicializacion del PinPad).
 */
public class TpvLibUtils {

	private static final String TAG = "TpvLibUtils";

	/** Importe de la operacion por encima del limite por operacion offline. */
	public static final int OFFLINE_LIMITE_IMPORTE = -13;
	/** Fichero offline con el numero maximo de operaciones. */
	public static final int OFFLINE_LIMITE_OPERACIONES = -11;
	/** Operacion con banda sin permiso para operar offline con banda. */
	public static final int OFFLINE_BANDA_NO_PERMITIDA = -12;

	/**
	 * Comprueba que value cumple entero el patron; si es null o no lo cumple lanza
	 * IllegalArgumentException.
	 */
	public static void validate(String value, String regex) {
		if (value == null || !Pattern.compile(regex).matcher(value).matches()) {
			throw new IllegalArgumentException("Valor no valido para el patron " + regex);
		}
	}

	/**
	 * Importe con dos decimales y punto decimal ("12.50").
	 */
	public static String roundDoubleTwoDecimals(double value) {
		return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).toPlainString();
	}

	/**
	 * Numero de lineas (registros) del fichero; 0 si no existe o esta vacio.
	 */
	public static int readFile(File file) {
		int lineas = 0;
		if (file == null || !file.exists()) {
			return 0;
		}
		try (BufferedReader br = new BufferedReader(new FileReader(file))) {
			while (br.readLine() != null) {
				lineas++;
			}
		} catch (IOException e) {
			Log.e(TAG, "Error leyendo el fichero offline: " + e.getMessage());
		}
		return lineas;
	}

	/**
	 * Limites offline: 0 si el importe no supera el limite por operacion y el fichero no ha
	 * alcanzado el limite de operaciones.
	 */
	public static int canAuthorizeOffline(double amount, RedCLSInitPinPadResponse init, File offlineFile) {
		if (amount > init.getLimImpOff()) {
			Log.w(TAG, "Importe " + amount + " por encima del limite offline " + init.getLimImpOff());
			return OFFLINE_LIMITE_IMPORTE;
		}
		if (readFile(offlineFile) >= init.getLimOpOff()) {
			Log.w(TAG, "Alcanzado el limite de operaciones offline " + init.getLimOpOff());
			return OFFLINE_LIMITE_OPERACIONES;
		}
		return 0;
	}

	/**
	 * Autorizacion offline del mensaje del PinPad: 0 si se puede guardar la operacion. Fuera de
	 * limites devuelve el resultado de limites; una operacion con banda (0010) necesita permiso
	 * de banda offline.
	 */
	public static int isOperationAuthorizedOffline(String parsedPupMsg, RedCLSInitPinPadResponse init, int limitResult) {
		if (limitResult != 0) {
			return limitResult;
		}
		String id = RedCLSXmlParser.parserCampoRespuesta(parsedPupMsg, "id");
		if (id != null && id.trim().matches("0*10") && !init.canOperateOfflineWithBand()) {
			Log.w(TAG, "Operacion con banda no permitida offline");
			return OFFLINE_BANDA_NO_PERMITIDA;
		}
		return 0;
	}
}
