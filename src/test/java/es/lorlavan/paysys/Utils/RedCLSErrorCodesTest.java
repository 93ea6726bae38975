/*
 * Checks RedCLSErrorCodes. A code found in its table yields an exception carrying the table's
 * message, while any other code keeps the message the caller passed. Error names map to numeric
 * codes.
 */
package es.lorlavan.paysys.Utils;

import static org.junit.Assert.assertEquals;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RedCLSErrorCodesTest {

	@Test
	public void codigoConocidoDaSuMensajeYDesconocidoElDelLlamante() {
		RedCLSProcesoErroneoException ex = RedCLSErrorCodes.getExceptionFromCode(1010, "IOException en la conexion");
		assertEquals(1010, ex.getErrorCode());
		assertEquals("Imposible realizar la conexi\u00f3n con el servidor", ex.getMsgReturn());

		RedCLSProcesoErroneoException otro = RedCLSErrorCodes.getExceptionFromCode(4321, "Error en la respuesta del servidor");
		assertEquals(4321, otro.getErrorCode());
		assertEquals("Error en la respuesta del servidor", otro.getMsgReturn());

		// The name mapping is a lookup rather than a digit rewrite: SIS9999 gives 1021, not a code
		// built from 9999.
		assertEquals(1055, RedCLSErrorCodes.getErrorCodeFromName("TPV-PC0055"));
		assertEquals(1021, RedCLSErrorCodes.getErrorCodeFromName("SIS9999"));
	}
}
