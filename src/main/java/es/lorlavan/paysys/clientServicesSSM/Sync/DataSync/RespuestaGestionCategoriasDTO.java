package es.lorlavan.paysys.clientServicesSSM.Sync.DataSync;

import java.util.ArrayList;
import java.util.List;

/**
 * Resultado de las gestiones de categorías: la operación local registrada o las operaciones subidas a la nube en un upload.
 */
public class RespuestaGestionCategoriasDTO extends RespuestaBackupDTO {

    private List<DataCategoria> operacionesCategorias = new ArrayList<DataCategoria>();

    public RespuestaGestionCategoriasDTO() {
        super();
    }

    public List<DataCategoria> getOperacionesCategorias() {
        return operacionesCategorias;
    }

    public void setOperacionesCategorias(List<DataCategoria> operacionesCategorias) {
        this.operacionesCategorias = operacionesCategorias;
    }

    public void registrarOperacionCategoria(DataCategoria operacion) {
        if (operacionesCategorias == null) {
            operacionesCategorias = new ArrayList<DataCategoria>();
        }
        operacionesCategorias.add(operacion);
    }
}
