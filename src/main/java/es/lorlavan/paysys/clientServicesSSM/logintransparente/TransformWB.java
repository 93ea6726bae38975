package es.lorlavan.paysys.clientServicesSSM.logintransparente;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Transformacion de los datos alrededor del AES en los mensajes moviles: cada byte se combina (XOR)
 * con un flujo de clave SHA-256(parametros || clave || contador). Conserva la longitud y aplicada
 * dos veces devuelve los datos de partida, por lo que forward y reverse son la misma operacion.
 */
class TransformWB {

	private final byte[] params;

	TransformWB(byte[] params) {
		this.params = params.clone();
	}

	byte[] forward(byte[] data, byte[] key) throws NoSuchAlgorithmException {
		return transform(data, key);
	}

	byte[] reverse(byte[] data, byte[] key) throws NoSuchAlgorithmException {
		return transform(data, key);
	}

	private byte[] transform(byte[] data, byte[] key) throws NoSuchAlgorithmException {
		MessageDigest sha = MessageDigest.getInstance("SHA-256");
		byte[] out = new byte[data.length];
		byte[] block = new byte[0];
		for (int i = 0; i < data.length; i++) {
			int pos = i % 32;
			if (pos == 0) {
				int counter = i / 32;
				sha.update(params);
				sha.update(key);
				sha.update(new byte[]{(byte) (counter >>> 24), (byte) (counter >>> 16), (byte) (counter >>> 8), (byte) counter});
				block = sha.digest();
			}
			out[i] = (byte) (data[i] ^ block[pos]);
		}
		return out;
	}
}
