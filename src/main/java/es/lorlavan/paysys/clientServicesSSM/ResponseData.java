package es.lorlavan.paysys.clientServicesSSM;

/**
 * Datos HTTP de una respuesta del servidor: el estado HTTP y las cabeceras status_code y
 * status_msg. Lo rellena RedCLSJSONParser.proccessComonResponse.
 */
public class ResponseData {

	private int respuestaHttp;
	private int statusCode;
	private String statusMsg;

	public ResponseData() {
		this.respuestaHttp = -1;
		this.statusCode = -1;
		this.statusMsg = null;
	}

	public int getRespuestaHttp() {
		return respuestaHttp;
	}

	public void setRespuestaHttp(int respuestaHttp) {
		this.respuestaHttp = respuestaHttp;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public String getStatusMsg() {
		return statusMsg;
	}

	public void setStatusMsg(String statusMsg) {
		this.statusMsg = statusMsg;
	}
}
