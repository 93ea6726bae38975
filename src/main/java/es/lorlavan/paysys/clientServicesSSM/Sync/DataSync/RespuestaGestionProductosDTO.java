package es.lorlavan.paysys.clientServicesSSM.Sync.DataSync;

import java.util.ArrayList;
import java.util.List;

/**
 * Resultado de las gestiones de productos: la operación local registrada o las operaciones subidas a la nube en un upload.
 */
public class RespuestaGestionProductosDTO extends RespuestaBackupDTO {

    private List<DataProducto> operacionesProductos = new ArrayList<DataProducto>();

    public RespuestaGestionProductosDTO() {
        super();
    }

    public List<DataProducto> getOperacionesProductos() {
        return operacionesProductos;
    }

    public void setOperacionesProductos(List<DataProducto> operacionesProductos) {
        this.operacionesProductos = operacionesProductos;
    }

    public void registrarOperacionProducto(DataProducto operacion) {
        if (operacionesProductos == null) {
            operacionesProductos = new ArrayList<DataProducto>();
        }
        operacionesProductos.add(operacion);
    }
}
