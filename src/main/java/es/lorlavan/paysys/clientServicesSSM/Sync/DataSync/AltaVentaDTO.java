/*
 * Holds one sale as sent to the sale-registration call: merchant and terminal, order, type, time,
 * status and processing codes, the amounts, the position and the product lines. It has only a
 * no-arg constructor and accessors. No amount is derived or checked here, so initial amount,
 * discount, tip and final amount go out exactly as the caller set them.
 */
package es.lorlavan.paysys.clientServicesSSM.Sync.DataSync;

import java.util.List;

/**
 * Alta de una venta (cuerpo JSON de altaVenta). fechaVenta en ms.
 */
public class AltaVentaDTO {

    private String fuc;
    private int terminal;
    private String order;
    private int tipo;
    /**
     * A long is needed for a millisecond timestamp. A current value is around 1.7e12, far above
     * the int limit of 2147483647.
     */
    private long fechaVenta;
    private char estado;
    private char sistema_procesa;
    private int moneda;
    /**
     * Binary doubles, 0.0 when unset. Sums can carry rounding error: 0.1 + 0.2 gives
     * 0.30000000000000004, not 0.3.
     */
    private double importe_inicial;
    private double importe_sinIva;
    private double descuento;
    private double importe_propina;
    private double importe_final;
    /**
     * Both stay 0.0 when never set, which cannot be told apart from a real position at latitude 0,
     * longitude 0.
     */
    private double latitud;
    private double longitud;
    /**
     * Null until set. Each element is one product line of the sale.
     */
    private List<DataProductoVenta> listaProductos;

    public AltaVentaDTO() {
        super();
    }

    public String getFuc() {
        return fuc;
    }

    public void setFuc(String fuc) {
        this.fuc = fuc;
    }

    public int getTerminal() {
        return terminal;
    }

    public void setTerminal(int terminal) {
        this.terminal = terminal;
    }

    public String getOrder() {
        return order;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public int getTipo() {
        return tipo;
    }

    public void setTipo(int tipo) {
        this.tipo = tipo;
    }

    public long getFechaVenta() {
        return fechaVenta;
    }

    public void setFechaVenta(long fechaVenta) {
        this.fechaVenta = fechaVenta;
    }

    public char getEstado() {
        return estado;
    }

    public void setEstado(char estado) {
        this.estado = estado;
    }

    public char getSistema_procesa() {
        return sistema_procesa;
    }

    public void setSistema_procesa(char sistema_procesa) {
        this.sistema_procesa = sistema_procesa;
    }

    public int getMoneda() {
        return moneda;
    }

    public void setMoneda(int moneda) {
        this.moneda = moneda;
    }

    public double getImporte_inicial() {
        return importe_inicial;
    }

    public void setImporte_inicial(double importe_inicial) {
        this.importe_inicial = importe_inicial;
    }

    public double getImporte_sinIva() {
        return importe_sinIva;
    }

    public void setImporte_sinIva(double importe_sinIva) {
        this.importe_sinIva = importe_sinIva;
    }

    public double getDescuento() {
        return descuento;
    }

    public void setDescuento(double descuento) {
        this.descuento = descuento;
    }

    public double getImporte_propina() {
        return importe_propina;
    }

    public void setImporte_propina(double importe_propina) {
        this.importe_propina = importe_propina;
    }

    public double getImporte_final() {
        return importe_final;
    }

    public void setImporte_final(double importe_final) {
        this.importe_final = importe_final;
    }

    public double getLatitud() {
        return latitud;
    }

    public void setLatitud(double latitud) {
        this.latitud = latitud;
    }

    public double getLongitud() {
        return longitud;
    }

    public void setLongitud(double longitud) {
        this.longitud = longitud;
    }

    public List<DataProductoVenta> getListaProductos() {
        return listaProductos;
    }

    public void setListaProductos(List<DataProductoVenta> listaProductos) {
        this.listaProductos = listaProductos;
    }
}
