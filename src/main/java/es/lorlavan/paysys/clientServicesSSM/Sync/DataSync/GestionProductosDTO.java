/*
 * Carries one product change for the product-management call: action code, merchant, ids, texts,
 * price, discount, country, VAT, image and target category. Unlike DataProducto, every numeric
 * field is a primitive, so an unset value goes as 0 or 0.0 rather than null. Filling it from a
 * DataProducto whose wrapper getters return null throws NullPointerException on unboxing. Nothing
 * checks accion or the amounts.
 */
package es.lorlavan.paysys.clientServicesSSM.Sync.DataSync;

/**
 * Gestión de un producto (cuerpo JSON de gestionProductos). accion: 1 alta, 2 baja, 3 modificación.
 */
public class GestionProductosDTO {

    private int accion;
    private String fuc;
    /**
     * An int, so passing DataProducto.getIdProducto() when it is null throws NullPointerException
     * when the value is unboxed.
     */
    private int idProducto;
    private String nombre;
    private String descripcion;
    /**
     * One category id, where DataProducto keeps a list. Choosing which entry to send is left to
     * the caller.
     */
    private int idCategoria;
    private String refProducto;
    private int idTipoMedida;
    /**
     * Primitive doubles, 0.0 when unset. A product with no offer price therefore sends impOferta
     * 0.0 rather than omitting it.
     */
    private double importe;
    private int codMoneda;
    private int codIdioma;
    private double impOferta;
    private double porcentDescuento;
    private int pais;
    private int iva;
    /**
     * Only the inline image field exists here. DataProducto's urlImagen has no counterpart in this
     * body.
     */
    private String img64;
    /**
     * Stays 0 unless set. It mirrors DataProducto's public idCategoriaNew field.
     */
    private int idCategoriaNew;

    /**
     * Only constructor. Every numeric field starts at 0, including accion, and every string at
     * null.
     */
    public GestionProductosDTO() {
        super();
    }

    public int getAccion() {
        return accion;
    }

    public void setAccion(int accion) {
        this.accion = accion;
    }

    public String getFuc() {
        return fuc;
    }

    public void setFuc(String fuc) {
        this.fuc = fuc;
    }

    public int getIdProducto() {
        return idProducto;
    }

    public void setIdProducto(int idProducto) {
        this.idProducto = idProducto;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public int getIdCategoria() {
        return idCategoria;
    }

    public void setIdCategoria(int idCategoria) {
        this.idCategoria = idCategoria;
    }

    public String getRefProducto() {
        return refProducto;
    }

    public void setRefProducto(String refProducto) {
        this.refProducto = refProducto;
    }

    public int getIdTipoMedida() {
        return idTipoMedida;
    }

    public void setIdTipoMedida(int idTipoMedida) {
        this.idTipoMedida = idTipoMedida;
    }

    public double getImporte() {
        return importe;
    }

    public void setImporte(double importe) {
        this.importe = importe;
    }

    public int getCodMoneda() {
        return codMoneda;
    }

    public void setCodMoneda(int codMoneda) {
        this.codMoneda = codMoneda;
    }

    public int getCodIdioma() {
        return codIdioma;
    }

    public void setCodIdioma(int codIdioma) {
        this.codIdioma = codIdioma;
    }

    public double getImpOferta() {
        return impOferta;
    }

    public void setImpOferta(double impOferta) {
        this.impOferta = impOferta;
    }

    public double getPorcentDescuento() {
        return porcentDescuento;
    }

    public void setPorcentDescuento(double porcentDescuento) {
        this.porcentDescuento = porcentDescuento;
    }

    public int getPais() {
        return pais;
    }

    public void setPais(int pais) {
        this.pais = pais;
    }

    public int getIva() {
        return iva;
    }

    public void setIva(int iva) {
        this.iva = iva;
    }

    public String getImg64() {
        return img64;
    }

    public void setImg64(String img64) {
        this.img64 = img64;
    }

    public int getIdCategoriaNew() {
        return idCategoriaNew;
    }

    public void setIdCategoriaNew(int idCategoriaNew) {
        this.idCategoriaNew = idCategoriaNew;
    }
}
