package es.lorlavan.paysys.Utils;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Deshace el escapado de entidades (&amp;lt; &amp;gt; &amp;amp; &amp;quot; &amp;oacute; ...) del cuerpo
 * de las respuestas SOAP antes de quitarles el sobre.
 */
public class RedCLSConversionHTML {

	public static String realizarConversionDeHtml(String texto) {
		return StringEscapeUtils.unescapeHtml4(texto);
	}
}
