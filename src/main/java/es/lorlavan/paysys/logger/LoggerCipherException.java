package es.lorlavan.paysys.logger;

/**
 * Error al preparar la clave de cifrado de los logs.
 */
public class LoggerCipherException extends Exception {

	public LoggerCipherException(String msg) {
		super(msg);
	}
}
