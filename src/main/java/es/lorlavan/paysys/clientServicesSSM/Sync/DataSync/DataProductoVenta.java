package es.lorlavan.paysys.clientServicesSSM.Sync.DataSync;

/**
 * Línea de producto de una venta. En la BBDD local las líneas se guardan seguidas en la columna
 * serialProds, cada una como "#idProducto$tipoMedida$importeUnidad$unidades".
 */
public class DataProductoVenta {

    private int idProducto;
    private int tipoMedida;
    private double importeUnidad;
    private double unidades;

    public DataProductoVenta() {
        super();
    }

    // Recibe una pieza serializada sin su '#' inicial.
    public DataProductoVenta(String serializado) {
        String[] campos = serializado.split("\\$");
        this.idProducto = Integer.parseInt(campos[0]);
        this.tipoMedida = Integer.parseInt(campos[1]);
        this.importeUnidad = Double.parseDouble(campos[2]);
        this.unidades = Double.parseDouble(campos[3]);
    }

    public String serializar() {
        return "#" + idProducto + "$" + tipoMedida + "$" + importeUnidad + "$" + unidades;
    }

    public int getIdProducto() {
        return idProducto;
    }

    public void setIdProducto(int idProducto) {
        this.idProducto = idProducto;
    }

    public void setTipoMedida(int tipoMedida) {
        this.tipoMedida = tipoMedida;
    }

    public void setImporteUnidad(double importeUnidad) {
        this.importeUnidad = importeUnidad;
    }

    public double getUnidades() {
        return unidades;
    }

    public void setUnidades(double unidades) {
        this.unidades = unidades;
    }
}
