package es.lorlavan.paysys.Operative.Managers;

import android.content.Context;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSXmlParser;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCConection;

/**
 * Preautorización se encarga de todas las gestiones de las operaciones de preautorización.
 * En esta clase tenemos lo necesario para trabajar con la confirmación y las peticiones derivadas de ella.
 */

public class RedCLSPreautorizationManager {

    /**
     * Se gestiona con el WS la generación de la confirmación y solicitud de confirmación.
     *
     * @param context        Context de utilidad para acceder a los recursos necesarios.
     * @param pre            RedCLSRefundData con los datos para el WS.
     * @return RedCLSConfirmationResponse con los datos de una confirmación.
     */

    public static RedCLSConfirmationResponse peticionConfirmacion(Context context, RedCLSRefundData pre) {
        // This is returned unchanged when the call fails, so callers get a response built from an
        // empty string rather than null.
        RedCLSConfirmationResponse response = new RedCLSConfirmationResponse("");
        try {
            RedCLSiTPVPCConection connection=new RedCLSiTPVPCConection(ServiceEndpoints.getSoapRequestWsdlUrl(),
                    "http://webservices.example/");
            String res=connection.peticionConfirmacion(ServiceEndpoints.getSoapRequestWsdlUrl(), pre.generateXML(context));
            // The SOAP envelope is stripped before the reply is parsed.
            response = new RedCLSConfirmationResponse(RedCLSXmlParser.removeSoapEnvelope(res));
            Log.d("respuesta tpvpc",response.toString());

        } catch (RedCLSProcesoErroneoException e) {
            Log.e("RedCLSPreautorizationManager", e.getMsgReturn());
        }
        return response;
    }

    public static String peticionAnulacionPreautorizacion(RedCLSTerminalData terminalData , RedCLSTransactionData transactionData) {
        // This stays empty when the call fails or when the reply has no "mensaje" field, so an
        // empty result does not tell those cases apart.
        String msgReturn="";
        String peticion="";
        try {
            RedCLSiTPVPCConection connection=new RedCLSiTPVPCConection(ServiceEndpoints.getSoapRequestWsdlUrl(), "http://webservices.example/");
            peticion=connection.msgAnulacion(6,terminalData,transactionData);

            Log.d("peticion tpvpc", peticion);
            String response=connection.peticionAnulacion(ServiceEndpoints.getSoapRequestWsdlUrl(),peticion);

            if(response.contains("mensaje"))msgReturn=RedCLSXmlParser.parserCampoRespuesta(response, "mensaje");

            Log.d("respuesta tpvpc", response);

        } catch (RedCLSProcesoErroneoException e) {
            Log.e("RedCLSPreautorizationManager", e.getMsgReturn());
        }

        return msgReturn;
    }

    /**
     * Realiza la anulacion del código de autorización.
     *
     * @param authorizationCode     Código de autorización.
     * @param terminalData          Terminal data de la operativa.
     * @param transactionData       RedCLSTransactionData con los datos necesarios para el WS.
     */

    public static String peticionReemplazoPreautorizacion(String authorizationCode, RedCLSTerminalData terminalData, RedCLSTransactionData transactionData) {
        // This stays null when the call fails, unlike the other methods here, which return an
        // empty value.
        String response=null;
        try {

            RedCLSiTPVPCConection connection=new RedCLSiTPVPCConection(ServiceEndpoints.getSoapRequestWsdlUrl(), "http://webservices.example/");
            // The currency is turned into a string with +"" whatever its declared type.
            String peticionXML=connection.msgAnulacion(3,transactionData.getIdentifierRTS(),transactionData.getOrder(),terminalData,authorizationCode,transactionData.getCurrency()+"",transactionData.getInvoice());

            Log.d("peticion tpvpc", peticionXML);
            response=connection.peticionAnulacion(ServiceEndpoints.getSoapRequestWsdlUrl(),peticionXML);
            Log.d("respuesta tpvpc", response);

        } catch (RedCLSProcesoErroneoException e) {
            Log.e("RedCLSPreautorizationManager", e.getMsgReturn());
        }
        return response;
    }
}
