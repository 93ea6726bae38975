/*
 * Pairs a category id with a product id. Both values are set once in the constructor and only read
 * back, since the class has no setters.
 */
package es.lorlavan.paysys.clientServicesSSM.Sync.DataSync;

/**
 * Relación producto-categoría de la tabla local ProductosCategorias.
 */
public class ProductosCategorias {

    private int idCategoria;
    private int idProducto;

    public ProductosCategorias(int idCategoria, int idProducto) {
        this.idCategoria = idCategoria;
        this.idProducto = idProducto;
    }

    public int getIdCategoria() {
        return idCategoria;
    }

    public int getIdProducto() {
        return idProducto;
    }
}
