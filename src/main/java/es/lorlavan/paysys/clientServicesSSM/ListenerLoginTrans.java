package es.lorlavan.paysys.clientServicesSSM;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;

/**
 * Resultado de las tareas del login transparente (activacion, confirmacion de claves, sesion y
 * login).
 */
public interface ListenerLoginTrans {

	void onReceiveResponse();

	void onFail(RedCLSProcesoErroneoException respuestaFail);
}
