package es.lorlavan.paysys.Exceptions;

/**
 * Error de un proceso de la libreria: lleva el codigo de error y el mensaje que se devuelve a la aplicacion.
 */
public class RedCLSProcesoErroneoException extends Exception {

	private final int errorCode;

	public RedCLSProcesoErroneoException(String msg, int errorCode) {
		super(msg);
		this.errorCode = errorCode;
	}

	public RedCLSProcesoErroneoException(Throwable cause, String msg, int errorCode) {
		super(msg, cause);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getMsgReturn() {
		return getMessage();
	}
}
