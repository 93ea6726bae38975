/*
 * Shared constants and helpers for the framed protocol: control codes, message IDs, two CRC-16
 * routines, frame delimiters, CRC checking of received frames, byte-range extraction and zero
 * padding. The builders frame bodies with DlSx and DlEx or DlEb and checksum them with crc16Utf8
 * or CRC16Telecarga. checkCrc recomputes CRC16Telecarga over a received frame and compares it with
 * the two bytes that follow, high byte first.
 */
package es.lorlavan.paysys.PUP;

import es.lorlavan.paysys.Utils.Log;

import java.nio.charset.StandardCharsets;

public class RedCLSPupUtils {

	public static final int PUPv14 = 14;
	public static final int PUPv15 = 15;
	public static final int PUPv16 = 16;
	public static final int PUPv18 = 182;

	public static final int MSG0010 = 10;
	public static final int MSG0040 = 40;
	public static final int MSG0060 = 60;
	public static final int MSG0080 = 80;
	public static final int MSG0100 = 100;
	public static final int MSG0101 = 101;
	public static final int MSG0102 = 102;
	public static final int MSG0110 = 110;
	public static final int MSG0200 = 200;
	public static final int MSG0300 = 300;
	public static final int MSG0320 = 320;
	public static final int MSG0400 = 400;

	public static final int MSG1012 = 1012;
	public static final int MSG1010 = 1010;
	public static final int MSG1011 = 1011;
	public static final int MSG1013 = 1013;

	public static final int MSG2010 = 2010;
	public static final int MSG2011 = 2011;
	public static final int MSG2012 = 2012;
	public static final int MSG2013 = 2013;

	public static final int MSG3010 = 3010;

	public static final int MSG4011 = 4011;
	public static final int MSG4012 = 4012;
	public static final int MSG4013 = 4013;

	/**
	 * A frame is DLE STX, the body, DLE ETX (or DLE and code 23), then two CRC bytes.
	 */
	public static final int DLE = 16;
	public static final int STX = 2;
	public static final int ETX = 3;
	public static final int ACK = 6;
	public static final int NAK = 21;

	public static final int SEPARADOR_DATOS_VISOR = 37;

	public static final int ACTUALIZACION_PARAMETROS_CORRECTA = 1;

	public static final int ESTADO_0_INICIO_TELECARGA_ACEPTADA = 0;
	public static final int ESTADO_1_REINICIO_TELECARGA_ACEPTADA = 1;
	public static final int ESTADO_2_RESERVADO = 2;
	public static final int ESTADO_3_TELECARGA_RECHAZADA = 3;

	public static final int CONFIRMACION_TELECARGA_CORRECTA = 1;

	public static final int ESTADO_1010_LECTURA_ESPERANDO_LECTURA = 0;
	public static final int ESTADO_1010_LECTURA_MENSAJE_INCORRECTO = 1;
	public static final int ESTADO_1010_LECTURA_IMPORTE_CORRECTO = 2;
	public static final int ESTADO_1010_LECTURA_PINPAD_SIN_INICIALIZAR = 3;
	public static final int ESTADO_1010_LECTURA_PINPAD_NO_OPERATIVO = 9;

	public static final int ESTADO_0100_PETICION_REALIZADA = 0;
	public static final int ESTADO_0100_TARJETA_NO_VALIDA = 1;
	public static final int ESTADO_0100_OPERACION_CANCELADA = 2;
	public static final int ESTADO_0100_APLICACION_INCORRECTA = 3;
	public static final int ESTADO_0100_OPERACION_DENEGADA = 4;

	public static final int CONFIRMACION_ENTRADA_MANUAL_MENSAJE_RECIBIDO_CORRECTAMENTE = 1;

	public static final int CONFIRMACION_BANDA_LECTURA_CORRECTA = 1;

	public static final int ERROR_PROCESS = 99;

	// CRC-16 (polinomio 0x1021, valor inicial 0) sobre los bytes UTF-8
	static int crc16Utf8(char[] array) {
		// Bits are fed most significant first, and the polynomial is XORed in when the outgoing
		// top bit differs from the data bit. The accumulator grows past 16 bits, so only the final
		// mask yields the CRC.
		long wCrc = 0x0000;
		long ulgpoly = 0x1021;

		String str = new String(array);
		byte[] message = str.getBytes(StandardCharsets.UTF_8);
		for (byte b : message) {
			int i;
			boolean c15;
			boolean bit;
			for (i = 0; i < 8; i++) {
				bit = ((b >> (7-i) & 0x1) == 1);
				c15 = ((wCrc >> 15 & 0x1) == 1);
				wCrc <<= 1;
				if (c15 ^ bit) wCrc ^= ulgpoly;
			}
		}
		return (int) wCrc & 0xFFFF;
	}

	/**
	 * Same bitwise CRC as crc16Utf8 but over ISO-8859-1 bytes with an int accumulator, so both
	 * give the same value for ASCII input. Bytes decoded as ISO-8859-1 map back one to one and are
	 * checksummed unchanged.
	 */
	public static int CRC16Telecarga(char[] array) {
		int wCrc = 0x0000;
		int ulgpoly = 0x1021;

		String str = new String(array);
		byte[] message = str.getBytes(StandardCharsets.ISO_8859_1);
		for (byte b : message) {
			int i;
			boolean c15;
			boolean bit;
			for (i = 0; i < 8; i++) {
				bit = ((b >> (7-i) & 0x1) == 1);
				c15 = ((wCrc >> 15 & 0x1) == 1);
				wCrc <<= 1;
				if (c15 ^ bit) wCrc ^= ulgpoly;
			}
		}
		return wCrc & 0xFFFF;
	}

	/**
	 * sizeSinCrc is the frame length before the CRC, counting DLE STX. The CRC is recomputed over
	 * bytes 2 to sizeSinCrc-1 and must match the two bytes at sizeSinCrc.
	 */
	static boolean checkCrc(byte[] msg, int sizeSinCrc) {

		// Rejects sizes that leave no room for the header or for two CRC bytes; a 10-byte array
		// accepts sizeSinCrc from 2 to 8.
		if (msg == null || sizeSinCrc < 2 || sizeSinCrc > msg.length - 2) {
			Log.i("redCLSMSGTratamientoRepuesta","CRC - Incorrecto");
			return false;
		}

		boolean crc = true;
		byte[] aCheck = new byte[sizeSinCrc-2];
		byte[] aCompare = new byte[2];

		System.arraycopy(msg, 2, aCheck, 0, sizeSinCrc-2);
		System.arraycopy(msg, sizeSinCrc, aCompare, 0, 2);

		try {
			int crcCalculado = CRC16Telecarga(new String(aCheck, StandardCharsets.ISO_8859_1).toCharArray());
			int n = 2;
			byte[] crcCalc = new byte[n];
			// crcCalc holds the low byte at index 0, so the comparison reads it backwards to match
			// the high-first order on the wire.
			for (int i = 0; i < n; i++) crcCalc[i] = (byte) ((crcCalculado >> 8 * i) & 0xFF);
			for (int i = 0; i < n; i++) {
				if (aCompare[i]!=crcCalc[n-i-1]) {
					crc = false;
					Log.i("redCLSMSGTratamientoRepuesta","CRC - Incorrecto");
				}
			}
		} catch (Exception e){
			Log.e("RedCLSPupUtils comprobarCRC","error comprobando CRC");
		}
		return crc;
	}

	/**
	 * Inclusive at both ends and clamped to the array: desde 0 and hasta 3 give the first four
	 * bytes, and a range past the end is cut short or yields "". Bytes are decoded with the
	 * default charset.
	 */
	public static String recuperaStringPosiciones(byte[] mensaje, int desde, int hasta) {
		int inicio = Math.max(desde, 0);
		int fin = Math.min(hasta, mensaje.length - 1);
		if (fin < inicio) {
			return "";
		}
		byte[] retornaDato = new byte[fin-inicio+1];
		System.arraycopy(mensaje, inicio, retornaDato, 0, fin-inicio+1);
		return new String(retornaDato);
	}

	public static String recuperaStringIdMsg(byte[] mensaje) {
		// Positions 2 to 5 hold the 4-digit ID just after DLE STX.
		return recuperaStringPosiciones(mensaje,2,5);
	}

	/**
	 * Returns the index of the first DLE immediately followed by ETX, or -1.
	 */
	static int indexOfDleEtx(byte[] msg) {
		for(int i=0;i<msg.length-1;i++) {
			if(msg[i]==DLE && msg[i+1]==ETX) return i;
		}
		return -1;
	}

	public static String recuperaMsgSinCabeceras(byte[] mensaje) {
		int	lenDatos = indexOfDleEtx(mensaje);
		// Returns the bytes between the two-byte header and the first DLE ETX. A missing
		// terminator, or one at index 2 or lower, gives an empty string.
		if(lenDatos>0 && lenDatos-2>0) {
			byte[] datosSinCabeceras = new byte[indexOfDleEtx(mensaje) - 2];
			System.arraycopy(mensaje, 2, datosSinCabeceras, 0, indexOfDleEtx(mensaje) - 2);
			return new String(datosSinCabeceras);
		} else {
			return new String(new byte[0]);
		}
	}

	/**
	 * Left-pads with '0' up to tamano and never truncates: ("7",4) gives "0007", and ("12345",4)
	 * stays "12345".
	 */
	public static String completarCerosIzquierda(String str, int tamano) {
		StringBuilder strBuilder = new StringBuilder(str);
		String ceros = "0";
		while (strBuilder.length() < tamano) {
			strBuilder.insert(0, ceros);
		}
		return strBuilder.toString();
	}

	public static String DlSx() {
		char[] parteDatos = new char[2];
		parteDatos[0] = DLE;
		parteDatos[1] = STX;
		return new String(parteDatos);
	}

	public static String DlEx() {
		char[] parteDatos = new char[2];
		parteDatos[0] = DLE;
		parteDatos[1] = ETX;
		return new String(parteDatos);
	}

	public static String DlEb() {
		char[] parteDatos = new char[2];
		parteDatos[0] = DLE;
		// Code 23 takes ETX's place in the terminator that encoders use when isEtb is true.
		parteDatos[1] = 23;
		return new String(parteDatos);
	}

	public static int longitudCabecerasYCrc() {
		// Two bytes each for DLE STX, the closing DLE pair and the CRC.
		return 2+2+2;
	}

	/**
	 * The largest length up to max at which datos can be cut without ending inside a multi-byte
	 * UTF-8 character; the fragment senders cut their blocks there.
	 */
	public static int corteSinPartirCaracter(byte[] datos, int max) {
		// datos[max] is read, so max must be below datos.length. The loop steps back over 10xxxxxx
		// continuation bytes: for 'a', 0xC3, 0xA9 and max 2 it returns 1, cutting before the
		// two-byte character.
		while (max > 0 && (datos[max] & 0xC0) == 0x80) {
			max--;
		}
		return max;
	}

}
