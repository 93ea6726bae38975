/*
 * Validates a frame received from the PIN pad and turns its payload into a String through a parser
 * chosen by the configured PUP version. responseProcess checks that the frame starts with DLE STX,
 * finds the first DLE ETX, and has RedCLSPupUtils.checkCrc verify the checksum at that point. It
 * then strips both markers, reads the first four payload bytes as a decimal tag and passes the
 * payload to the matching private parseMsg method. Each parseMsg method switches on
 * config.getPupVersion() to Pup14Parser, PupResponseParser, Pup16Parser or Pup182Parser, and
 * throws code 1020 for a version without a case. isConfirmation uses the same routing, and the
 * class keeps no state between calls.
 */
package es.lorlavan.paysys.PUP;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Operative.DTO.RedCLSConfigurationPinPadData;
import es.lorlavan.paysys.Utils.Log;

public class RedCLSPupProcessingManager {

	
	/**
	 * Failures come in two kinds. A bad start, a failed CRC or a missing end marker raise
	 * RedCLSProcesoErroneoException with code 1011. Unchecked exceptions are not caught here, such
	 * as ArrayIndexOutOfBoundsException for very short input and NumberFormatException for a
	 * non-numeric tag.
	 */
	public static String responseProcess (RedCLSConfigurationPinPadData config,byte[] msgByte) throws RedCLSProcesoErroneoException {

		int posicion = 0;
		int final_byte_posicion = 0;
		byte[] mensajePup;
		String mensaje = "";

		// The raw frame is logged before any check, so rejected frames still reach the log.
		Log.i("RedCLSMSGTratamientoRespuesta","-r:"+ RedCLSPupUtils.recuperaMsgSinCabeceras(msgByte));

		//Comprobaciones iniciales: el mensaje debe empezar por DLE STX.
		if (!(msgByte[0] == 16 && msgByte[1] == 2)){
			// Input shorter than two bytes never gets here, because the index check above throws
			// ArrayIndexOutOfBoundsException first.
			throw new RedCLSProcesoErroneoException ("response: La cabecera no se encuentra formada correctamente", 1011);
		}

		//Búsqueda de los caracteres DLE ETX para saber donde termina el mensaje sin CRC
		for (posicion = 0; posicion < msgByte.length - 1; posicion++){
			// Only the first DLE ETX pair counts, since a CRC failure there throws instead of
			// scanning on. For example, the frame 16 2 p p p p p p 16 3 x x matches at index 8,
			// giving an end position of 10, the index just past ETX. checkCrc receives that
			// position along with the whole array.
			if (msgByte[posicion] == 16 && msgByte[posicion + 1] == 3) {
				final_byte_posicion = posicion + 2;
				if (RedCLSPupUtils.checkCrc(msgByte, final_byte_posicion)) {

					// On success the loop breaks with final_byte_posicion set; every other way out
					// of the loop is a throw.
					Log.i("RedCLSPupProcessingManager","CRC - Correcto");

					break;
				}
				// Reached when checkCrc rejects the first DLE ETX found; later pairs in the array
				// are never tried.
				throw new RedCLSProcesoErroneoException ("response: El CRC del mensaje no es correcto.", 1011);

			}else if (posicion == msgByte.length - 2) {
				throw new RedCLSProcesoErroneoException ("response: No se han encontrado caracteres de final de mensaje.", 1011);
			}

		}

		//Se recoge solo el mensaje cuyo tamaño es final byte posicion eliminandole los DLE STX + DLE ETX
		// Lo hacemos restando 2 para cortar el DLE STX inicial, y restamos otros 2 para hacer lo mismo con el DLE ETX final.
		mensajePup = new byte [final_byte_posicion - 2 - 2];

		// Copies final_byte_posicion - 4 bytes starting at index 2. In the example above, end 10
		// gives a 6-byte payload from frame indices 2 to 7, with the tag in its first four bytes.
		// The earliest possible marker sits at index 2, which gives end 4 and an empty payload.
		System.arraycopy (msgByte, 2, mensajePup, 0, final_byte_posicion - 2 - 2);

		//Recogemos la cabecera en una variable para hacer mas facil el uso
		byte[] mensajeCabecera = new byte[4];
		// A payload shorter than four bytes, including the empty one, makes this copy throw
		// ArrayIndexOutOfBoundsException rather than a code-1011 error.
		System.arraycopy (mensajePup, 0, mensajeCabecera, 0, 4);


		//Parseamos el Mensaje con el TAG recibido
		String tag = new String(mensajeCabecera);
		// parseInt reads the four characters as a signed decimal, so leading zeros vanish: "0040"
		// becomes 40 before being compared with the RedCLSPupUtils constants. Case labels require
		// those constants to be compile-time int constants. There is no default, so an unknown tag
		// leaves mensaje empty.
		switch (Integer.parseInt(tag)) {
			case RedCLSPupUtils.MSG0010:
				mensaje = parseMsg0010(config, mensajePup);
				break;
			case RedCLSPupUtils.MSG0040:
				mensaje = parseMsg0040(config, mensajePup);
				break;
			case RedCLSPupUtils.MSG0100:
				mensaje = parseMsg0100(config, mensajePup);
				break;
			case RedCLSPupUtils.MSG0101:
				mensaje = parseMsg0101(config, mensajePup);
				break;
			case RedCLSPupUtils.MSG0102:
				mensaje = parseMsg0102(config, mensajePup);
				break;
			case RedCLSPupUtils.MSG0200:
				mensaje = parseMsg0200(config, mensajePup);
				break;
			case RedCLSPupUtils.MSG0300:
				mensaje = parseMsg0300(config, mensajePup);
				break;
			case RedCLSPupUtils.MSG0320:
				mensaje = parseMsg0320(config, mensajePup);
				break;
			case RedCLSPupUtils.MSG0400:
				mensaje = parseMsg0400(config, mensajePup);
				break;
			case RedCLSPupUtils.MSG1010:
				mensaje = parseMsg1010(config, mensajePup);
				break;
			case RedCLSPupUtils.MSG1011:
				mensaje = parseMsg1011(config, mensajePup);
				break;
			case RedCLSPupUtils.MSG1012:
				mensaje = parseMsg1012(config, mensajePup);
				break;
			case RedCLSPupUtils.MSG1013:
				mensaje = parseMsg1013(config, mensajePup);
				break;
			case RedCLSPupUtils.MSG2010:
				mensaje = parseMsg2010(config, mensajePup);
				break;
			case RedCLSPupUtils.MSG2011:
				mensaje = parseMsg2011(config, mensajePup);
				break;
			case RedCLSPupUtils.MSG2012:
				mensaje = parseMsg2012(config, mensajePup);
				break;
			case RedCLSPupUtils.MSG2013:
				mensaje = parseMsg2013(config, mensajePup);
				break;
			case RedCLSPupUtils.MSG3010:
				mensaje = parseMsg3010(config, mensajePup);
				break;
			case RedCLSPupUtils.MSG4011:
				mensaje = parseMsg4011(config, mensajePup);
				break;
			case RedCLSPupUtils.MSG4012:
				mensaje = parseMsg4012(config, mensajePup);
				break;
			case RedCLSPupUtils.MSG4013:
				mensaje = parseMsg4013(config, mensajePup);
				break;
		}
		// An empty string here means no case matched, which the caller cannot tell apart from a
		// parser that itself returned empty text.
		return mensaje;
	}


	/**
	 * Every parseMsg method follows this shape: the whole payload, tag bytes included, goes
	 * unchanged to the selected parser, and its String is returned. Only the version-to-parser
	 * mapping and the error text vary.
	 */
	private static String parseMsg0010(RedCLSConfigurationPinPadData config,byte[] mensajePup) throws RedCLSProcesoErroneoException{

		String mensaje;

		switch (config.getPupVersion()){

			case 14:
				mensaje = Pup14Parser.parseMsg0010(mensajePup);
				break;

			case 15:
				mensaje = PupResponseParser.parseMsg0010(mensajePup);
				break;

			case 16:
				mensaje = Pup16Parser.parseMsg0010(mensajePup);
				break;

			case 182:
				mensaje= Pup182Parser.parseMsg0010(mensajePup);
				break;

			default:
				// The error text starts with ResponseProccess, unlike the GenerationMSG prefix
				// used when building messages, though both use code 1020.
				throw new RedCLSProcesoErroneoException("ResponseProccess: PUP Version Incorrect", 1020);

		}
		return mensaje;
	}


	private static String parseMsg0040 (RedCLSConfigurationPinPadData config,byte[] mensajePup) throws RedCLSProcesoErroneoException {

		String mensaje;

		switch (config.getPupVersion()){

			case 14:
				mensaje = Pup14Parser.parseMsg0040(mensajePup);
				break;

			case 15:
				mensaje = PupResponseParser.parseMsg0040(mensajePup);
				break;

			case 16:
				mensaje = Pup16Parser.parseMsg0040(mensajePup);
				break;

			case 182:
				mensaje= Pup182Parser.parseMsg0040(mensajePup);
				break;

			default:
				throw new RedCLSProcesoErroneoException("ResponseProccess: PUP Version Incorrect", 1020);
		}
		
		return mensaje;
	}


	/**
	 * Version 15 uses PupResponseParser.parseStatusMessage rather than a parseMsg0100 method; the
	 * other versions follow the usual naming.
	 */
	private static String parseMsg0100(RedCLSConfigurationPinPadData config,byte[] mensajePup) throws RedCLSProcesoErroneoException {

		String mensaje;

		switch (config.getPupVersion()){

			case 14:
				mensaje = Pup14Parser.parseMsg0100(mensajePup);
				break;

			case 15:
				mensaje = PupResponseParser.parseStatusMessage(mensajePup);
				break;

			case 16:
				mensaje = Pup16Parser.parseMsg0100(mensajePup);
				break;

			case 182:
				mensaje= Pup182Parser.parseMsg0100(mensajePup);
				break;

			default:
				throw new RedCLSProcesoErroneoException("ResponseProccess: PUP Version Incorrect", 1020);

		}
		return mensaje;

	}


	private static String parseMsg0101(RedCLSConfigurationPinPadData config,byte[] mensajePup) throws RedCLSProcesoErroneoException {

		String mensaje;

		switch (config.getPupVersion()){

			case 14:
				mensaje = Pup14Parser.parseMsg0101(mensajePup);
				break;

			case 15:
				mensaje = PupResponseParser.parseMsg0101(mensajePup);
				break;

			case 16:
				mensaje = Pup16Parser.parseMsg0101(mensajePup);
				break;

			case 182:
				mensaje= Pup182Parser.parseMsg0101(mensajePup);
				break;

			default:
				throw new RedCLSProcesoErroneoException("ResponseProccess: PUP Version Incorrect", 1020);

		}
		return mensaje;

	}


	/**
	 * Version 15 uses parseResponseMessage here, the second case where the PupResponseParser
	 * method name does not follow the tag.
	 */
	private static String parseMsg0102(RedCLSConfigurationPinPadData config,byte[] mensajePup) throws RedCLSProcesoErroneoException {

		String mensaje;

		switch (config.getPupVersion()){

			case 14:
				mensaje = Pup14Parser.parseMsg0102(mensajePup);
				break;

			case 15:
				mensaje = PupResponseParser.parseResponseMessage(mensajePup);
				break;

			case 16:
				mensaje = Pup16Parser.parseMsg0102(mensajePup);
				break;

			case 182:
				mensaje= Pup182Parser.parseMsg0102(mensajePup);
				break;

			default:
				throw new RedCLSProcesoErroneoException("ResponseProccess: PUP Version Incorrect", 1020);

		}
		return mensaje;
	}


	private static String parseMsg0200 (RedCLSConfigurationPinPadData config,byte[] mensajePup) throws RedCLSProcesoErroneoException {

		String mensaje;

		switch (config.getPupVersion()){

			case 14:
				mensaje = Pup14Parser.parseMsg0200(mensajePup);
				break;

			case 15:
				mensaje = PupResponseParser.parseMsg0200(mensajePup);
				break;

			case 16:
				mensaje = Pup16Parser.parseMsg0200(mensajePup);
				break;

			case 182:
				mensaje= Pup182Parser.parseMsg0200(mensajePup);
				break;

			default:
				throw new RedCLSProcesoErroneoException("ResponseProccess: PUP Version Incorrect", 1020);

		}
		return mensaje;

	}


	private static String parseMsg0300 (RedCLSConfigurationPinPadData config,byte[] mensajePup) throws RedCLSProcesoErroneoException {

		String mensaje;

		switch (config.getPupVersion()){

			case 14:
				mensaje = Pup14Parser.parseMsg0300(mensajePup);
				break;

			case 15:
				mensaje = PupResponseParser.parseMsg0300(mensajePup);
				break;

			case 16:
				mensaje = Pup16Parser.parseMsg0300(mensajePup);
				break;

			case 182:
				mensaje= Pup182Parser.parseMsg0300(mensajePup);
				break;

			default:
				throw new RedCLSProcesoErroneoException("ResponseProccess: PUP Version Incorrect", 1020);

		}
		return mensaje;

	}


	/**
	 * Only version 182 has a parser for this tag. A well-formed frame with this tag under versions
	 * 14, 15 or 16 still ends in code 1020.
	 */
	private static String parseMsg0320 (RedCLSConfigurationPinPadData config,byte[] mensajePup) throws RedCLSProcesoErroneoException {

		String mensaje;

		switch (config.getPupVersion()){
			case 182:
				mensaje= Pup182Parser.parseMsg0320(mensajePup);
				break;

			default:
				throw new RedCLSProcesoErroneoException("ResponseProccess: PUP Version Incorrect", 1020);
		}
		return mensaje;
	}

	
	/**
	 * As with the method above, only version 182 handles this tag; every other version throws
	 * 1020.
	 */
	private static String parseMsg0400 (RedCLSConfigurationPinPadData config,byte[] mensajePup) throws RedCLSProcesoErroneoException {

		String mensaje;

		switch (config.getPupVersion()){

			case 182:
				mensaje= Pup182Parser.parseMsg0400(mensajePup);
				break;

			default:
				throw new RedCLSProcesoErroneoException("ResponseProccess: PUP Version Incorrect", 1020);
		}
		return mensaje;
	}


	/**
	 * Uses the standard four-version routing, with the parseMsg1010 name in every parser.
	 */
	private static String parseMsg1010 (RedCLSConfigurationPinPadData config,byte[] mensajePup) throws RedCLSProcesoErroneoException {

		String mensaje;

		switch (config.getPupVersion()){

			case 14:
				mensaje = Pup14Parser.parseMsg1010(mensajePup);
				break;

			case 15:
				mensaje = PupResponseParser.parseMsg1010(mensajePup);
				break;

			case 16:
				mensaje = Pup16Parser.parseMsg1010(mensajePup);
				break;

			case 182:
				mensaje= Pup182Parser.parseMsg1010(mensajePup);
				break;

			default:
				throw new RedCLSProcesoErroneoException("ResponseProccess: PUP Version Incorrect", 1020);

		}
		return mensaje;

	}


	private static String parseMsg1011 (RedCLSConfigurationPinPadData config,byte[] mensajePup) throws RedCLSProcesoErroneoException {

		String mensaje;

		switch (config.getPupVersion()){

			case 14:
				mensaje = Pup14Parser.parseMsg1011(mensajePup);
				break;

			case 15:
				mensaje = PupResponseParser.parseMsg1011(mensajePup);
				break;

			case 16:
				mensaje = Pup16Parser.parseMsg1011(mensajePup);
				break;

			case 182:
				mensaje= Pup182Parser.parseMsg1011(mensajePup);
				break;

			default:
				throw new RedCLSProcesoErroneoException("ResponseProccess: PUP Version Incorrect", 1020);

		}
		return mensaje;

	}


	/**
	 * This is the third tag handled by version 182 alone; the neighbouring 1011 and 1012 support
	 * all four versions.
	 */
	private static String parseMsg1013 (RedCLSConfigurationPinPadData config,byte[] mensajePup) throws RedCLSProcesoErroneoException {

		String mensaje;

		switch (config.getPupVersion()){
			
			case 182:
				mensaje= Pup182Parser.parseMsg1013(mensajePup);
				break;

			default:
				throw new RedCLSProcesoErroneoException("ResponseProccess: PUP Version Incorrect", 1020);
		}
		return mensaje;

	}


	private static String parseMsg1012(RedCLSConfigurationPinPadData config,byte[] mensajePup) throws RedCLSProcesoErroneoException {

		String mensaje;

		switch (config.getPupVersion()){

			case 14:
				mensaje = Pup14Parser.parseMsg1012(mensajePup);
				break;

			case 15:
				mensaje = PupResponseParser.parseMsg1012(mensajePup);
				break;

			case 16:
				mensaje = Pup16Parser.parseMsg1012(mensajePup);
				break;

			case 182:
				mensaje= Pup182Parser.parseMsg1012(mensajePup);
				break;

			default:
				throw new RedCLSProcesoErroneoException("ResponseProccess: PUP Version Incorrect", 1020);
		}
		return mensaje;

	}


	/**
	 * Tags 2010 through 2013 all use the standard four-version routing, with method names that
	 * match the tag.
	 */
	private static String parseMsg2010(RedCLSConfigurationPinPadData config,byte[] mensajePup) throws RedCLSProcesoErroneoException {

		String mensaje;

		switch (config.getPupVersion()){

			case 14:
				mensaje = Pup14Parser.parseMsg2010(mensajePup);
				break;

			case 15:
				mensaje = PupResponseParser.parseMsg2010(mensajePup);
				break;

			case 16:
				mensaje = Pup16Parser.parseMsg2010(mensajePup);
				break;

			case 182:
				mensaje= Pup182Parser.parseMsg2010(mensajePup);
				break;

			default:
				throw new RedCLSProcesoErroneoException("ResponseProccess: PUP Version Incorrect", 1020);
		}
		return mensaje;

	}


	private static String parseMsg2011(RedCLSConfigurationPinPadData config,byte[] mensajePup) throws RedCLSProcesoErroneoException {

		String mensaje;

		switch (config.getPupVersion()){
			case 14:
				mensaje = Pup14Parser.parseMsg2011(mensajePup);
				break;

			case 15:
				mensaje = PupResponseParser.parseMsg2011(mensajePup);
				break;

			case 16:
				mensaje = Pup16Parser.parseMsg2011(mensajePup);
				break;

			case 182:
				mensaje= Pup182Parser.parseMsg2011(mensajePup);
				break;

			default:
				throw new RedCLSProcesoErroneoException("ResponseProccess: PUP Version Incorrect", 1020);
		}
		return mensaje;

	}


	private static String parseMsg2012(RedCLSConfigurationPinPadData config,byte[] mensajePup) throws RedCLSProcesoErroneoException {

		String mensaje;

		switch (config.getPupVersion()){

			case 14:
				mensaje = Pup14Parser.parseMsg2012(mensajePup);
				break;

			case 15:
				mensaje = PupResponseParser.parseMsg2012(mensajePup);
				break;

			case 16:
				mensaje = Pup16Parser.parseMsg2012(mensajePup);
				break;

			case 182:
				mensaje= Pup182Parser.parseMsg2012(mensajePup);
				break;

			default:
				throw new RedCLSProcesoErroneoException("ResponseProccess: PUP Version Incorrect", 1020);
		}
		return mensaje;

	}


	private static String parseMsg2013(RedCLSConfigurationPinPadData config,byte[] mensajePup) throws RedCLSProcesoErroneoException {

		String mensaje;

		switch (config.getPupVersion()){
			case 14:
				mensaje = Pup14Parser.parseMsg2013(mensajePup);
				break;

			case 15:
				mensaje = PupResponseParser.parseMsg2013(mensajePup);
				break;

			case 16:
				mensaje = Pup16Parser.parseMsg2013(mensajePup);
				break;

			case 182:
				mensaje= Pup182Parser.parseMsg2013(mensajePup);
				break;

			default:
				throw new RedCLSProcesoErroneoException("ResponseProccess: PUP Version Incorrect", 1020);
		}
		return mensaje;

	}

	
	private static String parseMsg3010 (RedCLSConfigurationPinPadData config,byte[] mensajePup) throws RedCLSProcesoErroneoException {

		String mensaje;

		switch (config.getPupVersion()){
			case 14:
				mensaje = Pup14Parser.parseMsg3010(mensajePup);
				break;

			case 15:
				mensaje = PupResponseParser.parseMsg3010(mensajePup);
				break;

			case 16:
				mensaje = Pup16Parser.parseMsg3010(mensajePup);
				break;

			case 182:
				mensaje= Pup182Parser.parseMsg3010(mensajePup);
				break;

			default:
				throw new RedCLSProcesoErroneoException("ResponseProccess: PUP Version Incorrect", 1020);
		}
		return mensaje;
	}


	/**
	 * Tags 4011 to 4013 complete the dispatch table with the same standard routing.
	 */
	private static String parseMsg4011(RedCLSConfigurationPinPadData config,byte[] mensajePup) throws RedCLSProcesoErroneoException {

		String mensaje;

		switch (config.getPupVersion()){
			case 14:
				mensaje = Pup14Parser.parseMsg4011(mensajePup);
				break;

			case 15:
				mensaje = PupResponseParser.parseMsg4011(mensajePup);
				break;

			case 16:
				mensaje = Pup16Parser.parseMsg4011(mensajePup);
				break;

			case 182:
				mensaje= Pup182Parser.parseMsg4011(mensajePup);
				break;

			default:
				throw new RedCLSProcesoErroneoException("ResponseProccess: PUP Version Incorrect", 1020);
		}
		return mensaje;
	}


	private static String parseMsg4012(RedCLSConfigurationPinPadData config,byte[] mensajePup) throws RedCLSProcesoErroneoException {

		String mensaje;

		switch (config.getPupVersion()){

			case 14:
				mensaje = Pup14Parser.parseMsg4012(mensajePup);
				break;

			case 15:
				mensaje = PupResponseParser.parseMsg4012(mensajePup);
				break;

			case 16:
				mensaje = Pup16Parser.parseMsg4012(mensajePup);
				break;

			case 182:
				mensaje= Pup182Parser.parseMsg4012(mensajePup);
				break;

			default:
				throw new RedCLSProcesoErroneoException("ResponseProccess: PUP Version Incorrect", 1020);

		}
		return mensaje;
	}


	private static String parseMsg4013(RedCLSConfigurationPinPadData config,byte[] mensajePup) throws RedCLSProcesoErroneoException {

		String mensaje;

		switch (config.getPupVersion()){

			case 14:
				mensaje = Pup14Parser.parseMsg4013(mensajePup);
				break;

			case 15:
				mensaje = PupResponseParser.parseMsg4013(mensajePup);
				break;

			case 16:
				mensaje = Pup16Parser.parseMsg4013(mensajePup);
				break;

			case 182:
				mensaje= Pup182Parser.parseMsg4013(mensajePup);
				break;

			default:
				throw new RedCLSProcesoErroneoException("ResponseProccess: PUP Version Incorrect", 1020);
		}
		return mensaje;
	}



	/**
	 * Routes by version in the same way as the parse methods. Its error text begins with
	 * isConfirmation, so the source is visible, though the code is still 1020.
	 */
	public static boolean isConfirmation (RedCLSConfigurationPinPadData config,byte[] mensajePup) throws RedCLSProcesoErroneoException {

		boolean esMensajeConfirmacion;

		switch (config.getPupVersion()){
			case 14:
				esMensajeConfirmacion = Pup14Parser.isConfirmation(mensajePup);
				break;

			case 15:
				esMensajeConfirmacion = PupResponseParser.isConfirmation(mensajePup);
				break;

			case 16:
				esMensajeConfirmacion = Pup16Parser.isConfirmation(mensajePup);
				break;

			case 182:
				esMensajeConfirmacion = Pup182Parser.isConfirmation(mensajePup);
				break;

			default:
				throw new RedCLSProcesoErroneoException("isConfirmation: PUP Version Incorrect", 1020);
		}
		return esMensajeConfirmacion;

	}

	/**
	 * Needs no configuration and always consults Pup14Parser, so the configured version plays no
	 * part. The default-branch error of the two-argument form cannot occur here.
	 */
	public static boolean isConfirmation (byte[] mensajePup) throws RedCLSProcesoErroneoException {

		return Pup14Parser.isConfirmation(mensajePup);

	}

}
