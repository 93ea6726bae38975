/*
 * Holds one product category, both as read from the cloud and as kept locally, with its sync state
 * in bajaLogica. fuc and daoid are public fields written directly and have no accessors. A new
 * instance has bajaLogica 0 and so counts as synchronized until it is set otherwise.
 */
package es.lorlavan.paysys.clientServicesSSM.Sync.DataSync;

/**
 * Categoría de productos de un comercio. bajaLogica: 0 sincronizada; 1/2/3 alta/baja/modificación
 * pendiente de subir a la nube. daoid es el INDAUTO del registro local.
 */
public class DataCategoria {

    private int idCategoria;
    private String nombre;
    private String descripcion;
    private int codIdioma;
    private int ivaDef;
    private int catPadre;
    /**
     * Not set by either constructor, so it stays 0 until setCatDef is called.
     */
    private int catDef;
    private int bajaLogica;

    /**
     * Public and without getters or setters, so code reads and writes them directly. Both are null
     * and 0 after either constructor.
     */
    public String fuc;
    public int daoid;

    public DataCategoria() {
        super();
    }

    /**
     * Leaves catDef, fuc and daoid at their defaults. Callers must set those separately.
     */
    public DataCategoria(int idCategoria, String nombre, String descripcion, int codIdioma, int ivaDef, int catPadre, int bajaLogica) {
        this.idCategoria = idCategoria;
        this.nombre = nombre;
        this.descripcion = descripcion;
        this.codIdioma = codIdioma;
        this.ivaDef = ivaDef;
        this.catPadre = catPadre;
        this.bajaLogica = bajaLogica;
    }

    public int getIdCategoria() {
        return idCategoria;
    }

    public void setIdCategoria(int idCategoria) {
        this.idCategoria = idCategoria;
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

    public int getCodIdioma() {
        return codIdioma;
    }

    public void setCodIdioma(int codIdioma) {
        this.codIdioma = codIdioma;
    }

    public int getIvaDef() {
        return ivaDef;
    }

    public void setIvaDef(int ivaDef) {
        this.ivaDef = ivaDef;
    }

    public int getCatPadre() {
        return catPadre;
    }

    public void setCatPadre(int catPadre) {
        this.catPadre = catPadre;
    }

    public int getCatDef() {
        return catDef;
    }

    public void setCatDef(int catDef) {
        this.catDef = catDef;
    }

    public int getBajaLogica() {
        return bajaLogica;
    }

    public void setBajaLogica(int bajaLogica) {
        this.bajaLogica = bajaLogica;
    }
}
