package es.lorlavan.paysys.clientServicesSSM.Sync.DataSync;

import java.util.ArrayList;

import es.lorlavan.paysys.clientServicesSSM.Sync.RedCLSRespuestaConsultaVentasDTO;

/**
 * Resultado de una consulta de ventas de un comercio (BBDD local o nube) que se entrega al callback.
 */
public class RespuestaConsultaVentasDTO extends RedCLSRespuestaConsultaVentasDTO {

    public String fuc;

    public RespuestaConsultaVentasDTO() {
        super();
    }

    public void appendVenta(Ventas elemento) {
        if (getVentas() == null) {
            setVentas(new ArrayList<Ventas>());
        }
        getVentas().add(elemento);
    }
}
