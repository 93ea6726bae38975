package es.lorlavan.paysys.clientServicesSSM;

/**
 * Estado del login transparente. Se guarda en las preferencias por su ordinal (0, 1, 2), por lo
 * que el orden de las constantes no debe cambiar.
 */
public enum LoginTransState {
	NO_DISPONIBLE,
	SOLICITUD_ENVIADA,
	CODIGO_ACTIVADO
}
