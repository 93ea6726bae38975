package es.lorlavan.paysys.clientServicesSSM.logintransparente;

import es.lorlavan.paysys.clientServicesSSM.logintransparente.data.ResponseData;

/**
 * Respuesta del autologin: los datos de la solicitud de acceso que el servidor ha creado y el codigo
 * de activacion (cifrado) para activar el dispositivo.
 */
public class RedCLSLoginTransAutologinResponse extends ResponseData {

	private static final long serialVersionUID = 7361000561129530958L;
	private DatosActivacion datosActivacion;

	public DatosActivacion getDatosActivacion() {
		return datosActivacion;
	}

	public static class DatosActivacion {
		private String codAct;
		private String fuc;
		private String terminal;
		private int tipo;
		private long idSolicitud;

		public String getCodAct() {
			return codAct;
		}

		public String getFuc() {
			return fuc;
		}

		public String getTerminal() {
			return terminal;
		}

		public int getTipo() {
			return tipo;
		}

		public long getIdSolicitud() {
			return idSolicitud;
		}
	}
}
