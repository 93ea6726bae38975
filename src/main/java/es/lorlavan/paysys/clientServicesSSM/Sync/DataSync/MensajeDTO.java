package es.lorlavan.paysys.clientServicesSSM.Sync.DataSync;

import es.lorlavan.paysys.clientServicesSSM.logintransparente.data.PetitionData;

/**
 * Sobre JSON {"mensaje","firma"} de las peticiones a la nube de backup: el mismo que PetitionData.
 */
public class MensajeDTO extends PetitionData {
}
