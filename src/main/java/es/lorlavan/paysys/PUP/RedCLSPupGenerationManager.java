/*
 * Builds outgoing PUP messages as byte arrays by handing the caller's data to one of four builder
 * classes, chosen from the configured PUP version. Each MSG method reads config.getPupVersion()
 * once and switches on it: 14 selects PupMessageBuilder, 15 PupMessageBase, 16
 * PupAmountMessageBuilder and 182 PupRequestBuilder, while MSG1003 accepts 182 alone. A version
 * without a case throws RedCLSProcesoErroneoException with code 1020 before any builder is called.
 * The class keeps no mutable state, so its methods need no particular call order. The two
 * finalizacion methods skip the switch and call PupMessageBuilder directly.
 */
package es.lorlavan.paysys.PUP;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Operative.DTO.RedCLSConfigurationPinPadData;

public class RedCLSPupGenerationManager {

	// CONSTANTES
	public static final int MSG0112_ERROR                 = 0;
	public static final int MSG0112_RECIBIDO_SIN_FIRMA    = 1;
	public static final int MSG0112_RECIBIDO_CON_FIRMA    = 2;


	/**
	 * Routes the action code and data to the builder for the configured version. Versions 14, 15
	 * and 16 use buildMessage20, while 182 uses buildSimpleRequest with the same two arguments in
	 * the same order. A null config fails with NullPointerException at the switch, before anything
	 * is built.
	 */
	public static byte[] MSG0020(RedCLSConfigurationPinPadData config,int accion ,String data) throws RedCLSProcesoErroneoException{

		// Declared with no initial value, so Java's definite-assignment rule requires every case
		// to assign it or throw. A new case that forgets to build a message therefore fails to
		// compile.
		byte[] byteMsg;

		// The switch key is the configured version. For example, a configuration reporting 16
		// reaches PupAmountMessageBuilder, while 17 or 0 falls through to default.
		switch (config.getPupVersion()) {
			case 14:
				byteMsg = PupMessageBuilder.buildMessage20(accion, data);
				break;

			case 15:
				byteMsg = PupMessageBase.buildMessage20(accion,data);
				break;

			case 16:
				byteMsg = PupAmountMessageBuilder.buildMessage20(accion,data);
				break;

			case 182:
				byteMsg = PupRequestBuilder.buildSimpleRequest(accion, data);
				break;

			default:
				// Every method in this class uses code 1020 for an unsupported version, so the
				// code alone does not say which message was being built. Only MSGSWithoutHeaders
				// puts the rejected version in the text.
				throw new RedCLSProcesoErroneoException("GenerationMSG: PUP Version Incorrect", 1020);

		}
		
		return byteMsg;
	}


	/**
	 * data is not forwarded, because each version's buildMessage30 takes no arguments. The
	 * resulting frame depends only on which version is configured.
	 */
	public static byte[] MSG0030(RedCLSConfigurationPinPadData config,String data) throws RedCLSProcesoErroneoException {

		byte[] byteMsg;

		switch (config.getPupVersion()) {
			case 14:
				byteMsg = PupMessageBuilder.buildMessage30();
				break;

			case 15:
				byteMsg = PupMessageBase.buildMessage30();
				break;

			case 16:
				byteMsg = PupAmountMessageBuilder.buildMessage30();
				break;

			case 182:
				byteMsg = PupRequestBuilder.buildMessage30();
				break;

			default:
				throw new RedCLSProcesoErroneoException("GenerationMSG: PUP Version Incorrect", 1020);
		}
		return byteMsg;

	}


	/**
	 * Every version builds this message through encodeFrame(data).
	 */
	public static byte[] MSG0050(RedCLSConfigurationPinPadData config,String data) throws RedCLSProcesoErroneoException {

		byte[] byteMsg;

		switch (config.getPupVersion()) {
			case 14:
				byteMsg = PupMessageBuilder.encodeFrame(data);
				break;

			case 15:
				byteMsg = PupMessageBase.encodeFrame(data);
				break;

			case 16:
				byteMsg = PupAmountMessageBuilder.encodeFrame(data);
				break;

			case 182:
				byteMsg = PupRequestBuilder.encodeFrame(data);
				break;

			default:
				throw new RedCLSProcesoErroneoException("GenerationMSG: PUP Version Incorrect", 1020);
		}

		return byteMsg;

	}


	/**
	 * Uses the same four-way routing as MSG0050 but goes through encodeFrame2. For the same data,
	 * the two messages differ only in what each builder's encodeFrame2 produces.
	 */
	public static byte[] MSG0070 (RedCLSConfigurationPinPadData config,String data) throws RedCLSProcesoErroneoException {

		byte[] byteMsg;

		switch (config.getPupVersion()) {
			case 14:
				byteMsg = PupMessageBuilder.encodeFrame2(data);
				break;

			case 15:
				byteMsg = PupMessageBase.encodeFrame2(data);
				break;

			case 16:
				byteMsg = PupAmountMessageBuilder.encodeFrame2(data);
				break;

			case 182:
				byteMsg = PupRequestBuilder.encodeFrame2(data);
				break;

			default:
				throw new RedCLSProcesoErroneoException("GenerationMSG: PUP Version Incorrect", 1020);
		}
		return byteMsg;

	}


	/**
	 * The data string is forwarded unchanged to buildMessage101FromXml in each of the four
	 * versions. Nothing here inspects it, so an empty or null string reaches the builder as it is.
	 */
	public static byte[] MSG0101(RedCLSConfigurationPinPadData config,String data) throws RedCLSProcesoErroneoException {

		byte[] byteMsg;

		switch (config.getPupVersion()) {
			case 14:
				byteMsg = PupMessageBuilder.buildMessage101FromXml(data);
				break;

			case 15:
				byteMsg = PupMessageBase.buildMessage101FromXml(data);
				break;

			case 16:
				byteMsg = PupAmountMessageBuilder.buildMessage101FromXml(data);
				break;

			case 182:
				byteMsg = PupRequestBuilder.buildMessage101FromXml(data);
				break;

			default:
				throw new RedCLSProcesoErroneoException("GenerationMSG: PUP Version Incorrect", 1020);
		}
		return byteMsg;

	}


	/**
	 * Every version builds this message through encodeFrame3(data).
	 */
	public static byte[] MSG0110(RedCLSConfigurationPinPadData config,String data) throws RedCLSProcesoErroneoException{

		byte[] byteMsg;

		switch (config.getPupVersion()) {
			case 14:
				byteMsg = PupMessageBuilder. encodeFrame3(data);
				break;

			case 15:
				byteMsg = PupMessageBase.encodeFrame3(data);
				break;

			case 16:
				byteMsg = PupAmountMessageBuilder.encodeFrame3(data);
				break;

			case 182:
				byteMsg = PupRequestBuilder.encodeFrame3(data);
				break;

			default:
				throw new RedCLSProcesoErroneoException("GenerationMSG: PUP Version Incorrect", 1020);
		}
		return byteMsg;

	}


	/**
	 * accion and data are passed in that order to buildMessage111 for all four versions. No range
	 * check on accion is made here.
	 */
	public static byte[] MSG0111(RedCLSConfigurationPinPadData config,int accion, String data) throws RedCLSProcesoErroneoException {

		byte[] byteMsg;

		switch (config.getPupVersion()) {
			case 14:
				byteMsg = PupMessageBuilder.buildMessage111(accion, data);
				break;

			case 15:
				byteMsg = PupMessageBase.buildMessage111(accion,data);
				break;

			case 16:
				byteMsg = PupAmountMessageBuilder.buildMessage111(accion,data);
				break;

			case 182:
				byteMsg = PupRequestBuilder.buildMessage111(accion,data);
				break;

			default:
				throw new RedCLSProcesoErroneoException("GenerationMSG: PUP Version Incorrect", 1020);

		}
		return byteMsg;

	}


	/**
	 * sign and form are forwarded to buildMessage112 in each version without any check. Any int
	 * sign, including values other than the 0, 1 and 2 constants above, reaches the builder.
	 */
	public static byte[] MSG0112(RedCLSConfigurationPinPadData config,int sign, String form) throws RedCLSProcesoErroneoException{

		byte[] byteMsg;


		switch (config.getPupVersion()){
			case 14:
				byteMsg = PupMessageBuilder.buildMessage112(sign,form);
				break;

			case 15:
				byteMsg = PupMessageBase.buildMessage112(sign,form);
				break;

			case 16:
				byteMsg = PupAmountMessageBuilder.buildMessage112(sign,form);
				break;

			case 182:
				byteMsg = PupRequestBuilder.buildMessage112(sign,form);
				break;

			default:
				throw new RedCLSProcesoErroneoException("GenerationMSG: PUP Version Incorrect", 1020);

		}

		return byteMsg;

	}

	/**
	 * contadorMsg and tlv are forwarded in the same order for all four versions.
	 */
	public static byte[] MSG0210(RedCLSConfigurationPinPadData config,int contadorMsg, String tlv) throws RedCLSProcesoErroneoException{

		byte[] byteMsg;

		switch (config.getPupVersion()) {
		case 14:
			byteMsg = PupMessageBuilder.buildMessage210(contadorMsg,tlv);
			break;

		case 15:
			byteMsg = PupMessageBase.buildMessage210(contadorMsg,tlv);
			break;

		case 16:
			byteMsg = PupAmountMessageBuilder.buildMessage210(contadorMsg,tlv);
			break;

		case 182:
			byteMsg = PupRequestBuilder.buildMessage210(contadorMsg,tlv);
			break;

		default:
			throw new RedCLSProcesoErroneoException("GenerationMSG: PUP Version Incorrect", 1020);

		}

		return byteMsg;

	}

	/**
	 * Mirrors MSG0210: the counter and the TLV string are forwarded in the same order, here to
	 * buildMessage310.
	 */
	public static byte[] MSG0310(RedCLSConfigurationPinPadData config,int contadorMsg, String tlv) throws RedCLSProcesoErroneoException{

		byte[] byteMsg;

		switch (config.getPupVersion()) {
		case 14:
			byteMsg = PupMessageBuilder.buildMessage310(contadorMsg,tlv);
			break;

		case 15:
			byteMsg = PupMessageBase.buildMessage310(contadorMsg,tlv);
			break;

		case 16:
			byteMsg = PupAmountMessageBuilder.buildMessage310(contadorMsg,tlv);
			break;

		case 182:
			byteMsg = PupRequestBuilder.buildMessage310(contadorMsg,tlv);
			break;

		default:
			throw new RedCLSProcesoErroneoException("GenerationMSG: PUP Version Incorrect", 1020);

		}

		return byteMsg;
	}


	/**
	 * ammount is a primitive double, so unlike the amount of MSG1003 it can never be null. It goes
	 * unchanged, together with data, to buildAmountMessage1000 in each version.
	 */
	public static byte[] MSG1000(RedCLSConfigurationPinPadData config, double ammount, String data) throws RedCLSProcesoErroneoException {

		byte[] byteMsg;

		switch (config.getPupVersion()){
			case 14:
				byteMsg = PupMessageBuilder.buildAmountMessage1000(ammount,data);
				break;

			case 15:
				byteMsg = PupMessageBase.buildAmountMessage1000(ammount, data);
				break;

			case 16:
				byteMsg = PupAmountMessageBuilder.buildAmountMessage1000(ammount,data);
				break;

			case 182:
				byteMsg = PupRequestBuilder.buildAmountMessage1000(ammount, data);
				break;

			default:
				throw new RedCLSProcesoErroneoException("GenerationMSG: PUP Version Incorrect", 1020);

		}

		return byteMsg;
	}

	
	/**
	 * Only version 182 supports this message. Versions 14, 15 and 16 throw 1020, just like an
	 * unknown version. The builder takes (total, initials, amount), which differs from this method's parameter
	 * order (initials, total, amount). amount is a boxed Double and is passed as it is, null included.
	 */
	public static byte[] MSG1003(RedCLSConfigurationPinPadData config,String initials,int total, Double amount) throws RedCLSProcesoErroneoException {

		byte[] byteMsg;

		switch (config.getPupVersion()){

			case 182:
				byteMsg = PupRequestBuilder.buildAmountRequest(total, initials, amount);
				break;

			default:
				throw new RedCLSProcesoErroneoException("GenerationMSG: PUP Version Incorrect", 1020);

		}

		return byteMsg;

	}
	
	
	/**
	 * Only versions 16 and 182 use the amount string. Versions 14 and 15 call buildMessage1001
	 * with just accion and data, so the same call can yield frames with or without the amount,
	 * depending on the configured version.
	 */
	public static byte[] MSG1001 (RedCLSConfigurationPinPadData config, int accion ,String amount, String data) throws RedCLSProcesoErroneoException {

		byte[]  byteMsg;

		switch (config.getPupVersion()){
			case 14:
				byteMsg = PupMessageBuilder.buildMessage1001(accion,data);
				break;

			case 15:
				byteMsg = PupMessageBase.buildMessage1001(accion, data);
				break;

			case 16:
				byteMsg = PupAmountMessageBuilder.buildMessage1001Amount(accion,amount, data);
				break;

			case 182:
				byteMsg = PupRequestBuilder.buildCodedRequest(accion, amount, data);
				break;

			default:
				throw new RedCLSProcesoErroneoException("GenerationMSG: PUP Version Incorrect", 1020);

		}
		return byteMsg;

	}


	/**
	 * Builds through encodeFrame8, as MSG4001 and MSG4003 do, so all three return equal frames for
	 * the same input and version. This method differs only in its error message.
	 */
	public static byte[] MSGSWithoutHeaders(RedCLSConfigurationPinPadData config, String data) throws RedCLSProcesoErroneoException {

		byte[]  byteMsg;

		switch (config.getPupVersion()) {
			case 14:
				byteMsg = PupMessageBuilder.encodeFrame8(data);
				break;

			case 15:
				byteMsg = PupMessageBase.encodeFrame8(data);
				break;

			case 16:
				byteMsg = PupAmountMessageBuilder.encodeFrame8(data);
				break;

			case 182:
				byteMsg = PupRequestBuilder.encodeFrame8(data);
				break;

			default:
				// The rejected version is appended to the text. For example, a configuration
				// reporting 17 gives "GenerationMSG: PUP Version Incorrect, 17".
				throw new RedCLSProcesoErroneoException("GenerationMSG: PUP Version Incorrect, " + config.getPupVersion() , 1020);
		}

		return byteMsg;

	}

	

	/**
	 * Every version builds this message through encodeFrame4(data).
	 */
	public static byte[] MSG1002(RedCLSConfigurationPinPadData config, String data) throws RedCLSProcesoErroneoException {

		byte[]  byteMsg;

		switch (config.getPupVersion()) {
			case 14:
				byteMsg = PupMessageBuilder.encodeFrame4(data);
				break;

			case 15:
				byteMsg = PupMessageBase.encodeFrame4(data);
				break;

			case 16:
				byteMsg = PupAmountMessageBuilder.encodeFrame4(data);
				break;

			case 182:
				byteMsg = PupRequestBuilder.encodeFrame4(data);
				break;

			default:
				throw new RedCLSProcesoErroneoException("GenerationMSG: PUP Version Incorrect", 1020);
		}

		return byteMsg;

	}


	/**
	 * This is the only method here that reads configuration beyond the version. The message and
	 * user timeouts are passed ahead of text, and version 182 uses buildDatedRequest with the same
	 * three arguments.
	 */
	public static byte[] MSG2000(RedCLSConfigurationPinPadData config,String text) throws RedCLSProcesoErroneoException {

		byte[]  byteMsg;

		switch (config.getPupVersion()) {
			case 14:
				// The timeout getters run only inside a matching case, so an unsupported version
				// throws before they are read.
				byteMsg = PupMessageBuilder.buildMessage2000Timestamped(config.getTimeOutMsg(),config.getTimeOutUser(),text);
				break;

			case 15:
				byteMsg = PupMessageBase.buildMessage2000Timestamped(config.getTimeOutMsg(),config.getTimeOutUser(), text);
				break;

			case 16:
				byteMsg = PupAmountMessageBuilder.buildMessage2000Timestamped(config.getTimeOutMsg(),config.getTimeOutUser(), text);
				break;

			case 182:
				byteMsg = PupRequestBuilder.buildDatedRequest(config.getTimeOutMsg(),config.getTimeOutUser(), text);
				break;

			default:
				throw new RedCLSProcesoErroneoException("GenerationMSG: PUP Version Incorrect", 1020);

		}
		return byteMsg;

	}


	/**
	 * The reference string goes unchanged to buildMessage2001 in all four versions.
	 */
	public static byte[] MSG2001 (RedCLSConfigurationPinPadData config, String reference) throws RedCLSProcesoErroneoException {

		byte[]  byteMsg;

		switch (config.getPupVersion()){
			case 14:
				byteMsg = PupMessageBuilder.buildMessage2001(reference);
				break;

			case 15:
				byteMsg = PupMessageBase.buildMessage2001(reference);
				break;

			case 16:
				byteMsg = PupAmountMessageBuilder.buildMessage2001(reference);
				break;

			case 182:
				byteMsg = PupRequestBuilder.buildMessage2001(reference);
				break;

			default:
				throw new RedCLSProcesoErroneoException("GenerationMSG: PUP Version Incorrect", 1020);

		}
		return byteMsg;

	}

	/**
	 * Every version builds this message through encodeFrame7(data).
	 */
	public static byte[] MSG2002(RedCLSConfigurationPinPadData config, String data) throws RedCLSProcesoErroneoException {

		byte[]  byteMsg;

		switch (config.getPupVersion()) {
			case 14:
				byteMsg = PupMessageBuilder.encodeFrame7(data);
				break;

			case 15:
				byteMsg = PupMessageBase.encodeFrame7(data);
				break;

			case 16:
				byteMsg = PupAmountMessageBuilder.encodeFrame7(data);
				break;

			case 182:
				byteMsg = PupRequestBuilder.encodeFrame7(data);
				break;

			default:
				throw new RedCLSProcesoErroneoException("GenerationMSG: PUP Version Incorrect", 1020);
		}

		return byteMsg;

	}


	/**
	 * Every version builds this message through encodeFrame5(data).
	 */
	public static byte[] MSG2003(RedCLSConfigurationPinPadData config, String data) throws RedCLSProcesoErroneoException {

		byte[]  byteMsg;

		switch (config.getPupVersion()){
			case 14:
				byteMsg = PupMessageBuilder.encodeFrame5(data);
				break;

			case 15:
				byteMsg = PupMessageBase.encodeFrame5(data);
				break;

			case 16:
				byteMsg = PupAmountMessageBuilder.encodeFrame5(data);
				break;

			case 182:
				byteMsg = PupRequestBuilder.encodeFrame5(data);
				break;

			default:
				throw new RedCLSProcesoErroneoException("GenerationMSG: PUP Version Incorrect", 1020);

		}

		return byteMsg;
	}


	/**
	 * Every version builds this message through encodeFrame6(tlv).
	 */
	public static byte[] MSG3000(RedCLSConfigurationPinPadData config, String tlv) throws RedCLSProcesoErroneoException {

		byte[]  byteMsg;

		switch (config.getPupVersion()){

			case 14:
				byteMsg = PupMessageBuilder.encodeFrame6(tlv);
				break;

			case 15:
				byteMsg = PupMessageBase.encodeFrame6(tlv);
				break;

			case 16:
				byteMsg = PupAmountMessageBuilder.encodeFrame6(tlv);
				break;

			case 182:
				byteMsg = PupRequestBuilder.encodeFrame6(tlv);
				break;

			default:
				throw new RedCLSProcesoErroneoException("GenerationMSG: PUP Version Incorrect", 1020);

		}

		return byteMsg;

	}

	/**
	 * Follows the same encodeFrame8 path as MSG4003 and MSGSWithoutHeaders, so for equal input the
	 * three produce identical output.
	 */
	public static byte[] MSG4001(RedCLSConfigurationPinPadData config, String tlv) throws RedCLSProcesoErroneoException {

		byte[]  byteMsg;

		switch (config.getPupVersion()){

			case 14:
				byteMsg = PupMessageBuilder.encodeFrame8(tlv);
				break;

			case 15:
				byteMsg = PupMessageBase.encodeFrame8(tlv);
				break;

			case 16:
				byteMsg = PupAmountMessageBuilder.encodeFrame8(tlv);
				break;

			case 182:
				byteMsg = PupRequestBuilder.encodeFrame8(tlv);
				break;

			default:
				throw new RedCLSProcesoErroneoException("GenerationMSG: PUP Version Incorrect", 1020);

		}

		return byteMsg;

	}

	
	/**
	 * encriptar is forwarded to encodeFrameWithFlag, which every version uses.
	 */
	public static byte[] MSG4002(RedCLSConfigurationPinPadData config, String tlv,boolean encriptar) throws RedCLSProcesoErroneoException {

		byte[]  byteMsg;

		switch (config.getPupVersion()){

			case 14:
				byteMsg = PupMessageBuilder.encodeFrameWithFlag(tlv,encriptar);
				break;

			case 15:
				byteMsg = PupMessageBase.encodeFrameWithFlag(tlv,encriptar);
				break;

			case 16:
				byteMsg = PupAmountMessageBuilder.encodeFrameWithFlag(tlv,encriptar);
				break;

			case 182:
				byteMsg = PupRequestBuilder.encodeFrameWithFlag(tlv,encriptar);
				break;

			default:
				throw new RedCLSProcesoErroneoException("GenerationMSG: PUP Version Incorrect", 1020);

		}

		return byteMsg;

	}

	/**
	 * Behaves the same as MSG4001: both route tlv to encodeFrame8 for every version and use the
	 * same error text.
	 */
	public static byte[] MSG4003(RedCLSConfigurationPinPadData config, String tlv) throws RedCLSProcesoErroneoException {

		byte[]  byteMsg;

		switch (config.getPupVersion()){

			case 14:
				byteMsg = PupMessageBuilder.encodeFrame8(tlv);
				break;

			case 15:
				byteMsg = PupMessageBase.encodeFrame8(tlv);
				break;

			case 16:
				byteMsg = PupAmountMessageBuilder.encodeFrame8(tlv);
				break;

			case 182:
				byteMsg = PupRequestBuilder.encodeFrame8(tlv);
				break;

			default:
				throw new RedCLSProcesoErroneoException("GenerationMSG: PUP Version Incorrect", 1020);

		}

		return byteMsg;

	}


	/**
	 * There is no version switch: this always uses PupMessageBuilder, the class the MSG methods
	 * use for version 14. No code-1020 exception can arise, and the configured version has no
	 * effect. encriptarMensaje is passed to encodeFrameWithCrc.
	 */
	public static byte[] finalizacionMSGSinCabecera (String strMensaje, boolean encriptarMensaje) {
		return PupMessageBuilder.encodeFrameWithCrc(strMensaje, encriptarMensaje);
	}


	/**
	 * Same as the method above except that it calls encodeFrameNormalized, again on
	 * PupMessageBuilder whatever version is configured.
	 */
	public static byte[] finalizacionMSGSinCabecera2 (String strMensaje, boolean encriptarMensaje) {
		return PupMessageBuilder.encodeFrameNormalized(strMensaje, encriptarMensaje);
	}

}
