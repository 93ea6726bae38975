/*
 * Builds message 1001 with an amount. It writes fixed-width header fields, a zero-padded amount
 * and an '@'-prefixed, length-counted data block, then frames and checksums the result with the
 * inherited encodeFrameWithCrc.
 */
package es.lorlavan.paysys.PUP;

class PupAmountMessageBuilder extends PupMessageBase {

	/**
	 * integerAmount is used as given: padding adds zeros up to 10 characters but never shortens a
	 * longer value.
	 */
	static byte[] buildMessage1001Amount(int contadorMsg, String integerAmount, String datosAEnviar) {
		String msg = "";
		//ID
		msg = msg.concat(RedCLSPupUtils.completarCerosIzquierda(Integer.toString(1001),4));
		//LONGITUD
		msg = msg.concat(tamTag);
		//CONTADOR
		msg = msg.concat(RedCLSPupUtils.completarCerosIzquierda(Integer.toString(contadorMsg),4));
		//IMPORTE
		msg = msg.concat(RedCLSPupUtils.completarCerosIzquierda(integerAmount,10));
		msg = msg.concat("  ");
		//DATOS
		msg = msg.concat("@").concat(RedCLSPupUtils.completarCerosIzquierda(Integer.toString(datosAEnviar.length()),3));
		msg = msg.concat(datosAEnviar);
		return encodeFrameWithCrc(msg, false);
	}

}
