package es.lorlavan.paysys.Exceptions;

/**
 * El dispositivo no tiene conectividad.
 */
public class RedCLSNoConnectionException extends Exception {

	public RedCLSNoConnectionException() {
		super("El dispositivo no tiene conectividad.");
	}
}
