package es.lorlavan.paysys.Operative.Managers;

import android.content.Context;
import android.util.Log;

import es.lorlavan.paysys.Utils.RedCLSErrorCodes;

import java.util.Arrays;
import java.util.List;

/**
 * Pagos desde posición virtual
 *
 */
public class RedCLSVirtualManager {

    /**
     * Service codes that validateTerminal looks for, matched by exact string equality against the
     * terminal's service list.
     */
    public static final String SERVICE_SMARTSYS = "100201";
    public static final String SERVICE_PAYGOLD = "100301";
    
    /**
     * Método para realizar un pago virtual desde paygold
     * @param context Contexto de la aplicación
     * @param vpd Datos de pago virtual
     * @return Información de la petición
     */
    public static RedCLSVirtualPaymentResponse peticionPaygold(Context context,
                                                               RedCLSVirtualPaymentData vpd) {
        RedCLSVirtualPaymentResponse res = new RedCLSVirtualPaymentResponse();
        // On failure, validation has already filled res with the error, and it is returned without
        // sending anything; on success res is replaced by the sender's response.
        if (!validateTerminal(vpd.getTerminalData(), 1, SERVICE_PAYGOLD, res)) {
            Log.i("VirtualPaymentManager", "peticionPaygold: La validación de los datos de entrada no ha sido correcta, alguno de los datos no es valido para este método");
            return res;
        }
        else{
            Log.i("VirtualPaymentManager", "peticionPaygold: La validación de los datos de entrada ha sido correcta.");
        }
        
        // The response built here replaces res, and customerDataAdded is then set from vpd, so the
        // flag reflects the caller's input whether or not the request succeeded.
        res = (RedCLSVirtualPaymentResponse) RedCLSRequestSender.send(context, vpd, new RedCLSVirtualPaymentResponse(), 1);
        // Si se ha pasado email o número de móvil, indicamos que el usuario lo ha rellenado
        if ((vpd.getCustomerMail() != null && !vpd.getCustomerMail().equals("")) ||
                (vpd.getCustomerMobile() != null && !vpd.getCustomerMobile().equals(""))) {
            res.setCustomerDataAdded(true);
        } else {
            res.setCustomerDataAdded(false);
        }
        Log.i("VirtualPaymentManager", "peticionPaygold: La petición ha finalizado.");
        return res;
    }

    /**
     * Método para consultar las operaciones de un TPV virtual entre dos fechas
     * @param context Contexto de la aplicación
     * @param vpqd Datos de la consulta
     * @return Información de la petición
     */
    public static RedCLSDateVirtualQueryResponse peticionConsultaFechaTPV_Virtual(Context context, RedCLSVirtualQueryData vpqd){
        RedCLSDateVirtualQueryResponse res = new RedCLSDateVirtualQueryResponse();
        // Date queries and refunds both require SERVICE_SMARTSYS; only the Paygold payment
        // requires SERVICE_PAYGOLD.
        if (!validateTerminal(vpqd.getTerminalData(), 1, SERVICE_SMARTSYS, res)) {
            Log.i("VirtualPaymentManager","peticionConsultaFechaTPV_Virtual: La validación de los datos de entrada no ha sido correcta, alguno de los datos no es valido para este método");
            return res;
        }
        else{
            Log.i("VirtualPaymentManager","peticionConsultaFechaTPV_Virtual: La validación de los datos de entrada ha sido correcta");
        }

        res = (RedCLSDateVirtualQueryResponse) RedCLSRequestSender.send(context, vpqd, new RedCLSDateVirtualQueryResponse(), 4);
        Log.i("VirtualPaymentManager","peticionConsultaFechaTPV_Virtual: petición ha finalizado");
        return res;
    }

    /**
     * Método para realizar una devolución de pago virtual
     * @param context Contexto de la aplicación
     * @param vpd Datos de la devolución
     * @return Información de la petición
     */
    public static RedCLSVirtualPaymentResponse peticionDevolucionVirtual(Context context,
                                                                         RedCLSVirtualRefundData vpd) {
        RedCLSVirtualPaymentResponse res = new RedCLSVirtualPaymentResponse();
        if (!validateTerminal(vpd.getTerminalData(), 1, SERVICE_SMARTSYS, res)) {
            // Only the refund also sets msgKO on a validation failure, after fillWithException has
            // run, so this text is what msgKO holds.
            res.setMsgKO("peticionDevolucion: La validación de los datos de entrada no ha sido correcta, alguno de los datos no es valido para este método");
            Log.i("VirtualPaymentManager","peticionDevolucion: La validación de los datos de entrada no ha sido correcta, alguno de los datos no es valido para este método");
            return res;
        }
        else{
            Log.i("VirtualPaymentManager","peticionDevolucion: La validación de los datos de entrada ha sido correcta.");
        }
        res = (RedCLSVirtualPaymentResponse) RedCLSRequestSender.send(context, vpd, new RedCLSVirtualPaymentResponse(), 8);
        // Status 0 is taken as success here: the raw response is logged, otherwise msgKO.
        if (res.getStatus() == 0) {
            Log.i("VirtualPaymentManager",res.getResponse() + "");
        } else {
            Log.i("VirtualPaymentManager",res.getMsgKO() + "");
        }
        Log.i("VirtualPaymentManager","peticionDevolucion: La petición ha finalizado");
        return res;
    }

    /**
     * Comprueba que los datos recibidos se correspondan con el tipo definido por type y tengan el servicio (String) service.
     * @param data Los datos a comprobar
     * @param type Tipo de los datos a comprobar
     * @param service El servicio que debe tener el terminal
     * @param res Respuesta que se rellena con el error si la comprobación falla
     */
    private static boolean validateTerminal(RedCLSTerminalData data, int type, String service, RedCLSGenericOperativeResponse res) {
        // A null terminal passes both checks and validation returns true. The type is checked
        // first, so a wrong-type terminal reports 1022 even if it also lacks the service (1023).
        if (data!=null && data.getType() != type) {
            res.fillWithException(RedCLSErrorCodes.getExceptionFromCode(1022, "Terminal no válido (Esperado: " + type + ", recibido " + data.getType() + ")"));
            return false;
        }
        if (data!=null && !hasAllServices(data, Arrays.asList(service))) {
            res.fillWithException(RedCLSErrorCodes.getExceptionFromCode(1023, "El terminal no tiene los permisos necesarios (" + service + ")"));
            return false;
        }

        return true;
    }

    /**
     * Comprueba que el terminal tenga los servicios pedidos por service y estos esten activados.
     *
     * @param rtd     Los datos de terminal a comprobar
     * @param service Los servicios que se deben tener
     * @return Devuelve true si tiene todos los servicios
     */
    static boolean hasAllServices(RedCLSTerminalData rtd, List<String> service) {
        // Every requested service must appear in rtd.getServices() with an exact, case-sensitive
        // match. An empty request list returns true, and extra terminal services are ignored.
        boolean hasIt;
        List<String> policies = rtd.getServices();
        for (String s : service) {
            hasIt = false;
            for (String t : policies) {
                if (t.equals(s)) {
                    hasIt = true;
                    break;
                }
            }
            if (!hasIt) {
                return false;
            }
        }
        return true;
    }

}
