package es.lorlavan.paysys.clientServicesSSM.Sync.DataSync;

import java.util.ArrayList;

import es.lorlavan.paysys.clientServicesSSM.Sync.RedCLSRespuestaConsultaUnidadesMedidaDTO;

/**
 * Resultado de la consulta de unidades de medida (nube o preferencias locales) que se entrega al callback.
 */
public class RespuestaUnidadesMedidaDTO extends RedCLSRespuestaConsultaUnidadesMedidaDTO {

    public RespuestaUnidadesMedidaDTO() {
        super();
    }

    public void appendTipoMedida(TiposMedida elemento) {
        if (getMedidas() == null) {
            setMedidas(new ArrayList<TiposMedida>());
        }
        getMedidas().add(elemento);
    }
}
