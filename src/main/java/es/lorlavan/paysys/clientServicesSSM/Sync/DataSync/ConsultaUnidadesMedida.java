package es.lorlavan.paysys.clientServicesSSM.Sync.DataSync;

/**
 * Filtro de la consulta de unidades de medida (cuerpo JSON de consultaUnidadesMedida).
 */
public class ConsultaUnidadesMedida {

    private int idioma;

    public ConsultaUnidadesMedida() {
        super();
    }

    public int getIdioma() {
        return idioma;
    }

    public void setIdioma(int idioma) {
        this.idioma = idioma;
    }
}
