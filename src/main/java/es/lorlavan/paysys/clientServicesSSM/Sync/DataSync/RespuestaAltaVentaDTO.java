package es.lorlavan.paysys.clientServicesSSM.Sync.DataSync;

import java.util.ArrayList;
import java.util.List;

/**
 * Resultado de las altas de ventas: la venta local registrada o las ventas subidas a la nube en un upload (idVenta, la última asignada).
 */
public class RespuestaAltaVentaDTO extends RespuestaBackupDTO {

    private int idVenta;
    private List<Ventas> operacionesVentas = new ArrayList<Ventas>();

    public RespuestaAltaVentaDTO() {
        super();
    }

    public int getIdVenta() {
        return idVenta;
    }

    public void setIdVenta(int idVenta) {
        this.idVenta = idVenta;
    }

    public List<Ventas> getOperacionesVentas() {
        return operacionesVentas;
    }

    public void setOperacionesVentas(List<Ventas> operacionesVentas) {
        this.operacionesVentas = operacionesVentas;
    }

    public void registrarOperacionVenta(Ventas operacion) {
        if (operacionesVentas == null) {
            operacionesVentas = new ArrayList<Ventas>();
        }
        operacionesVentas.add(operacion);
    }
}
