/*
 * Carries one category change: the action code, merchant, language, the category and its parent,
 * texts, default VAT and default flag. Nothing checks accion, so a value outside 1 to 3 is passed
 * through unchanged. Unset ints go as 0 and unset strings as null.
 */
package es.lorlavan.paysys.clientServicesSSM.Sync.DataSync;

/**
 * Gestión de una categoría (cuerpo JSON de gestionCategorias). accion: 1 alta, 2 baja, 3 modificación.
 */
public class GestionCategoriasDTO {

    private int accion;
    private String fuc;
    private int codIdioma;
    private int idCategoria;
    /**
     * Holds the parent id that DataCategoria calls catPadre.
     */
    private int idCategoriaPadre;
    private String nombre;
    private String descripcion;
    /**
     * These match DataCategoria's ivaDef and catDef in meaning only. The names differ and nothing
     * in either class links them.
     */
    private int ivaDefecto;
    private int categoriaDef;

    /**
     * Only constructor. All ints start at 0, including accion, which is none of 1, 2 or 3.
     */
    public GestionCategoriasDTO() {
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

    public int getCodIdioma() {
        return codIdioma;
    }

    public void setCodIdioma(int codIdioma) {
        this.codIdioma = codIdioma;
    }

    public int getIdCategoria() {
        return idCategoria;
    }

    public void setIdCategoria(int idCategoria) {
        this.idCategoria = idCategoria;
    }

    public int getIdCategoriaPadre() {
        return idCategoriaPadre;
    }

    public void setIdCategoriaPadre(int idCategoriaPadre) {
        this.idCategoriaPadre = idCategoriaPadre;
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

    public int getIvaDefecto() {
        return ivaDefecto;
    }

    public void setIvaDefecto(int ivaDefecto) {
        this.ivaDefecto = ivaDefecto;
    }

    public int getCategoriaDef() {
        return categoriaDef;
    }

    public void setCategoriaDef(int categoriaDef) {
        this.categoriaDef = categoriaDef;
    }
}
