/*
 * Holds one sale as plain fields: ids, terminal data, a Timestamp, status strings, a currency
 * code, five double amounts, an IP string, coordinates and a list of DataProductoVenta lines. The
 * 18-argument constructor fills every private field except productos, which stays null until
 * setProductos is called. The no-argument constructor leaves every field at its default. The four
 * public fields flagLogica, daoid, serialProductosventa and dateFechaVenta have no accessors and
 * are set by no code here, so callers read and write them directly.
 */
package es.lorlavan.paysys.clientServicesSSM.Sync.DataSync;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

public class Ventas {

    private int idVenta;
    private String fuc;
    private int part;
    private int terminal;
    /**
     * The Ventas table built in SyncDBHelper names this column orden rather than order.
     */
    private String order;
    private int tipo;
    /**
     * fechaVenta and the public dateFechaVenta are separate fields; nothing here keeps them in
     * step, so setting one leaves the other unchanged.
     */
    private Timestamp fechaVenta;
    private String estado;
    private String sistema_procesa;
    private int moneda;
    private double importe_inicial;
    private double importe_sinIva;
    private double descuento;
    private double importe_propina;
    /**
     * importe_final is stored as given; no method here derives it from importe_inicial, descuento
     * or importe_propina.
     */
    private double importe_final;
    private String ipOperacion;
    private double latitud;
    private double longitud;

    private List<DataProductoVenta> productos;

    public int flagLogica;
    public int daoid;
    /**
     * serialProductosventa is independent of productos: setting the list does not fill this
     * string. The Ventas table in SyncDBHelper has a serialProds text column and no column for a
     * list.
     */
    public String serialProductosventa;
    public Date dateFechaVenta;

    public Ventas() {

    }

    /**
     * Argument order matters because several neighbours share a type, for example the five doubles
     * importe_inicial, importe_sinIva, descuento, importe_propina and importe_final; swapping two
     * of them still compiles. productos is not among the arguments.
     */
    public Ventas(int idVenta, String fuc, int part, int terminal, String order, int tipo, Timestamp fechaVenta, String estado, String sistema_procesa, int moneda, double importe_inicial, double importe_sinIva, double descuento, double importe_propina, double importe_final, String ipOperacion, double latitud, double longitud) {
        this.idVenta = idVenta;
        this.fuc = fuc;
        this.part = part;
        this.terminal = terminal;
        this.order = order;
        this.tipo = tipo;
        this.fechaVenta = fechaVenta;
        this.estado = estado;
        this.sistema_procesa = sistema_procesa;
        this.moneda = moneda;
        this.importe_inicial = importe_inicial;
        this.importe_sinIva = importe_sinIva;
        this.descuento = descuento;
        this.importe_propina = importe_propina;
        this.importe_final = importe_final;
        this.ipOperacion = ipOperacion;
        this.latitud = latitud;
        this.longitud = longitud;
    }

    public int getPart() {
        return part;
    }

    public void setPart(int part) {
        this.part = part;
    }

    public int getIdVenta() {
        return idVenta;
    }

    public void setIdVenta(int idVenta) {
        this.idVenta = idVenta;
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

    public Timestamp getFechaVenta() {
        return fechaVenta;
    }

    public void setFechaVenta(Timestamp fechaVenta) {
        this.fechaVenta = fechaVenta;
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

    public String getIpOperacion() {
        return ipOperacion;
    }

    public void setIpOperacion(String ipOperacion) {
        this.ipOperacion = ipOperacion;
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

    public String getEstado() {
        return estado;
    }

    public void setEstado(String estado) {
        this.estado = estado;
    }

    public String getSistema_procesa() {
        return sistema_procesa;
    }

    public void setSistema_procesa(String sistema_procesa) {
        this.sistema_procesa = sistema_procesa;
    }

    public List<DataProductoVenta> getProductos() {
        return productos;
    }

    /**
     * Keeps the caller's list reference, so later changes to that list show through getProductos.
     */
    public void setProductos(List<DataProductoVenta> productos) {
        this.productos = productos;
    }

}
