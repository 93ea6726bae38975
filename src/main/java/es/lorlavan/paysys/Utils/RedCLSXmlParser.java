package es.lorlavan.paysys.Utils;

import org.w3c.dom.Node;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lectura de campos de las respuestas XML del servidor y de los mensajes del PinPad ya
 * traducidos a etiquetas.
 */
public class RedCLSXmlParser {

	private static final Pattern DECLARACION = Pattern.compile("<\\?xml[^>]*\\?>");
	private static final Pattern BODY = Pattern.compile("<([\\w.-]+:)?Body[^>]*>(.*)</([\\w.-]+:)?Body\\s*>", Pattern.DOTALL);
	private static final Pattern ENVOLTORIO = Pattern.compile("^<(([\\w.-]+:)?([\\w.-]+))(\\s[^>]*)?>(.*)</\\1\\s*>$", Pattern.DOTALL);
	private static final Pattern CDATA = Pattern.compile("^<!\\[CDATA\\[(.*)]]>$", Pattern.DOTALL);

	/**
	 * Texto entre la primera etiqueta &lt;tag&gt; y la siguiente &lt;/tag&gt;; null si no esta o si
	 * el texto es null. La etiqueta ha de coincidir exacta (tag no encuentra &lt;tag0&gt;).
	 */
	public static String parserCampoRespuesta(String text, String tag) {
		if (text == null || tag == null) {
			return null;
		}
		String apertura = "<" + tag + ">";
		String cierre = "</" + tag + ">";
		int inicio = text.indexOf(apertura);
		if (inicio < 0) {
			return null;
		}
		inicio += apertura.length();
		int fin = text.indexOf(cierre, inicio);
		if (fin < 0) {
			return null;
		}
		return text.substring(inicio, fin);
	}

	/**
	 * Quita la declaracion XML, el sobre SOAP (Envelope/Body) y los envoltorios del metodo
	 * (...Response con prefijo de espacio de nombres, ...Return), devolviendo el XML de la respuesta.
	 * Aplicado a un texto ya limpio lo devuelve igual.
	 */
	public static String removeSoapEnvelope(String text) {
		if (text == null) {
			return null;
		}
		String res = DECLARACION.matcher(text).replaceAll("").trim();
		Matcher body = BODY.matcher(res);
		if (body.find()) {
			res = body.group(2).trim();
		}
		boolean seguir = true;
		while (seguir) {
			seguir = false;
			Matcher cdata = CDATA.matcher(res);
			if (cdata.matches()) {
				res = cdata.group(1).trim();
				seguir = true;
				continue;
			}
			Matcher envoltorio = ENVOLTORIO.matcher(res);
			if (envoltorio.matches()) {
				String prefijo = envoltorio.group(2);
				String nombre = envoltorio.group(3);
				if (nombre.endsWith("Return") || (prefijo != null && nombre.endsWith("Response"))) {
					res = envoltorio.group(5).trim();
					seguir = true;
				}
			}
		}
		return DECLARACION.matcher(res).replaceAll("").trim();
	}

	/**
	 * Texto del nodo (su primer hijo de texto); null si el nodo es null o no tiene texto.
	 */
	public static String secureGetNodeValue(Node node) {
		if (node == null) {
			return null;
		}
		Node hijo = node.getFirstChild();
		while (hijo != null) {
			if (hijo.getNodeType() == Node.TEXT_NODE || hijo.getNodeType() == Node.CDATA_SECTION_NODE) {
				return hijo.getNodeValue();
			}
			hijo = hijo.getNextSibling();
		}
		return null;
	}
}
