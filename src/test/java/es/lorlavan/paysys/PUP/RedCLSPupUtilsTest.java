package es.lorlavan.paysys.PUP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RedCLSPupUtilsTest {

	// CRC-16 polinomio 0x1021, valor inicial 0, sin reflejar ni XOR final, byte a byte
	private static int crc16(byte[] datos) {
		int crc = 0;
		for (byte b : datos) {
			crc ^= (b & 0xFF) << 8;
			for (int i = 0; i < 8; i++) {
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
			}
		}
		return crc & 0xFFFF;
	}

	@Test
	public void crcDeUnaTramaConocida() {
		assertEquals(0x31C3, RedCLSPupUtils.CRC16Telecarga("123456789".toCharArray()));

		// DLE STX + cuerpo 2000 + DLE ETX + CRC (byte alto primero) sobre cuerpo y DLE ETX
		String cubierto = "200000080016" + RedCLSPupUtils.DlEx();
		int crc = crc16(cubierto.getBytes(StandardCharsets.ISO_8859_1));
		assertEquals(crc, RedCLSPupUtils.CRC16Telecarga(cubierto.toCharArray()));

		byte[] trama = (RedCLSPupUtils.DlSx() + cubierto + (char) (crc >> 8) + (char) (crc & 0xFF))
				.getBytes(StandardCharsets.ISO_8859_1);
		assertTrue(RedCLSPupUtils.checkCrc(trama, trama.length - 2));
		trama[5] = '1';
		assertFalse(RedCLSPupUtils.checkCrc(trama, trama.length - 2));

		// una respuesta con texto acentuado: el CRC cubre los bytes tal como llegan
		String acentuado = "0020001600014Caf\u00e9" + RedCLSPupUtils.DlEx();
		int crcAcentuado = crc16(acentuado.getBytes(StandardCharsets.ISO_8859_1));
		byte[] respuesta = (RedCLSPupUtils.DlSx() + acentuado + (char) (crcAcentuado >> 8) + (char) (crcAcentuado & 0xFF))
				.getBytes(StandardCharsets.ISO_8859_1);
		assertTrue(RedCLSPupUtils.checkCrc(respuesta, respuesta.length - 2));
	}
}
