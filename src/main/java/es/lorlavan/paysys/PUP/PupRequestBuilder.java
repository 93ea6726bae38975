/*
 * Builds outgoing request frames as text. Each method concatenates a four-digit message code, the
 * inherited tamTag, an identifier field and its own fields, then an '@' marker, a three-character
 * length and a trailing payload. It then passes the string to the inherited encodeFrameWithCrc to
 * get the byte form. Fixed-width fields go through RedCLSPupUtils.completarCerosIzquierda with the
 * width given in each call. The methods share no state and can be called in any order.
 */
package es.lorlavan.paysys.PUP;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Date;

class PupRequestBuilder extends PupAmountMessageBuilder {


	@SuppressLint("SimpleDateFormat")
	public static byte[] buildDatedRequest(int id, int timeout, String content) {
		// Both inputs go through integer division by 1000 before formatting, so 30000 becomes 30
		// and anything below 1000 becomes 0.
		timeout /= 1000;
		id /= 1000;

		String aux = "";
		aux = aux.concat(RedCLSPupUtils.completarCerosIzquierda(Integer.toString(2000), 4));
		aux = aux.concat(tamTag);
		aux = aux.concat(RedCLSPupUtils.completarCerosIzquierda(Integer.toString(id), 4));
		aux = aux.concat(RedCLSPupUtils.completarCerosIzquierda(Integer.toString(timeout), 4));

		// The timestamp is fourteen digits taken from the device clock in its default time zone;
		// Locale.US keeps the digits ASCII.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
		Date resultdate = new Date();
		aux = aux.concat(sdf.format(resultdate));
		aux = aux.concat(RedCLSPupUtils.completarCerosIzquierda("1", 1));
		aux = aux.concat(new String(new char[] { '@' }));
		// The length field counts the characters of content, not its encoded bytes.
		aux = aux
				.concat(RedCLSPupUtils.completarCerosIzquierda(Integer.toString(content.length()), 3));
		aux = aux.concat(content);
		return encodeFrameWithCrc(aux, false);
	}

	public static byte[] buildCodedRequest(int id, String initials, String content) {

		String aux = "";
		aux = aux.concat(RedCLSPupUtils.completarCerosIzquierda(Integer.toString(1001), 4));
		aux = aux.concat(tamTag);
		aux = aux.concat(RedCLSPupUtils.completarCerosIzquierda(Integer.toString(id), 4));
		aux = aux.concat(RedCLSPupUtils.completarCerosIzquierda(initials, 10));
		aux = aux.concat("  ");
		aux = aux.concat(new String(new char[] { '@' }));
		aux = aux
				.concat(RedCLSPupUtils.completarCerosIzquierda(Integer.toString(content.length()), 3));
		aux = aux.concat(content);
		return encodeFrameWithCrc(aux, false);
	}

	public static byte[] buildSimpleRequest(int opId, String content) {
		String aux = "";
		aux = aux.concat(RedCLSPupUtils.completarCerosIzquierda(Integer.toString(20), 4));
		aux = aux.concat(tamTag);
		aux = aux.concat(RedCLSPupUtils.completarCerosIzquierda(Integer.toString(opId), 4));
		aux = aux.concat(new String(new char[] { '@' }));
		aux = aux
				.concat(RedCLSPupUtils.completarCerosIzquierda(Integer.toString(content.length()), 3));
		aux = aux.concat(content);
		return encodeFrameWithCrc(aux, false);
	}

	static byte[] buildAmountRequest(int total, String initials, Double amount) {
		String aux = "";
		aux = aux.concat(RedCLSPupUtils.completarCerosIzquierda(Integer.toString(1003), 4));
		aux = aux.concat(tamTag);
		aux = aux.concat(RedCLSPupUtils.completarCerosIzquierda(Integer.toString(total), 4));
		aux = aux.concat(new String(new char[] { '%' }));
		// A null amount leaves the two '%' markers adjacent. Otherwise the amount is sent in
		// hundredths: 12.34 gives 1234. The long from Math.round is narrowed to int, so values
		// above Integer.MAX_VALUE hundredths wrap.
		if (amount != null) {
			aux = aux.concat(RedCLSPupUtils.completarCerosIzquierda(
					Integer.toString((int) Math.round(amount * 100)), 10));
		}
		aux = aux.concat(new String(new char[] { '%' }));
		aux = aux.concat("02");
		aux = aux.concat(new String(new char[] { '@' }));
		// Unlike the other builders, the length-prefixed payload here is initials rather than
		// content.
		aux = aux
				.concat(RedCLSPupUtils.completarCerosIzquierda(Integer.toString(initials.length()), 3));
		aux = aux.concat(initials);
		return encodeFrameWithCrc(aux, false);
	}

}
