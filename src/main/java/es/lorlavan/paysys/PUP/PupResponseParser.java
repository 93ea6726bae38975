/*
 * Parses a received message, given as bytes that begin with its 4-character ID, into tag/value
 * pairs and passes both lists to the inherited buildResponse. A FieldRange cursor walks the fields
 * in a fixed order, and each value is cut with recuperaStringPosiciones from the cursor's start
 * and end. Between reads, nextField is called with either a constant or a length parsed from an
 * earlier field. A non-numeric length field therefore throws NumberFormatException.
 * parseResponseMessage also decides from the '@' count whether a signature block is present.
 */
package es.lorlavan.paysys.PUP;

import java.util.ArrayList;

class PupResponseParser extends Pup14Parser {

	public static String parseStatusMessage(byte[] msg) {
		ArrayList<String> arrayTags = new ArrayList<String>();
		ArrayList<String> arrayValores = new ArrayList<String>();

		// Covers bytes 0 to 3, the ID, since recuperaStringPosiciones treats both ends as
		// inclusive.
		FieldRange range = new FieldRange(0, 3);

		arrayTags.add("id");
		arrayValores.add(RedCLSPupUtils.recuperaStringPosiciones(msg,range.getStart(),range.getEnd()));
		nextField(range, 4);

		arrayTags.add("longitud");
		arrayValores.add(RedCLSPupUtils.recuperaStringPosiciones(msg,range.getStart(),range.getEnd()));
		nextField(range, 1);

		arrayTags.add("contactless");
		arrayValores.add(RedCLSPupUtils.recuperaStringPosiciones(msg,range.getStart(),range.getEnd()));
		nextField(range, 2);

		arrayTags.add("lbin");
		arrayValores.add(RedCLSPupUtils.recuperaStringPosiciones(msg,range.getStart(),range.getEnd()));
		// lbin is read twice from the same range, once as text for the output and once as an int.
		// For example "06" becomes 6, which is passed to nextField before bin is read.
		int lbin = Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(msg,range.getStart(),range.getEnd()));
		nextField(range, lbin);

		arrayTags.add("bin");
		arrayValores.add(RedCLSPupUtils.recuperaStringPosiciones(msg,range.getStart(),range.getEnd()));
		nextField(range, 3);

		arrayTags.add("codigoservicio");
		arrayValores.add(RedCLSPupUtils.recuperaStringPosiciones(msg,range.getStart(),range.getEnd()));
		nextField(range, 1);

		arrayTags.add("cifrado");
		arrayValores.add(RedCLSPupUtils.recuperaStringPosiciones(msg,range.getStart(),range.getEnd()));
		nextField(range, 1);

		arrayTags.add("idclave");
		arrayValores.add(RedCLSPupUtils.recuperaStringPosiciones(msg,range.getStart(),range.getEnd()));
		nextField(range, 4);

		arrayTags.add("lpeta");
		arrayValores.add(RedCLSPupUtils.recuperaStringPosiciones(msg,range.getStart(),range.getEnd()));
		// Same pattern: the parsed lpeta is the step taken before peta is read.
		int lpeta = Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(msg,range.getStart(),range.getEnd()));
		nextField(range, lpeta);

		arrayTags.add("peta");
		arrayValores.add(RedCLSPupUtils.recuperaStringPosiciones(msg,range.getStart(),range.getEnd()));
		nextField(range, 4);

		arrayTags.add("estado");
		arrayValores.add(RedCLSPupUtils.recuperaStringPosiciones(msg,range.getStart(),range.getEnd()));
		// Step 30 precedes codigosaccion, the last field read; nothing is advanced after it.
		nextField(range, 30);

		arrayTags.add("codigosaccion");
		arrayValores.add(RedCLSPupUtils.recuperaStringPosiciones(msg,range.getStart(),range.getEnd()));

		return buildResponse(arrayTags,arrayValores);
	}


	public static String parseResponseMessage(byte[] msg) {
		// The bytes are decoded with the default charset only to count '@'. Exactly two marks a
		// certificate block; zero, one, or three or more mean none.
		String msgEnString = new String(msg);
		int contadorArroba = 0;
		for (int i = 0; i < msgEnString.length(); i++) {
			if (msgEnString.charAt(i) == '@') contadorArroba++;
		}
		boolean includeCertificate = contadorArroba == 2;

		ArrayList<String> arrayTags = new ArrayList<>();
		ArrayList<String> arrayValores = new ArrayList<>();
		FieldRange range = new FieldRange(0, 3);

		arrayTags.add("id");
		arrayValores.add(RedCLSPupUtils.recuperaStringPosiciones(msg,range.getStart(),range.getEnd()));
		nextField(range, 4);

		arrayTags.add("longitud");
		arrayValores.add(RedCLSPupUtils.recuperaStringPosiciones(msg,range.getStart(),range.getEnd()));
		nextField(range, 1);

		arrayTags.add("contactless");
		arrayValores.add(RedCLSPupUtils.recuperaStringPosiciones(msg,range.getStart(),range.getEnd()));
		nextField(range, 2);

		arrayTags.add("lbin");
		arrayValores.add(RedCLSPupUtils.recuperaStringPosiciones(msg,range.getStart(),range.getEnd()));
		int lbin = Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(msg,range.getStart(),range.getEnd()));
		nextField(range, lbin);

		arrayTags.add("bin");
		arrayValores.add(RedCLSPupUtils.recuperaStringPosiciones(msg,range.getStart(),range.getEnd()));
		nextField(range, 3);

		arrayTags.add("codigoservicio");
		arrayValores.add(RedCLSPupUtils.recuperaStringPosiciones(msg,range.getStart(),range.getEnd()));
		nextField(range, 1);

		arrayTags.add("cifradopistas");
		arrayValores.add(RedCLSPupUtils.recuperaStringPosiciones(msg,range.getStart(),range.getEnd()));
		nextField(range, 1);

		arrayTags.add("idclave");
		arrayValores.add(RedCLSPupUtils.recuperaStringPosiciones(msg,range.getStart(),range.getEnd()));
		nextField(range, 4);

		arrayTags.add("lrespa");
		arrayValores.add(RedCLSPupUtils.recuperaStringPosiciones(msg,range.getStart(),range.getEnd()));
		int lrespa = Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(msg,range.getStart(),range.getEnd()));
		nextField(range, lrespa);

		arrayTags.add("respa");
		arrayValores.add(RedCLSPupUtils.recuperaStringPosiciones(msg,range.getStart(),range.getEnd()));
		nextField(range, 4);

		arrayTags.add("estado");
		arrayValores.add(RedCLSPupUtils.recuperaStringPosiciones(msg,range.getStart(),range.getEnd()));
		nextField(range, 30);

		arrayTags.add("codigosaccion");
		arrayValores.add(RedCLSPupUtils.recuperaStringPosiciones(msg,range.getStart(),range.getEnd()));
		// numerocifrado is the last field common to both layouts.
		nextField(range, 6);

		arrayTags.add("numerocifrado");
		arrayValores.add(RedCLSPupUtils.recuperaStringPosiciones(msg,range.getStart(),range.getEnd()));

		// Two advances with no read in between pass over a field that is not stored, then
		// tipoinformacion is read. longitudfirma is parsed and used as the step to firma.
		if (includeCertificate) {
			nextField(range, 1);
			nextField(range, 4);

			arrayTags.add("tipoinformacion");
			arrayValores.add(RedCLSPupUtils.recuperaStringPosiciones(msg,range.getStart(),range.getEnd()));
			nextField(range, 4);

			arrayTags.add("longitudfirma");
			arrayValores.add(RedCLSPupUtils.recuperaStringPosiciones(msg,range.getStart(),range.getEnd()));
			int longitudFirma = Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(msg,range.getStart(),range.getEnd()));
			nextField(range, longitudFirma);

			arrayTags.add("firma");
			arrayValores.add(RedCLSPupUtils.recuperaStringPosiciones(msg,range.getStart(),range.getEnd()));
		}

		// Both branches advance twice more without storing anything. hasField then decides whether
		// proprietary data follows; if not, the result ends at numerocifrado or firma.
		nextField(range, 1);
		nextField(range, 2);

		boolean hayDatosPropietarios = hasField(msg, range);
		if(hayDatosPropietarios) {
			arrayTags.add("ldatospropietarios");
			arrayValores.add(RedCLSPupUtils.recuperaStringPosiciones(msg,range.getStart(),range.getEnd()));
			// ldatospropietarios sets the step to datospropietarios, just as lbin does for bin.
			int ldatosPropietarios = Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(msg,range.getStart(),range.getEnd()));
			nextField(range, ldatosPropietarios);

			arrayTags.add("datospropietarios");
			arrayValores.add(RedCLSPupUtils.recuperaStringPosiciones(msg,range.getStart(),range.getEnd()));

			nextField(range, msg.length - range.getEnd() - 1);
		}
		return buildResponse(arrayTags,arrayValores);
	}

}
