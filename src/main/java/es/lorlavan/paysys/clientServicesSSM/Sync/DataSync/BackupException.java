package es.lorlavan.paysys.clientServicesSSM.Sync.DataSync;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.clientServicesSSM.Sync.BackupErrorType;

/**
 * Error de las operaciones de backup de productos: mensaje y código (BackupErrorType o
 * RedCLSErrorCodes). No se lanza: se devuelve o se entrega a los callbacks.
 */
public class BackupException extends RedCLSProcesoErroneoException {

    public BackupException(String msgReturn, int errorCode) {
        super(msgReturn, errorCode);
    }

    public BackupException(BackupErrorType tipo) {
        super(tipo.getErrorKey(), tipo.getErrCode());
    }

    public BackupException(Exception cause, int errorCode) {
        super(cause, cause.getMessage(), errorCode);
    }
}
