package es.lorlavan.paysys.clientServicesSSM.logintransparente;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;

import java.nio.charset.StandardCharsets;

/**
 * Derivacion de claves PBKDF2 (HMAC-SHA256) a partir de una contrasena, sobre el generador de
 * BouncyCastle.
 */
class CPbkdf2 {

	/**
	 * @param password   contrasena de la que se deriva la clave
	 * @param saltHex    sal en hexadecimal
	 * @param iterations numero de iteraciones
	 * @param keyLength  longitud de la clave en bytes
	 */
	static byte[] derive(String password, String saltHex, int iterations, int keyLength) {
		PKCS5S2ParametersGenerator generator = new PKCS5S2ParametersGenerator(new SHA256Digest());
		generator.init(password.getBytes(StandardCharsets.UTF_8), CifradoUtil.hexToByteArray(saltHex), iterations);
		return ((KeyParameter) generator.generateDerivedParameters(keyLength * 8)).getKey();
	}

	static String toHex(byte[] data) {
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data) {
			sb.append(Character.forDigit((b >> 4) & 0x0F, 16)).append(Character.forDigit(b & 0x0F, 16));
		}
		return sb.toString();
	}
}
