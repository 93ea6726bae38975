package es.lorlavan.paysys.Utils;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;

import java.util.HashMap;
import java.util.Map;

/**
 * Tabla de codigos de error de la libreria.
 * <p>
 * getExceptionFromCode devuelve (no lanza) la excepcion del codigo: para un codigo de la tabla
 * el mensaje que se devuelve a la aplicacion es el de la tabla y el detalle del llamante queda
 * como causa; para un codigo desconocido el mensaje es el del llamante.
 */
public class RedCLSErrorCodes {

	private static final String TAG = "RedCLSErrorCodes";

	private static final Map<Integer, String> MENSAJES = new HashMap<Integer, String>();
	private static final Map<String, Integer> CODIGOS_SERVIDOR = new HashMap<String, Integer>();

	static {
		MENSAJES.put(-1, "Error indeterminado");
		MENSAJES.put(33, "Error en la comunicaci\u00f3n con el servidor de operaciones");
		MENSAJES.put(1004, "El dispositivo no tiene conexi\u00f3n de datos");
		MENSAJES.put(1005, "Operaci\u00f3n interrumpida o cancelada");
		MENSAJES.put(1006, "Operaci\u00f3n denegada offline por la tarjeta");
		MENSAJES.put(1008, "Error en la respuesta");
		MENSAJES.put(1009, "Error en la comunicaci\u00f3n con el PinPad");
		MENSAJES.put(1010, "Imposible realizar la conexi\u00f3n con el servidor");
		MENSAJES.put(1011, "Mensaje del PinPad mal formado");
		MENSAJES.put(1013, "PinPad no inicializado o sin sesi\u00f3n");
		MENSAJES.put(1015, "Error en la selecci\u00f3n de divisa");
		MENSAJES.put(1016, "Error en la actualizaci\u00f3n del PinPad");
		MENSAJES.put(1017, "Error en la carga de claves");
		MENSAJES.put(1018, "Error en la inicializaci\u00f3n del PinPad");
		MENSAJES.put(1020, "Versi\u00f3n de protocolo del PinPad no soportada");
		MENSAJES.put(1021, "Error devuelto por el servidor");
		MENSAJES.put(1022, "Tipo de terminal no v\u00e1lido");
		MENSAJES.put(1023, "El terminal no tiene los permisos necesarios");
		MENSAJES.put(1024, "Tarjeta no v\u00e1lida");
		MENSAJES.put(1025, "Aplicaci\u00f3n de la tarjeta no v\u00e1lida");
		MENSAJES.put(1026, "Opci\u00f3n de pago aplazado no v\u00e1lida");
		MENSAJES.put(1027, "Descarga rechazada");
		MENSAJES.put(1029, "Certificado del servidor no v\u00e1lido");
		MENSAJES.put(1030, "No se ha encontrado el fichero de LOG");
		MENSAJES.put(1055, "Operaci\u00f3n rechazada por el servidor");
		MENSAJES.put(1056, "No se ha realizado una solicitud de acceso o esta ha sido erronea");
		MENSAJES.put(1057, "La operaci\u00f3n no se puede anular");

		CODIGOS_SERVIDOR.put("0", 0);
		CODIGOS_SERVIDOR.put("PAY022", 521);
		CODIGOS_SERVIDOR.put("SOAP-TPVPC0002", 33);
		CODIGOS_SERVIDOR.put("SIS0327", 353);
		CODIGOS_SERVIDOR.put("SIS0057", 328);
		CODIGOS_SERVIDOR.put("TPV-PC0055", 1055);
		CODIGOS_SERVIDOR.put("TPV-PC0123", 1057);
	}

	public static RedCLSProcesoErroneoException getExceptionFromCode(int code, String msg) {
		String mensaje = MENSAJES.get(code);
		Log.e(TAG, "Error " + code + ": " + msg);
		if (mensaje == null) {
			return new RedCLSProcesoErroneoException(msg, code);
		}
		return new RedCLSProcesoErroneoException(new Exception(msg), mensaje, code);
	}

	/**
	 * Codigo de estado que corresponde al codigo de error que devuelve el servidor
	 * (Error/codigo). Un codigo desconocido distinto de "0" da 1021.
	 */
	public static int getErrorCodeFromName(String name) {
		if (name == null) {
			return 1021;
		}
		Integer codigo = CODIGOS_SERVIDOR.get(name.trim());
		return codigo != null ? codigo : 1021;
	}
}
