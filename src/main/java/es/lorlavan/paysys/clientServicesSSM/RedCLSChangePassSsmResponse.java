package es.lorlavan.paysys.clientServicesSSM;

/**
 * Respuesta del SSM a una peticion de cambio de contrasena.
 */
public class RedCLSChangePassSsmResponse extends RedCLSGenericLibraryResponse {

	public RedCLSChangePassSsmResponse() {
	}

	protected String inString() {
		StringBuilder sb = new StringBuilder();

		sb
				.append("\nCode: " + getCode())
				.append("\nDesc: " + getDesc())
				.append("\nOperation: " + getOperation());

		return sb.toString();
	}
}
