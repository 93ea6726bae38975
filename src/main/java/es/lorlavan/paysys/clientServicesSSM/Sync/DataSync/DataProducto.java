/*
 * Holds one product as read from the cloud or kept locally. Every numeric value except bajaLogica,
 * daoid and idCategoriaNew is a wrapper, so a missing key can stay null. A product carries a list
 * of category ids rather than a single one. The importe, impOferta and porcentDescuento setters
 * each have a Double and a double overload, and both store the same field.
 */
package es.lorlavan.paysys.clientServicesSSM.Sync.DataSync;

import java.util.List;

/**
 * Producto de un comercio. Los campos numéricos admiten null (clave ausente en la respuesta de la
 * nube). bajaLogica: 0 sincronizado; 1/2/3 alta/baja/modificación pendiente. daoid es el INDAUTO
 * del registro local e idCategoriaNew la categoría destino de una modificación.
 */
public class DataProducto {

    private String fuc;
    /**
     * Wrapper types, null when the key was absent. Unboxing a null from a getter into an int or
     * double throws NullPointerException, so callers that need a primitive must test for null
     * first.
     */
    private Integer idProducto;
    private String nombre;
    private String descripcion;
    /**
     * List because a product can belong to several categories. GestionProductosDTO carries one int
     * instead.
     */
    private List<Integer> idCategoria;
    private String refProducto;
    private Integer idTipoMedida;
    private Double importe;
    private Integer codMoneda;
    private Integer codIdioma;
    private Double impOferta;
    private Double porcentDescuento;
    private Integer pais;
    private Integer iva;
    private String urlImagen;
    private String img64;
    /**
     * Primitive, so it is 0 when the key is absent.
     */
    private int bajaLogica;

    /**
     * Public fields with no accessors, 0 unless written directly. Neither constructor sets them.
     */
    public int daoid;
    public int idCategoriaNew;

    public DataProducto() {
        super();
    }

    /**
     * Takes primitives and autoboxes them, so none of the numeric fields is null after this
     * constructor. The category list is stored as the same reference that was passed in.
     */
    public DataProducto(String fuc, int idProducto, String nombre, String descripcion, List<Integer> idCategoria, String refProducto, int idTipoMedida, double importe, int codMoneda, int codIdioma, double impOferta, double porcentDescuento, int pais, int iva, String urlImagen, String img64, int bajaLogica) {
        this.fuc = fuc;
        this.idProducto = idProducto;
        this.nombre = nombre;
        this.descripcion = descripcion;
        this.idCategoria = idCategoria;
        this.refProducto = refProducto;
        this.idTipoMedida = idTipoMedida;
        this.importe = importe;
        this.codMoneda = codMoneda;
        this.codIdioma = codIdioma;
        this.impOferta = impOferta;
        this.porcentDescuento = porcentDescuento;
        this.pais = pais;
        this.iva = iva;
        this.urlImagen = urlImagen;
        this.img64 = img64;
        this.bajaLogica = bajaLogica;
    }

    public String getFuc() {
        return fuc;
    }

    public void setFuc(String fuc) {
        this.fuc = fuc;
    }

    /**
     * May return null. Assigning it to an int unboxes it and throws NullPointerException on a
     * missing id.
     */
    public Integer getIdProducto() {
        return idProducto;
    }

    public void setIdProducto(Integer idProducto) {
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

    public List<Integer> getIdCategoria() {
        return idCategoria;
    }

    public void setIdCategoria(List<Integer> idCategoria) {
        this.idCategoria = idCategoria;
    }

    public String getRefProducto() {
        return refProducto;
    }

    public void setRefProducto(String refProducto) {
        this.refProducto = refProducto;
    }

    public Integer getIdTipoMedida() {
        return idTipoMedida;
    }

    public void setIdTipoMedida(Integer idTipoMedida) {
        this.idTipoMedida = idTipoMedida;
    }

    public Double getImporte() {
        return importe;
    }

    public void setImporte(Double importe) {
        this.importe = importe;
    }

    public Integer getCodMoneda() {
        return codMoneda;
    }

    public void setCodMoneda(Integer codMoneda) {
        this.codMoneda = codMoneda;
    }

    public Integer getCodIdioma() {
        return codIdioma;
    }

    public void setCodIdioma(Integer codIdioma) {
        this.codIdioma = codIdioma;
    }

    public Double getImpOferta() {
        return impOferta;
    }

    public void setImpOferta(Double impOferta) {
        this.impOferta = impOferta;
    }

    public Double getPorcentDescuento() {
        return porcentDescuento;
    }

    public void setPorcentDescuento(Double porcentDescuento) {
        this.porcentDescuento = porcentDescuento;
    }

    public Integer getPais() {
        return pais;
    }

    public void setPais(Integer pais) {
        this.pais = pais;
    }

    public Integer getIva() {
        return iva;
    }

    public void setIva(Integer iva) {
        this.iva = iva;
    }

    public String getUrlImagen() {
        return urlImagen;
    }

    public void setUrlImagen(String urlImagen) {
        this.urlImagen = urlImagen;
    }

    public String getImg64() {
        return img64;
    }

    public void setImg64(String img64) {
        this.img64 = img64;
    }

    public int getBajaLogica() {
        return bajaLogica;
    }

    public void setBajaLogica(int bajaLogica) {
        this.bajaLogica = bajaLogica;
    }

    /**
     * With a primitive argument such as setImporte(5.0), Java picks this overload with no boxing.
     * A Double argument, including a literal null (which cannot convert to double), resolves to
     * setImporte(Double).
     */
    public void setImporte(double importe) {
        this.importe = importe;
    }

    /**
     * Primitive overload like setImporte(double). A null Double still goes to
     * setImpOferta(Double).
     */
    public void setImpOferta(double impOferta) {
        this.impOferta = impOferta;
    }

    /**
     * Primitive overload. It stores the same field as setPorcentDescuento(Double).
     */
    public void setPorcentDescuento(double porcentDescuento) {
        this.porcentDescuento = porcentDescuento;
    }
}
