/*
 * Holds one measurement unit as a mutable bean. A no-argument constructor and a getter and setter
 * for each field let callers fill an instance field by field before use.
 */
package es.lorlavan.paysys.clientServicesSSM.Sync.DataSync;

/**
 * Unidad de medida de los productos (idMedida, idioma, nombre y descripción).
 */
public class TiposMedida {

    /**
     * Until a setter runs, the two ints read 0 and the two strings read null, so an unset id
     * cannot be told apart from id 0.
     */
    private int idMedida;
    private int codIdioma;
    private String nombreMedida;
    private String descripcionMedida;

    public TiposMedida() {
        super();
    }

    public int getIdMedida() {
        return idMedida;
    }

    public void setIdMedida(int idMedida) {
        this.idMedida = idMedida;
    }

    public int getCodIdioma() {
        return codIdioma;
    }

    public void setCodIdioma(int codIdioma) {
        this.codIdioma = codIdioma;
    }

    public String getNombreMedida() {
        return nombreMedida;
    }

    public void setNombreMedida(String nombreMedida) {
        this.nombreMedida = nombreMedida;
    }

    public String getDescripcionMedida() {
        return descripcionMedida;
    }

    public void setDescripcionMedida(String descripcionMedida) {
        this.descripcionMedida = descripcionMedida;
    }
}
