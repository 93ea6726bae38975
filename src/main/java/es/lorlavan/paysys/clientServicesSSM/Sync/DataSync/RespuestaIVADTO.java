package es.lorlavan.paysys.clientServicesSSM.Sync.DataSync;

import java.util.ArrayList;

import es.lorlavan.paysys.clientServicesSSM.Sync.RedCLSRespuestaConsultaIvaDTO;

/**
 * Resultado de la consulta de tipos de IVA (nube o preferencias locales) que se entrega al callback.
 */
public class RespuestaIVADTO extends RedCLSRespuestaConsultaIvaDTO {

    public RespuestaIVADTO() {
        super();
    }

    public void appendTipoIva(TiposIva elemento) {
        if (getTiposIva() == null) {
            setTiposIva(new ArrayList<TiposIva>());
        }
        getTiposIva().add(elemento);
    }
}
