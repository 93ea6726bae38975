package es.lorlavan.paysys.clientServicesSSM.Sync.DataSync;

import java.util.ArrayList;

import es.lorlavan.paysys.clientServicesSSM.Sync.RedCLSRespuestaConsultaCategoriasDTO;

/**
 * Resultado de una consulta de categorías de un comercio (BBDD local o nube) que se entrega al callback.
 */
public class RespuestaConsultaCategoriaDTO extends RedCLSRespuestaConsultaCategoriasDTO {

    public String fuc;

    public RespuestaConsultaCategoriaDTO() {
        super();
    }

    public void appendCategoria(DataCategoria elemento) {
        if (getCategorias() == null) {
            setCategorias(new ArrayList<DataCategoria>());
        }
        getCategorias().add(elemento);
    }
}
