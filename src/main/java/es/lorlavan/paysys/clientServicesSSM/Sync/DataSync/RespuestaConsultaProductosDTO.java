package es.lorlavan.paysys.clientServicesSSM.Sync.DataSync;

import java.util.ArrayList;

import es.lorlavan.paysys.clientServicesSSM.Sync.RedCLSRespuestaConsultaProductoDTO;

/**
 * Resultado de una consulta de productos de un comercio (BBDD local o nube) que se entrega al callback.
 */
public class RespuestaConsultaProductosDTO extends RedCLSRespuestaConsultaProductoDTO {

    public String fuc;

    public RespuestaConsultaProductosDTO() {
        super();
    }

    public void appendProducto(DataProducto elemento) {
        if (getProductos() == null) {
            setProductos(new ArrayList<DataProducto>());
        }
        getProductos().add(elemento);
    }
}
