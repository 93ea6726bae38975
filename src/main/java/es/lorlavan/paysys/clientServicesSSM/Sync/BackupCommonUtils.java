package es.lorlavan.paysys.clientServicesSSM.Sync;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import es.lorlavan.paysys.Exceptions.RedCLSCifradoException;
import es.lorlavan.paysys.clientServicesSSM.RedCLSClientServicesSSMUtils;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class BackupCommonUtils {

	public static final String TAG = "BackupCommonUtils";

	/**
	 * Flag de acción aplicada sobre el objeto que se sincroniza
	 */
	public static final int ACTIONFLAG_ALTA = 1;
	public static final int ACTIONFLAG_BAJA = 2;
	public static final int ACTIONFLAG_MODIF = 3;

	/**
	 * Constantes Globales
	 */
	private static String jSession = null;//Cookie de sesión

	/**
	 * Defaults
	 */
	public static final int DEFAULT_CODE_PAIS = 724;
	public static final int DEFAULT_CODE_MONEDA = 978;
	public static final int DEFAULT_CODE_IDIOMA = 2;
	public static final int DEFAULT_CODE_TIPOIVA = 2;

	/**
	 * Lowercase hex, high nibble first, two characters per byte. Example: byte 0xA5 (-91) gives
	 * "a5". The 0x0F mask keeps the right nibble even though >>> acts on the sign-extended value.
	 */
	private static String convertToHex(byte[] data) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < data.length; i++) {
			int halfbyte = (data[i] >>> 4) & 0x0F;
			int two_halfs = 0;
			// The body runs twice: the high nibble first, then the low one.
			do {
				if ((0 <= halfbyte) && (halfbyte <= 9))
					buf.append((char) ('0' + halfbyte));
				else
					buf.append((char) ('a' + (halfbyte - 10)));
				halfbyte = data[i] & 0x0F;
			} while(two_halfs++ < 1);
		}
		return buf.toString();
	}

  /**
   *  Calcula el hash SHA1 de una cadena de caracteres
   * @param text Cadena de texto a transformar a hash
   * @return Cadena de texto transformada a su correspondiente hash en SHA-1 (160 bits).
   */
	public static String SHA(String text) throws RedCLSCifradoException  {

		String sha1 = null;

		try {

			MessageDigest md;
			md = MessageDigest.getInstance("SHA");
			byte[] sha1hash = new byte[32];
			// ISO-8859-1 may encode a surrogate pair as a single byte, so the array length is the byte count.
			// SHA-1 yields 20 bytes, which is 40 hex chars.
			byte[] textBytes = text.getBytes("iso-8859-1");
			md.update(textBytes, 0, textBytes.length);
			sha1hash = md.digest();
			sha1 = convertToHex(sha1hash);

		} catch (NoSuchAlgorithmException e) {
			throw new RedCLSCifradoException(e.getMessage());
		} catch  (UnsupportedEncodingException e) {
			throw new RedCLSCifradoException(e.getMessage());
		}

		return sha1;
	}

	/* * *			 METODOS Y FUNCIONES CRIPTOGRAFICAS					 * * */
	public static String sha256(String base) throws RedCLSCifradoException {

		try{

			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			// A 32-byte digest gives 64 lowercase hex chars.
			byte[] hash = digest.digest(base.getBytes("UTF-8"));
			return convertToHex(hash);

		} catch(NoSuchAlgorithmException ex){
			throw new RedCLSCifradoException(ex.getMessage());
		} catch(UnsupportedEncodingException ex) {
			throw new RedCLSCifradoException(ex.getMessage());
		}

	}


	/**
	 * Uppercase variant; null in gives null out.
	 */
	private static String byteArray2Hex(final byte[] hash) {

		if(hash == null) return null;//No se ha podido generar

		StringBuilder sb = new StringBuilder(2 * hash.length);
		for (byte b : hash) {
			sb.append("0123456789ABCDEF".charAt((b & 0xf0) >> 4)).append("0123456789ABCDEF".charAt(b & 0xf));
		}
		return sb.toString();
	}

	/**
	 * Procedimiento que devuelve la URL para la consulta, en el Cloud, de la imagen de determinado producto.
	 */
	public static String dameURLConsultaImagenProducto(String fuc, int idProducto) {

		//Se reutiliza la URL del servicio de consulta de productos (http/https)
		String epURLConsultaProductos = RedCLSClientServicesSSMUtils.dameURLConsultaProductos();

		StringBuilder sb = new StringBuilder("downloadImg");

		//---------Parametros
		if((fuc != null) && (idProducto > 0)) {
			sb.append("?");
			sb.append("fuc=").append(fuc).append("&");
			sb.append("idProducto=").append(idProducto);

		}
		return epURLConsultaProductos.replace("consultaProducto", sb.toString());
	}

	/**
	 * Keep the session cookie for further requests.
	 */
	public static void setSession(String sessionId){
		jSession = sessionId;
	}

	/**
	 * Return the stored session cookie.
	 */
	public static String getSession(){
		return jSession;
	}

	/**
	 * Codifica a Base64  un Bitmap
	 */
	public static String encodeToBase64(Bitmap image, Bitmap.CompressFormat compressFormat, int quality){
		ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
		image.compress(compressFormat, quality, byteArrayOS);
		// DEFAULT wraps lines, and decodeBase64 with DEFAULT accepts that output.
		return Base64.encodeToString(byteArrayOS.toByteArray(), Base64.DEFAULT);
	}

	/**
	 * Decodifica un bitmap de Base64
	 */
	public static Bitmap decodeBase64(String input){
		byte[] decodeBitmapArray = Base64.decode(input, Base64.DEFAULT);
		// decodeByteArray returns null when the bytes are not a decodable image.
		return BitmapFactory.decodeByteArray(decodeBitmapArray, 0, decodeBitmapArray.length);
	}

}
