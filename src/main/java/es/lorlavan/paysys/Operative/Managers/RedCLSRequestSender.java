package es.lorlavan.paysys.Operative.Managers;

import android.content.Context;

import es.lorlavan.paysys.Exceptions.RedCLSNoConnectionException;
import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Exceptions.RedCLSServerInaccesibleException;
import es.lorlavan.paysys.Operative.RedCLSConfigurationLibrary;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSErrorCodes;
import es.lorlavan.paysys.Utils.RedCLSHttpPetition;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * Envía las peticiones del TPV virtual (pago Paygold, consulta por fechas, devolución) y construye la
 * respuesta del mismo tipo que la recibida como modelo.
 */
class RedCLSRequestSender {

    static final int PAYGOLD = 1;
    static final int CONSULTA_FECHAS = 4;
    static final int DEVOLUCION = 8;

    /**
     * Envía la petición del tipo indicado.
     *
     * @param context  Contexto de la aplicación
     * @param data     Datos de la petición; su generateXML da el mensaje
     * @param response Respuesta modelo: la respuesta devuelta es de su misma clase, o ella misma con el error
     * @param type     PAYGOLD, CONSULTA_FECHAS o DEVOLUCION
     * @return La respuesta construida a partir de la del servidor
     */
    static RedCLSGenericOperativeResponse send(Context context, RedCLSGenericOperativeData data,
                                               RedCLSGenericOperativeResponse response, int type) {
        data.setType(type);
        try {
            String xml = data.generateXML(context);
            HttpResponse httpResponse = RedCLSHttpPetition.sendHttps(context, getVirtualUrl(), getPath(type),
                    "datoEntrada", xml, null);
            if (httpResponse.getStatusLine().getStatusCode() != 200) {
                throw RedCLSErrorCodes.getExceptionFromCode(1010,
                        "ERROR: HTTP Error CODE:" + httpResponse.getStatusLine().getStatusCode());
            }
            String body = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
            return response.getClass().getDeclaredConstructor(String.class).newInstance(body);
        } catch (RedCLSServerInaccesibleException e) {
            response.fillWithException(RedCLSErrorCodes.getExceptionFromCode(1010, "ERROR: Inaccesible server"));
        } catch (RedCLSNoConnectionException e) {
            response.fillWithException(RedCLSErrorCodes.getExceptionFromCode(1004, "ERROR: No Connection"));
        } catch (RedCLSProcesoErroneoException e) {
            response.fillWithException(e);
        } catch (Exception e) {
            Log.e("RedCLSRequestSender", "Error en la petición: " + e);
            response.fillWithException(RedCLSErrorCodes.getExceptionFromCode(1008, "ERROR: " + e.getMessage()));
        }
        return response;
    }

    private static String getPath(int type) {
        switch (type) {
            case PAYGOLD:
                return "/paygold";
            case CONSULTA_FECHAS:
                return "/consultaOperaciones";
            default:
                return "/devolucion";
        }
    }

    /*
     * Devuelve la URL del servicio de TPV virtual (mismos servidores que ServiceEndpoints)
     */
    static String getVirtualUrl() {
        String endPoint;
        if (RedCLSConfigurationLibrary.getiEntorno() == 0) {
            endPoint = "https://dev.payments.example:27443/TPV_PC/services/rest/tpvVirtual/v1";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 1) {
            endPoint = "https://int.payments.example:27443/TPV_PC/services/rest/tpvVirtual/v1";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 3) {
            endPoint = "https://cert.payments.example:29443/TPV_PC/services/rest/tpvVirtual/v1";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 4) {
            endPoint = "https://client-a.payments.example/TPV_PC/services/rest/tpvVirtual/v1";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 8) {
            endPoint = "https://client-a.int.payments.example:443/TPV_PC/services/rest/tpvVirtual/v1";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 5) {
            endPoint = "https://client-b-int.payments.example:27443/TPV_PC/services/rest/tpvVirtual/v1";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 6) {
            endPoint = "https://client-b-cert.payments.example:29443/TPV_PC/services/rest/tpvVirtual/v1";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 7) {
            endPoint = "https://client-b.payments.example/TPV_PC/services/rest/tpvVirtual/v1";
        } else {
            endPoint = "https://payments.example/TPV_PC/services/rest/tpvVirtual/v1";
        }
        return endPoint;
    }
}
