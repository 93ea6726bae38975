package es.lorlavan.paysys.PUP;

import java.util.ArrayList;

/**
 * Parses the payload of a PinPad message (frame without DLE STX, DLE ETX and CRC) for PUP version
 * 14 into "<tag>value</tag>" text read with RedCLSXmlParser.parserCampoRespuesta. Every message
 * starts with id(4) and longitud(4); the fields after them are listed in the CAMPOS_ tables as
 * "name:width", where width "*" takes the value of the field before it (lbin sets bin, as in
 * PupResponseParser). The data block "@NNN..." that closes a message is not returned.
 */
public class Pup14Parser {

	/** 2010: PinPad identity, PUP version (body chars 42-43 "00" for 16), buffer and key compartments. */
	public static final String[] CAMPOS_2010 = {"fabricante:4", "modelo:4", "numserie:10", "versionsoft:8",
			"nombresoft:8", "versionpup:4", "buffer:4", "clavepublica:3", "cajones:2"};
	/** One key compartment of 2010, repeated "cajones" times; its tags carry the index 0, 1... */
	public static final String[] CAMPOS_CAJON = {"numcajon:2", "versionCI:4", "VCCdelaCI:6", "VCCdelaCA:6",
			"VCCdelaCTC:6", "VCCdeClavePin:6", "indiceCPin:2"};
	public static final String[] CAMPOS_2011 = {"contador:4"};
	public static final String[] CAMPOS_1010 = {"estadolectura:1"};
	public static final String[] CAMPOS_1012 = {"seleccionrealizada:1"};
	public static final String[] CAMPOS_2013 = {"indicadorproceso:3"};
	public static final String[] CAMPOS_3010 = {"datosActualizados:1"};
	public static final String[] CAMPOS_4011 = {"estado:1"};
	public static final String[] CAMPOS_4013 = {"confirmation:1"};
	/** Stripe read. */
	public static final String[] CAMPOS_0010 = {"contactless:1", "cifrado:1", "lpista1:2", "pista1:*", "lpista2:2", "pista2:*"};
	/** Signature. */
	public static final String[] CAMPOS_0040 = {"longitudFirma:4", "firma:*"};
	/** Chip card: the layout of PupResponseParser.parseStatusMessage. */
	public static final String[] CAMPOS_0100 = {"contactless:1", "lbin:2", "bin:*", "codigoservicio:3", "cifrado:1",
			"idclave:1", "lpeta:4", "peta:*", "estado:4", "codigosaccion:30"};
	/** Manual entry. */
	public static final String[] CAMPOS_0200 = {"cifradotarjeta:1", "numerotarjeta:19", "caducidad:4"};
	/** Private card read. */
	public static final String[] CAMPOS_0300 = {"tipotarjeta:1", "cifrado:1", "lpista1:3", "pista1:*", "lpista2:3", "pista2:*"};

	static void nextField(FieldRange range, int width) {
		range.setStart(range.getEnd() + 1);
		range.setEnd(range.getStart() + width - 1);
	}

	static boolean hasField(byte[] msg, FieldRange range) {
		return range.getStart() <= range.getEnd() && range.getEnd() < msg.length;
	}

	static String buildResponse(ArrayList<String> tags, ArrayList<String> values) {
		StringBuilder response = new StringBuilder();
		for (int i = 0; i < tags.size(); i++) {
			response.append('<').append(tags.get(i)).append('>').append(values.get(i))
					.append("</").append(tags.get(i)).append('>');
		}
		return response.toString();
	}

	/**
	 * Reads the fields of campos after range, naming each tag with sufijo appended.
	 */
	static void readFields(byte[] msg, FieldRange range, String[] campos, String sufijo,
			ArrayList<String> tags, ArrayList<String> values) {
		String anterior = "0";
		for (String campo : campos) {
			String ancho = campo.substring(campo.indexOf(':') + 1);
			nextField(range, ancho.equals("*") ? Integer.parseInt(anterior.trim()) : Integer.parseInt(ancho));
			anterior = RedCLSPupUtils.recuperaStringPosiciones(msg, range.getStart(), range.getEnd());
			tags.add(campo.substring(0, campo.indexOf(':')) + sufijo);
			values.add(anterior);
		}
	}

	static String parseFields(byte[] msg, String[] campos) {
		ArrayList<String> tags = new ArrayList<String>();
		ArrayList<String> values = new ArrayList<String>();
		FieldRange range = readHeader(msg, tags, values);
		readFields(msg, range, campos, "", tags, values);
		return buildResponse(tags, values);
	}

	/**
	 * Reads id(4) and longitud(4), leaving range on longitud.
	 */
	static FieldRange readHeader(byte[] msg, ArrayList<String> tags, ArrayList<String> values) {
		FieldRange range = new FieldRange(0, 3);
		tags.add("id");
		values.add(RedCLSPupUtils.recuperaStringPosiciones(msg, range.getStart(), range.getEnd()));
		nextField(range, 4);
		tags.add("longitud");
		values.add(RedCLSPupUtils.recuperaStringPosiciones(msg, range.getStart(), range.getEnd()));
		return range;
	}

	static String parseMsg0010(byte[] msg) {
		return parseFields(msg, CAMPOS_0010);
	}

	static String parseMsg0040(byte[] msg) {
		return parseFields(msg, CAMPOS_0040);
	}

	static String parseMsg0100(byte[] msg) {
		return parseFields(msg, CAMPOS_0100);
	}

	static String parseMsg0101(byte[] msg) {
		return PupResponseParser.parseResponseMessage(msg);
	}

	static String parseMsg0102(byte[] msg) {
		return PupResponseParser.parseResponseMessage(msg);
	}

	static String parseMsg0200(byte[] msg) {
		return parseFields(msg, CAMPOS_0200);
	}

	static String parseMsg0300(byte[] msg) {
		return parseFields(msg, CAMPOS_0300);
	}

	static String parseMsg1010(byte[] msg) {
		return parseFields(msg, CAMPOS_1010);
	}

	static String parseMsg1011(byte[] msg) {
		return parseFields(msg, CAMPOS_1010);
	}

	static String parseMsg1012(byte[] msg) {
		return parseFields(msg, CAMPOS_1012);
	}

	static String parseMsg2010(byte[] msg) {
		ArrayList<String> tags = new ArrayList<String>();
		ArrayList<String> values = new ArrayList<String>();
		FieldRange range = readHeader(msg, tags, values);
		readFields(msg, range, CAMPOS_2010, "", tags, values);
		int cajones = Integer.parseInt(values.get(values.size() - 1).trim());
		for (int i = 0; i < cajones; i++) {
			readFields(msg, range, CAMPOS_CAJON, Integer.toString(i), tags, values);
		}
		return buildResponse(tags, values);
	}

	static String parseMsg2011(byte[] msg) {
		return parseFields(msg, CAMPOS_2011);
	}

	/**
	 * 2012 goes back to iTPVPC whole; only its id is read.
	 */
	static String parseMsg2012(byte[] msg) {
		return parseFields(msg, new String[0]);
	}

	static String parseMsg2013(byte[] msg) {
		return parseFields(msg, CAMPOS_2013);
	}

	static String parseMsg3010(byte[] msg) {
		return parseFields(msg, CAMPOS_3010);
	}

	static String parseMsg4011(byte[] msg) {
		return parseFields(msg, CAMPOS_4011);
	}

	static String parseMsg4012(byte[] msg) {
		return parseFields(msg, CAMPOS_4011);
	}

	static String parseMsg4013(byte[] msg) {
		return parseFields(msg, CAMPOS_4013);
	}

	/**
	 * A block of a fragmented message is confirmed with DLE ACK and refused with DLE NAK.
	 */
	static boolean isConfirmation(byte[] msg) {
		return msg != null && msg.length > 1 && msg[0] == RedCLSPupUtils.DLE && msg[1] == RedCLSPupUtils.ACK;
	}
}
