package es.lorlavan.paysys.clientServicesSSM.logintransparente.data;

import java.io.Serializable;

/**
 * Resultado de una operacion del login transparente (el mensaje interno de la respuesta): codigo
 * (0 = correcto) y descripcion.
 */
public class ResponseData implements Serializable {

	private static final long serialVersionUID = -2086459325815021537L;
	private int code;
	private String desc;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	@Override
	public String toString() {
		return "ResponseData{code=" + code + ", desc='" + desc + "'}";
	}
}
