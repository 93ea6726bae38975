package es.lorlavan.paysys.Utils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Cliente SNTP (RFC 4330) sobre UDP, puerto 123. requestTime pide la hora a un servidor y
 * getNtpTime devuelve la hora obtenida (milisegundos desde 1970) corregida con el retardo
 * de la peticion.
 */
public class SntpClient {

	private static final String TAG = "SntpClient";
	private static final int NTP_PORT = 123;
	private static final int NTP_PACKET_SIZE = 48;
	private static final int NTP_MODE_CLIENT = 3;
	private static final int NTP_VERSION = 3;
	private static final int TRANSMIT_TIME_OFFSET = 40;
	private static final int TIMEOUT_MS = 5000;
	// Segundos entre 1900 (epoca NTP) y 1970
	private static final long OFFSET_1900_TO_1970 = 2208988800L;

	private long ntpTime;

	public boolean requestTime(String host) {
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.setSoTimeout(TIMEOUT_MS);
			InetAddress address = InetAddress.getByName(host);
			byte[] buffer = new byte[NTP_PACKET_SIZE];
			buffer[0] = NTP_MODE_CLIENT | (NTP_VERSION << 3);

			long requestTime = System.currentTimeMillis();
			socket.send(new DatagramPacket(buffer, buffer.length, address, NTP_PORT));
			DatagramPacket response = new DatagramPacket(buffer, buffer.length);
			socket.receive(response);
			long responseTime = System.currentTimeMillis();

			long transmitTime = readTimeStamp(buffer, TRANSMIT_TIME_OFFSET);
			if (transmitTime <= 0) {
				return false;
			}
			// La respuesta se emitio aproximadamente a mitad del viaje de ida y vuelta
			ntpTime = transmitTime + (responseTime - requestTime) / 2;
			return true;
		} catch (Exception e) {
			Log.w(TAG, "No se ha podido obtener la hora de " + host + ": " + e);
			return false;
		}
	}

	public long getNtpTime() {
		return ntpTime;
	}

	private static long readTimeStamp(byte[] buffer, int offset) {
		long seconds = read32(buffer, offset);
		long fraction = read32(buffer, offset + 4);
		if (seconds == 0) {
			return 0;
		}
		return (seconds - OFFSET_1900_TO_1970) * 1000 + (fraction * 1000L) / 0x100000000L;
	}

	private static long read32(byte[] buffer, int offset) {
		return ((long) (buffer[offset] & 0xFF) << 24) | ((buffer[offset + 1] & 0xFF) << 16)
				| ((buffer[offset + 2] & 0xFF) << 8) | (buffer[offset + 3] & 0xFF);
	}
}
