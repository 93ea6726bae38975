/*
 * Carries the filter for a category query: merchant, category, language and parent category. The
 * three-argument constructor sets only the numeric filters, so fuc has to be set separately.
 */
package es.lorlavan.paysys.clientServicesSSM.Sync.DataSync;

/**
 * Filtro de la consulta de categorías (cuerpo JSON de consultaCategorias). 0 = todas.
 */
public class ConsultaCategoriaDTO {

    private String fuc;
    private int idCategoria;
    private int codIdioma;
    private int catPadre;

    /**
     * Leaves every int filter at 0, the "all" value, and fuc at null.
     */
    public ConsultaCategoriaDTO() {
        super();
    }

    /**
     * fuc is not a parameter, so it stays null until setFuc is called.
     */
    public ConsultaCategoriaDTO(int idCategoria, int codIdioma, int catPadre) {
        this.idCategoria = idCategoria;
        this.codIdioma = codIdioma;
        this.catPadre = catPadre;
    }

    public String getFuc() {
        return fuc;
    }

    public void setFuc(String fuc) {
        this.fuc = fuc;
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

    public int getCatPadre() {
        return catPadre;
    }

    public void setCatPadre(int catPadre) {
        this.catPadre = catPadre;
    }
}
