package es.lorlavan.paysys.Operative.Managers;

import es.lorlavan.paysys.Utils.RedCLSTaxfreeProduct;

import java.util.List;

/**
 * Datos de una peticion de devolucion de impuestos (tax free): productos comprados, pais del
 * titular y la operacion (RTS, comercio, terminal, importe y moneda) a la que se refiere.
 */
public class RedCLSTaxfreeData {

	private List<RedCLSTaxfreeProduct> products;
	private String paisTitular;
	private String identificadorRTS;
	private String comercio;
	private String terminal;
	private String importe;
	private String moneda;

	public List<RedCLSTaxfreeProduct> getProducts() {
		return products;
	}

	public String getPaisTitular() {
		return paisTitular;
	}

	public String getIdentificadorRTS() {
		return identificadorRTS;
	}

	public String getComercio() {
		return comercio;
	}

	public String getTerminal() {
		return terminal;
	}

	public String getImporte() {
		return importe;
	}

	public String getMoneda() {
		return moneda;
	}
}
