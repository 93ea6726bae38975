/*
 * Carries the filter for a product query by merchant, product, category and language. Any id
 * filter left unset stays 0 and matches everything.
 */
package es.lorlavan.paysys.clientServicesSSM.Sync.DataSync;

/**
 * Filtro de la consulta de productos (cuerpo JSON de consultaProducto). 0 = todos.
 */
public class ConsultaProductosDTO {

    private String fuc;
    private int idProducto;
    private int idCategoria;
    private int codIdioma;

    /**
     * All int filters start at 0 and fuc at null, so a bare instance with only fuc set asks for
     * the merchant's whole catalogue.
     */
    public ConsultaProductosDTO() {
        super();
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

    public int getIdCategoria() {
        return idCategoria;
    }

    public void setIdCategoria(int idCategoria) {
        this.idCategoria = idCategoria;
    }

    public int getCodIdioma() {
        return codIdioma;
    }

    public void setCodIdioma(int codIdioma) {
        this.codIdioma = codIdioma;
    }
}
