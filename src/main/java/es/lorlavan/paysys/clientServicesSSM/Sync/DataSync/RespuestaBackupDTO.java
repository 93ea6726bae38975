package es.lorlavan.paysys.clientServicesSSM.Sync.DataSync;

/**
 * Código y descripción de respuesta comunes a los resultados de las gestiones de categorías y productos y de las altas de ventas.
 */
public class RespuestaBackupDTO {

    private int respCode;
    private String respDesc;

    public String fuc;

    public int getRespCode() {
        return respCode;
    }

    public void setRespCode(int respCode) {
        this.respCode = respCode;
    }

    public String getRespDesc() {
        return respDesc;
    }

    public void setRespDesc(String respDesc) {
        this.respDesc = respDesc;
    }
}
