/*
 * Runs a SOAP reply through RedCLSConversionHTML, which turns the escaped entities back into
 * markup and characters, such as &oacute; into ó. It then strips the envelope with
 * removeSoapEnvelope and reads single fields with parserCampoRespuesta. Decoding comes first
 * because the inner reply arrives as escaped text inside trataOperacionPinPadReturn.
 */
package es.lorlavan.paysys.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RedCLSXmlParserTest {

	private static final String RESPUESTA_SOAP = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
			+ "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
			+ "<ns:trataOperacionPinPadResponse xmlns:ns=\"http://webservices.example/\"><trataOperacionPinPadReturn>"
			+ "&lt;RespuestaTPVPC&gt;&lt;Accion&gt;05&lt;/Accion&gt;&lt;indiceCPin0&gt;3&lt;/indiceCPin0&gt;"
			+ "&lt;Descripcion&gt;Operaci&oacute;n&lt;/Descripcion&gt;&lt;/RespuestaTPVPC&gt;"
			+ "</trataOperacionPinPadReturn></ns:trataOperacionPinPadResponse></soapenv:Body></soapenv:Envelope>";

	@Test
	public void respuestaConEtiquetaYSinElla() {
		String respuesta = RedCLSXmlParser.removeSoapEnvelope(RedCLSConversionHTML.realizarConversionDeHtml(RESPUESTA_SOAP));

		assertEquals("<RespuestaTPVPC><Accion>05</Accion><indiceCPin0>3</indiceCPin0>"
				+ "<Descripcion>Operaci\u00f3n</Descripcion></RespuestaTPVPC>", respuesta);
		// Stripping is idempotent: text that has no envelope comes back unchanged.
		assertEquals(respuesta, RedCLSXmlParser.removeSoapEnvelope(respuesta));
		assertEquals("05", RedCLSXmlParser.parserCampoRespuesta(respuesta, "Accion"));
		// A tag that is absent gives null rather than an empty string.
		assertNull(RedCLSXmlParser.parserCampoRespuesta(respuesta, "IdSesion"));
		// Lookup matches the whole tag name, so indiceCPin does not find indiceCPin0.
		assertNull(RedCLSXmlParser.parserCampoRespuesta(respuesta, "indiceCPin"));
	}
}
