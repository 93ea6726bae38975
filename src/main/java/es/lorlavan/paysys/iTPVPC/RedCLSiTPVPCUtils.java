package es.lorlavan.paysys.iTPVPC;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import es.lorlavan.paysys.Exceptions.RedCLSCifradoException;
import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSCifradoUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Utilidades comunes de los mensajes con el servidor iTPVPC y el PinPad: firma, fecha,
 * conversiones hexadecimales, etiquetas EMV, conectividad, permisos y ficheros.
 */
public class RedCLSiTPVPCUtils {

	private static final String TAG = "RedCLSiTPVPCUtils";
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * Firma SHA en hexadecimal de los campos concatenados en orden (la clave va la ultima).
	 */
	public static String generacionFirmaHexSHA(String[] campos) {
		StringBuilder cadena = new StringBuilder();
		for (String campo : campos) {
			cadena.append(campo);
		}
		try {
			return RedCLSCifradoUtil.SHA(cadena.toString());
		} catch (RedCLSCifradoException e) {
			Log.e(TAG, "Error generando la firma: " + e.getMessage());
			return "";
		}
	}

	/**
	 * Fecha y hora de la peticion (TimeStamp), formato yyyyMMdd HHmmss.
	 */
	public static String generacionFecha() {
		return new SimpleDateFormat("yyyyMMdd HHmmss", Locale.US).format(new Date());
	}

	public static String bytetoHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(HEX[(b >> 4) & 0xF]).append(HEX[b & 0xF]);
		}
		return sb.toString();
	}

	/**
	 * Texto hexadecimal a caracteres ISO-8859-1 (un caracter por byte).
	 */
	public static String hexToString(String hex) {
		StringBuilder sb = new StringBuilder(hex.length() / 2);
		for (int i = 0; i + 1 < hex.length(); i += 2) {
			sb.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
		}
		return sb.toString();
	}

	public static String asciiToHex(String ascii) {
		return bytetoHex(ascii.getBytes(StandardCharsets.ISO_8859_1));
	}

	/**
	 * Duplica cada byte DLE ("10") del texto hexadecimal para que los datos no se confundan con
	 * las marcas de trama.
	 */
	public static String duplicateDLEChar(String hex) {
		StringBuilder sb = new StringBuilder(hex.length());
		for (int i = 0; i + 1 < hex.length(); i += 2) {
			String octeto = hex.substring(i, i + 2);
			sb.append(octeto);
			if (octeto.equals("10")) {
				sb.append(octeto);
			}
		}
		return sb.toString();
	}

	/**
	 * Etiqueta EMV 9F27 (CID) del mensaje 0101/0102: null si no viene, TRUE si es criptograma TC
	 * ("4"), FALSE en otro caso.
	 */
	public static Boolean analizarTagEmv9F27(byte[] pupMsg) {
		if (pupMsg == null) {
			return null;
		}
		String msg = new String(pupMsg, StandardCharsets.ISO_8859_1).toUpperCase(Locale.US);
		int pos = msg.indexOf("9F2701");
		if (pos < 0 || pos + 8 > msg.length()) {
			return null;
		}
		return msg.charAt(pos + 6) == '4';
	}

	/**
	 * Valor de la etiqueta EMV 8A (ARC) del mensaje del PinPad que envia el servidor en hexadecimal;
	 * null si no viene.
	 */
	public static String analizarTagEmv8AARC(String msgPinPadHex) {
		if (msgPinPadHex == null || msgPinPadHex.length() < 24) {
			return null;
		}
		// id(4) longitud(4) longitud TLV(4) y a continuacion las etiquetas
		String msg = hexToString(msgPinPadHex).toUpperCase(Locale.US);
		int pos = msg.indexOf("8A02", 12);
		if (pos < 0 || pos + 8 > msg.length()) {
			return null;
		}
		return hexToString(msg.substring(pos + 4, pos + 8));
	}

	/**
	 * Anade &lt;tag&gt;value&lt;/tag&gt; al final del elemento raiz de la respuesta iTPVPC; una
	 * respuesta vacia (operacion interrumpida) se devuelve vacia.
	 */
	public static String addValueToXMLiTPVPCResponse(String xml, String tag, String value) throws RedCLSProcesoErroneoException {
		if (xml == null || tag == null) {
			throw new RedCLSProcesoErroneoException("No se puede a\u00f1adir " + tag + " a la respuesta", 1008);
		}
		if (xml.isEmpty()) {
			return xml;
		}
		int cierre = xml.lastIndexOf("</");
		if (cierre < 0) {
			throw new RedCLSProcesoErroneoException("Respuesta sin elemento raiz: no se puede a\u00f1adir " + tag, 1008);
		}
		return xml.substring(0, cierre) + "<" + tag + ">" + (value == null ? "" : value) + "</" + tag + ">" + xml.substring(cierre);
	}

	/**
	 * Codigo de autorizacion offline (6 digitos, en hexadecimal ASCII para el TLV 89) obtenido del
	 * mensaje 0100.
	 */
	public static String generateCodAut(String pupBody) {
		int suma = 0;
		for (int i = 0; i < pupBody.length(); i++) {
			suma = (suma * 31 + pupBody.charAt(i)) % 1000000;
		}
		return asciiToHex(String.format(Locale.US, "%06d", suma));
	}

	public static boolean isNumeric(String texto) {
		if (texto == null || texto.isEmpty()) {
			return false;
		}
		for (int i = 0; i < texto.length(); i++) {
			if (texto.charAt(i) < '0' || texto.charAt(i) > '9') {
				return false;
			}
		}
		return true;
	}

	/** The request text for a log: the card number and expiry are left empty. */
	public static String ocultaDatosTarjeta(String peticion) {
		return peticion.replaceAll("<tarjeta>[^<]*</tarjeta>", "<tarjeta></tarjeta>")
				.replaceAll("<caducidad>[^<]*</caducidad>", "<caducidad></caducidad>");
	}

	@SuppressWarnings("deprecation")
	public static boolean isConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean hasConnection(Context context) {
		return isConnected(context);
	}

	public static boolean hasReadPerms(Context context) {
		return context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}

	public static boolean hasWritePerms(Context context) {
		return context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}

	public static boolean isExternalStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean isExternalStorageReadOnly() {
		return Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState());
	}

	/**
	 * Ficheros del directorio; vacio (nunca null) si no existe o no se puede leer.
	 */
	public static File[] getListFiles(File dir) {
		File[] files = dir != null ? dir.listFiles() : null;
		return files != null ? files : new File[0];
	}

	public static byte[] getFileBytes(File file) {
		byte[] bytes = new byte[(int) file.length()];
		try (FileInputStream fis = new FileInputStream(file)) {
			int leidos = 0;
			while (leidos < bytes.length) {
				int n = fis.read(bytes, leidos, bytes.length - leidos);
				if (n < 0) {
					break;
				}
				leidos += n;
			}
		} catch (IOException e) {
			Log.e(TAG, "Error leyendo el fichero " + file + ": " + e.getMessage());
			return null;
		}
		return bytes;
	}
}
