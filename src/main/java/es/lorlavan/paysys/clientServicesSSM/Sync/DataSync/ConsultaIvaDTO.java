package es.lorlavan.paysys.clientServicesSSM.Sync.DataSync;

/**
 * Filtro de la consulta de tipos de IVA (cuerpo JSON de consultaIva).
 */
public class ConsultaIvaDTO {

    private int codPais;

    public ConsultaIvaDTO() {
        super();
    }

    public int getCodPais() {
        return codPais;
    }

    public void setCodPais(int codPais) {
        this.codPais = codPais;
    }
}
