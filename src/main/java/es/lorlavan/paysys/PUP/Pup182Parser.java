package es.lorlavan.paysys.PUP;

/**
 * PUP version 182 reads the version 16 layouts and adds the messages only it sends. Nothing reads
 * fields of 0320, 0400 or 1013 beyond their id.
 */
class Pup182Parser extends Pup16Parser {

	static String parseMsg0320(byte[] msg) {
		return parseFields(msg, new String[0]);
	}

	static String parseMsg0400(byte[] msg) {
		return parseFields(msg, new String[0]);
	}

	static String parseMsg1013(byte[] msg) {
		return parseFields(msg, new String[0]);
	}
}
