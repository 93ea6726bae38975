/*
 * Holds four string values set once in the constructor and read through getters; with no setters,
 * an instance never changes after creation.
 */
package es.lorlavan.paysys.Utils;

public class RedCLSTaxfreeProduct {
	   private String descripcion;
	   private String cantidad;
	   private String tipoIva;
	   private String importe;
	   
	/**
	 * Arguments are stored as given with no parsing or checks, so cantidad and importe stay text.
	 */
	public RedCLSTaxfreeProduct(String descripcion, String cantidad,
			String tipoIva, String importe) {
		super();
		this.descripcion = descripcion;
		this.cantidad = cantidad;
		this.tipoIva = tipoIva;
		this.importe = importe;
	}
	/**
	 * @return the descripcion
	 */
	public String getDescripcion() {
		return descripcion;
	}
	/**
	 * @return the cantidad
	 */
	public String getCantidad() {
		return cantidad;
	}
	/**
	 * @return the tipoIva
	 */
	public String getTipoIva() {
		return tipoIva;
	}
	/**
	 * @return the importe
	 */
	public String getImporte() {
		return importe;
	}
}
