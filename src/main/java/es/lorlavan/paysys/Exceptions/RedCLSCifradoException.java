package es.lorlavan.paysys.Exceptions;

/**
 * Error al cifrar o descifrar datos.
 */
public class RedCLSCifradoException extends Exception {

	public RedCLSCifradoException(String msg) {
		super(msg);
	}
}
