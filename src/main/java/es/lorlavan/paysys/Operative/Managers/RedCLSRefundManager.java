package es.lorlavan.paysys.Operative.Managers;

import android.content.Context;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSXmlParser;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCConection;

/**
 * Manager class to execute refunds and cancellations
 */
public class RedCLSRefundManager {
    private static int numReintentos = 0;

    /**
     * Make a refund request
     *
     * @param context context of the execution
     * @param data    data used to make the refund
     * @return Refund response
     */
    public static RedCLSRefundResponse peticionDevolucion(Context context, RedCLSRefundData data) {
        RedCLSRefundResponse result = new RedCLSRefundResponse();
        try {
            RedCLSiTPVPCConection conection = new RedCLSiTPVPCConection(ServiceEndpoints.getSoapRequestWsdlUrl(), "http://webservices.tpvpc.sermepa.es/");

            //First data to be sent
            String inputRequest = data.generateXML(context);

            //Server request execution
            String responseString = conection.peticionDevolucion(ServiceEndpoints.getSoapRequestWsdlUrl(), inputRequest);

            //Server response
            result = new RedCLSRefundResponse(RedCLSXmlParser.removeSoapEnvelope(responseString));
        } catch (RedCLSProcesoErroneoException e) {
            Log.e("RedCLSRefundManager", e.getMsgReturn());
            result = new RedCLSRefundResponse(e);
        }

        return result;
    }

    /**
     * Send an ECI cancellation request
     *
     * @param terminalData    data from the operative terminal
     * @param operRTSOriginal original RTS identifier
     * @param operationNumber operation number
     * @return cancellation result
     */
    public static synchronized int peticionAnulacion(RedCLSTerminalData terminalData,
                                        String operRTSOriginal,
                                        String operationNumber) {
        int resultado = 0;
        try {

            RedCLSiTPVPCConection conection = new RedCLSiTPVPCConection(ServiceEndpoints.getSoapRequestWsdlUrl(), "http://webservices.tpvpc.sermepa.es/");

            //First data to be sent
            String inputRequest = conection.msgAnulacionECI(terminalData, operRTSOriginal, operationNumber);

            //Server data processing
            String responseString = conection.peticionAnulacion(ServiceEndpoints.getSoapRequestWsdlUrl(), inputRequest);
            String status = RedCLSXmlParser.
                    parserCampoRespuesta(responseString, "resultado");
            String codError = RedCLSXmlParser.
                    parserCampoRespuesta(responseString, "codigo");
            es.lorlavan.paysys.Utils.Log.d("respuesta anulacion", responseString);
            //analisis del resultado de anulacion
            if (status == null || !status.equalsIgnoreCase("Autorizada")) {
                if (numReintentos < 2) {
                    if (codError != null && codError.equals("TPV-PC0123")) {
                        return 1057;
                    }
                    if (codError != null) {
                        return Integer.valueOf(codError);
                    }
                    numReintentos++;
                    int resultadoReintento = peticionAnulacion(terminalData, operRTSOriginal, operationNumber);
                    numReintentos--;
                    return resultadoReintento;
                }
                resultado = 1008;
            }
        } catch (RedCLSProcesoErroneoException e) {
            Log.e("RedCLSRefundManager", e.getMsgReturn());
            resultado = 1008;
        } catch (NumberFormatException ne) {
            resultado = 1008;
        }
        return resultado;
    }
}
