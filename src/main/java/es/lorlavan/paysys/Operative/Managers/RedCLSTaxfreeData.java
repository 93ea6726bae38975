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

	/**
	 * Constructor de la clase
	 *
	 * @param products Productos comprados
	 * @param paisTitular Pais del titular
	 * @param identificadorRTS Identificador RTS de la operacion
	 * @param comercio Numero identificador del comercio
	 * @param terminal Numero identificador del terminal
	 * @param importe Importe de la operacion
	 * @param moneda Moneda de la operacion
	 */
	public RedCLSTaxfreeData(List<RedCLSTaxfreeProduct> products, String paisTitular, String identificadorRTS,
			String comercio, String terminal, String importe, String moneda) {
		this.products = products;
		this.paisTitular = paisTitular;
		this.identificadorRTS = identificadorRTS;
		this.comercio = comercio;
		this.terminal = terminal;
		this.importe = importe;
		this.moneda = moneda;
	}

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
