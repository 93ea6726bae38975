/*
 * Assembles outgoing text messages and turns them into framed byte arrays. Each builder
 * concatenates a zero-padded 4-digit message ID, the #TAM placeholder and fixed fields. Most of
 * them then add an '@', a 3-digit length and the data, and every buildMessage method hands the
 * string to encodeFrameWithCrc. That encoder writes the body length into the placeholder and
 * computes a CRC-16 over the body plus DLE ETX or DLE ETB. It returns DLE STX, the body, the
 * terminator and two CRC bytes. encodeFrameNormalized is the ISO-8859-1 variant, reached through
 * encodeFrameWithFlag.
 */
package es.lorlavan.paysys.PUP;

import android.annotation.SuppressLint;

import es.lorlavan.paysys.Utils.RedCLSXmlParser;

import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Date;
import java.util.Objects;

class PupMessageBuilder {

	//Marcador que se sustituye por la longitud del mensaje
	static String tamTag = "#TAM";

	/**
	 * The ID is MSG0010*2, which gives "0020". With counter 3 and codigoAccion "X" the body is
	 * "0020#TAM0003@001X", 17 characters, so #TAM becomes "0017".
	 */
	static byte[] buildMessage20(int contadorMsg, String codigoAccion) {
		String msg = "";
		//ID
		msg = msg.concat(RedCLSPupUtils.completarCerosIzquierda(Integer.toString(RedCLSPupUtils.MSG0010*2),4));
		//LONGITUD
		msg = msg.concat(tamTag);
		//CONTADOR
		msg = msg.concat(RedCLSPupUtils.completarCerosIzquierda(Integer.toString(contadorMsg),4));
		//DATOS
		msg = msg.concat("@").concat(RedCLSPupUtils.completarCerosIzquierda(Integer.toString(codigoAccion.length()),3));
		// The 3-digit length counts characters, not bytes. A code longer than 999 characters
		// widens the field, because padding never truncates.
		msg = msg.concat(codigoAccion);
		return encodeFrameWithCrc(msg, false);
	}

	/**
	 * Copies fields of the XML response into the body with no counter and no length prefix of its
	 * own. requireNonNull throws NullPointerException whenever the parser returns null for one of
	 * the fields, which aborts the build.
	 */
	static byte[] buildMessage101FromXml(String respuestaTeleccarga) {
		String msg = "";

		//ID
		msg = msg.concat(RedCLSPupUtils.completarCerosIzquierda(Integer.toString(RedCLSPupUtils.MSG0101),4));
		//LONGITUD
		msg = msg.concat(tamTag);
		msg = msg.concat(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(respuestaTeleccarga, "lbin")));
		msg = msg.concat(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(respuestaTeleccarga, "bin")));
		msg = msg.concat(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(respuestaTeleccarga, "cifrado")));
		msg = msg.concat(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(respuestaTeleccarga, "idclave")));
		msg = msg.concat("0000");
		msg = msg.concat("");
		msg = msg.concat("0004");
		msg = msg.concat(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(respuestaTeleccarga, "codigosaccion")));
		msg = msg.concat(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(respuestaTeleccarga, "numerocifrado")));
		// The closing '@' has no length digits after it, unlike the other builders.
		msg = msg.concat("@");

		return encodeFrameWithCrc(msg, false);
	}

	/**
	 * Builders 111, 112, 210, 310 and 1001 share one layout and differ only in the ID. With
	 * counter 5 and code "AB" the body is "0111#TAM0005@002AB", 18 characters, sent with length
	 * "0018".
	 */
	static byte[] buildMessage111(int contadorMsg, String codigoAccion) {
		String msg = "";
		//ID
		msg = msg.concat(RedCLSPupUtils.completarCerosIzquierda(Integer.toString(111),4));
		//LONGITUD
		msg = msg.concat(tamTag);
		//CONTADOR
		msg = msg.concat(RedCLSPupUtils.completarCerosIzquierda(Integer.toString(contadorMsg),4));
		//DATOS
		msg = msg.concat("@").concat(RedCLSPupUtils.completarCerosIzquierda(Integer.toString(codigoAccion.length()),3));
		msg = msg.concat(codigoAccion);
		return encodeFrameWithCrc(msg, false);
	}

	static byte[] buildMessage112(int contadorMsg, String codigoAccion) {
		String msg = "";
		//ID
		msg = msg.concat(RedCLSPupUtils.completarCerosIzquierda(Integer.toString(112),4));
		//LONGITUD
		msg = msg.concat(tamTag);
		//CONTADOR
		msg = msg.concat(RedCLSPupUtils.completarCerosIzquierda(Integer.toString(contadorMsg),4));
		//DATOS
		msg = msg.concat("@").concat(RedCLSPupUtils.completarCerosIzquierda(Integer.toString(codigoAccion.length()),3));
		msg = msg.concat(codigoAccion);
		return encodeFrameWithCrc(msg, false);
	}

	static byte[] buildMessage210(int contadorMsg, String codigoAccion) {
		String msg = "";
		//ID
		msg = msg.concat(RedCLSPupUtils.completarCerosIzquierda(Integer.toString(210),4));
		//LONGITUD
		msg = msg.concat(tamTag);
		//CONTADOR
		msg = msg.concat(RedCLSPupUtils.completarCerosIzquierda(Integer.toString(contadorMsg),4));
		//DATOS
		msg = msg.concat("@").concat(RedCLSPupUtils.completarCerosIzquierda(Integer.toString(codigoAccion.length()),3));
		msg = msg.concat(codigoAccion);
		return encodeFrameWithCrc(msg, false);
	}

	static byte[] buildMessage310(int contadorMsg, String codigoAccion) {
		String msg = "";
		//ID
		msg = msg.concat(RedCLSPupUtils.completarCerosIzquierda(Integer.toString(310),4));
		//LONGITUD
		msg = msg.concat(tamTag);
		//CONTADOR
		msg = msg.concat(RedCLSPupUtils.completarCerosIzquierda(Integer.toString(contadorMsg),4));
		//DATOS
		msg = msg.concat("@").concat(RedCLSPupUtils.completarCerosIzquierda(Integer.toString(codigoAccion.length()),3));
		msg = msg.concat(codigoAccion);
		return encodeFrameWithCrc(msg, false);
	}

	/**
	 * The amount is turned into cents by rounding importe*100, so 12.5 becomes 1250 and then
	 * "0000001250". This message has no counter, and the two spaces and "02" follow the amount.
	 */
	static byte[] buildAmountMessage1000(double importe, String TipoAcuse) {
		String msg = "";
		//ID
		msg = msg.concat(RedCLSPupUtils.completarCerosIzquierda(Integer.toString(1000),4));
		//LONGITUD
		msg = msg.concat(tamTag);
		//IMPORTE
		msg = msg.concat(RedCLSPupUtils.completarCerosIzquierda(Integer.toString((int) Math.round(importe * 100.0)),10));
		msg = msg.concat("  ").concat("02");
		//DATOS
		msg = msg.concat("@").concat(RedCLSPupUtils.completarCerosIzquierda(Integer.toString(TipoAcuse.length()),3));
		msg = msg.concat(TipoAcuse);
		return encodeFrameWithCrc(msg, false);
	}

	static byte[] buildMessage1001(int contadorMsg, String codigoAccion) {
		String msg = "";
		//ID
		msg = msg.concat(RedCLSPupUtils.completarCerosIzquierda(Integer.toString(1001),4));
		//LONGITUD
		msg = msg.concat(tamTag);
		//DATOS - CONTADOR
		msg = msg.concat(RedCLSPupUtils.completarCerosIzquierda(Integer.toString(contadorMsg),4));
		//DATOS
		msg = msg.concat("@").concat(RedCLSPupUtils.completarCerosIzquierda(Integer.toString(codigoAccion.length()),3));
		msg = msg.concat(codigoAccion);
		return encodeFrameWithCrc(msg, false);
	}

	/**
	 * Version and serial number are integer-divided by 1000 before padding, so version 14500
	 * becomes 14 and then "0014".
	 */
	@SuppressLint("SimpleDateFormat")
	static byte[] buildMessage2000Timestamped(int version, int numeroSerie, String codigoAccion) {
		String msg = "";

		int iNumeroSerie = numeroSerie/1000;
		int iVersion = version/1000;

		//ID
		msg = msg.concat(RedCLSPupUtils.completarCerosIzquierda(Integer.toString(2000),4));
		//LONGITUD
		msg = msg.concat(tamTag);

		msg = msg.concat(RedCLSPupUtils.completarCerosIzquierda(Integer.toString(iVersion),4));
		msg = msg.concat(RedCLSPupUtils.completarCerosIzquierda(Integer.toString(iNumeroSerie),4));

		//FECHA Y HORA
		SimpleDateFormat formatoFecha = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
		// The timestamp uses the current time in the default time zone. Locale.US keeps the digits
		// ASCII, so the field stays 14 characters wide.
		Date dateTime = new Date();
		String strFecha= formatoFecha.format(dateTime);
		msg = msg.concat(strFecha);

		//DATOS
		msg = msg.concat("@").concat(RedCLSPupUtils.completarCerosIzquierda(Integer.toString(codigoAccion.length()),3));
		msg = msg.concat(codigoAccion);

		return encodeFrameWithCrc(msg, false);
	}

	/**
	 * The counter is always "0001", and infoXml goes in whole after its length.
	 */
	static byte[] buildMessage2001(String infoXml) {
		String msg = "";
		// ID
		msg = msg.concat(RedCLSPupUtils.completarCerosIzquierda(Integer.toString(2001), 4));
		// LONGITUD
		msg = msg.concat(tamTag);

		// CONTADOR
		msg = msg.concat(RedCLSPupUtils.completarCerosIzquierda(Integer.toString(1),4));

		//DATOS
		msg = msg.concat("@").concat(RedCLSPupUtils.completarCerosIzquierda(Integer.toString(infoXml.length()),3));
		msg = msg.concat(infoXml);

		return encodeFrameWithCrc(msg, false);
	}

	/**
	 * Carries no data: "0030#TAM0001@000" is 16 characters, so it is sent with length "0016". The
	 * counter is fixed.
	 */
	static byte[] buildMessage30() {
		String msg = "";
		//ID
		msg = msg.concat(RedCLSPupUtils.completarCerosIzquierda(Integer.toString(30),4));
		//LONGITUD
		msg = msg.concat(tamTag);
		//CONTADOR
		msg = msg.concat(RedCLSPupUtils.completarCerosIzquierda("0001",4));
		//DATOS
		msg = msg.concat("@").concat(RedCLSPupUtils.completarCerosIzquierda("0",3));
		msg = msg.concat("");
		return encodeFrameWithCrc(msg, false);
	}

	/**
	 * encodeFrame through encodeFrame8 are identical: each frames msg with DLE ETX through
	 * encodeFrameWithCrc. If msg lacks #TAM, no length is substituted.
	 */
	static byte[] encodeFrame(String msg) {
		return encodeFrameWithCrc(msg, false);
	}

	static byte[] encodeFrame2(String msg) {
		return encodeFrameWithCrc(msg, false);
	}

	static byte[] encodeFrame3(String msg) {
		return encodeFrameWithCrc(msg, false);
	}

	static byte[] encodeFrame4(String msg) {
		return encodeFrameWithCrc(msg, false);
	}

	static byte[] encodeFrame5(String msg) {
		return encodeFrameWithCrc(msg, false);
	}

	static byte[] encodeFrame6(String msg) {
		return encodeFrameWithCrc(msg, false);
	}

	static byte[] encodeFrame7(String msg) {
		return encodeFrameWithCrc(msg, false);
	}

	static byte[] encodeFrame8(String msg) {
		return encodeFrameWithCrc(msg, false);
	}

	/**
	 * Routes to the ISO-8859-1 encoder; isEtb selects the DLE ETB terminator instead of DLE ETX.
	 */
	static byte[] encodeFrameWithFlag(String msg, boolean isEtb) {
		return encodeFrameNormalized(msg, isEtb);
	}

	/**
	 * The length written into #TAM is msg.length() measured while the placeholder is still
	 * present. Both are 4 characters, so the figure equals the final body length in characters.
	 */
	static byte[] encodeFrameWithCrc(String msg, boolean isEtb) {
		msg = msg.replaceFirst(tamTag, RedCLSPupUtils.completarCerosIzquierda(Integer.toString(msg.length()),4));
		String datosCrc;
		if(!isEtb) {
			// The CRC covers the body and the terminator but not the leading DLE STX, which
			// matches checkCrc skipping the first two bytes.
			datosCrc = msg.concat(RedCLSPupUtils.DlEx());
		} else {
			datosCrc = msg.concat(RedCLSPupUtils.DlEb());
		}

		int crc16 = RedCLSPupUtils.crc16Utf8(datosCrc.toCharArray());
		// CRC bytes are sent high byte first, so 0x1A2B goes out as 0x1A, 0x2B.
		byte[] bytesCrc = new byte[2];
		bytesCrc[1] = (byte) (crc16 & 0xFF);
		bytesCrc[0] = (byte) ((crc16 >> 8) & 0xFF);

		msg = RedCLSPupUtils.DlSx().concat(msg);
		if(!isEtb) {
			msg = msg.concat(RedCLSPupUtils.DlEx());
		} else {
			msg = msg.concat(RedCLSPupUtils.DlEb());
		}

		// The framed bytes use the platform default charset, while the CRC was computed over UTF-8
		// bytes; for ASCII text both give the same bytes.
		byte[] mensajeBytes = new byte[msg.getBytes().length + 2];
		System.arraycopy(msg.getBytes(), 0, mensajeBytes, 0, msg.getBytes().length);
		System.arraycopy(bytesCrc, 0, mensajeBytes, msg.getBytes().length, bytesCrc.length);

		return mensajeBytes;
	}

	/**
	 * Normalizing to NFC first makes the length count composed characters, so 'e' plus a combining
	 * accent counts as one.
	 */
	static byte[] encodeFrameNormalized(String msg, boolean isEtb) {
		msg = Normalizer.normalize(msg, Normalizer.Form.NFC);
		msg = msg.replaceFirst(tamTag, RedCLSPupUtils.completarCerosIzquierda(Integer.toString(msg.length()),4));
		String datosCrc;
		if(!isEtb) {
			datosCrc = msg.concat(RedCLSPupUtils.DlEx());
		} else {
			datosCrc = msg.concat(RedCLSPupUtils.DlEb());
		}

		// CRC16Telecarga works on ISO-8859-1 bytes, the same charset used for the output array
		// below, so the checksum and the sent bytes agree. Characters outside Latin-1 become '?'
		// in both.
		int crc16 = RedCLSPupUtils.CRC16Telecarga(datosCrc.toCharArray());
		byte[] bytesCrc = new byte[2];
		bytesCrc[1] = (byte) (crc16 & 0xFF);
		bytesCrc[0] = (byte) ((crc16 >> 8) & 0xFF);

		// The terminator is taken from datosCrc, so the output after DLE STX is exactly the bytes
		// that were summed.
		msg = RedCLSPupUtils.DlSx().concat(datosCrc);

		if (!Normalizer.isNormalized(msg, Normalizer.Form.NFC)) {
			msg = Normalizer.normalize(msg, Normalizer.Form.NFC);
		}

		byte[] mensajeBytes = new byte[msg.getBytes(StandardCharsets.ISO_8859_1).length + 2];
		System.arraycopy(msg.getBytes(StandardCharsets.ISO_8859_1), 0, mensajeBytes, 0, msg.getBytes(StandardCharsets.ISO_8859_1).length);
		System.arraycopy(bytesCrc, 0, mensajeBytes, msg.getBytes(StandardCharsets.ISO_8859_1).length, bytesCrc.length);

		return mensajeBytes;
	}

}
