package es.lorlavan.paysys.Exceptions;

/**
 * No se ha podido comunicar con el servidor.
 */
public class RedCLSServerInaccesibleException extends Exception {

	public RedCLSServerInaccesibleException() {
		super("No se ha podido comunicar con el servidor.");
	}
}
