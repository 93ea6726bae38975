package es.lorlavan.paysys.Operative.Managers;

import android.content.Context;

import es.lorlavan.paysys.Exceptions.RedCLSCifradoException;
import es.lorlavan.paysys.Exceptions.RedCLSNoConnectionException;
import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Exceptions.RedCLSServerInaccesibleException;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSCifradoUtil;
import es.lorlavan.paysys.Utils.RedCLSHttpPetition;
import es.lorlavan.paysys.Utils.RedCLSXmlParser;
import es.lorlavan.paysys.clientServicesSSM.RedCLSClientServicesSSMUtils;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCConection;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCGeneration;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Dependiendo del tipo de consulta nos hará una cosa u otra, además será
 * el encargado de la actualización de la sesión con el servidor y del cierre de turno.
 */

public class RedCLSQueryManager {

	//Métodos

	/**
	 * Petición de totales del día.
	 *
	 * @param context        Context de utilidad para acceder a los recursos necesarios.
	 * @param queryData      RedCLSQueryData con los datos para el WS.
	 * @return RedCLSTotalsQueryResponse encapsular los datos de una respuesta de totales.
	 */

	public static RedCLSTotalsQueryResponse peticionConsultaTotalesDia(Context context ,
	                                                                        RedCLSQueryData queryData) {
		// This is returned unchanged when the call fails, so callers get a default response rather
		// than an exception.
		RedCLSTotalsQueryResponse response = new RedCLSTotalsQueryResponse();
		try {
			RedCLSiTPVPCConection connection=new RedCLSiTPVPCConection(ServiceEndpoints.getQueryServiceUrl(),
					ServiceEndpoints.getNamespaceUrl().toString());
			// This sets the type on the caller's own object, which selects the totals builder in
			// generateXML. The object keeps type 2 after the call.
			queryData.setType(2);

			String res =connection.peticionTPVPCConsulta(ServiceEndpoints.getQueryServiceUrl(),queryData.generateXML(context));
			response = new RedCLSTotalsQueryResponse(RedCLSXmlParser.removeSoapEnvelope(res));
		} catch (RedCLSProcesoErroneoException e) {
			Log.e("RedCLSConsultingManager", e.getMsgReturn());
		}
		return response;
	}

	/**
	 * Envía una consulta del tipo indicado y devuelve sus resultados.
	 *
	 * @param context        Context de utilidad para acceder a los recursos necesarios.
	 * @param queryData      RedCLSQueryData con los datos para el WS.
	 * @param queryType      Tipo de consulta.
	 * @return RedCLSDateQueryResponse encapsular los resultados de una consulta.
	 */

	private static RedCLSDateQueryResponse queryDateWithType(Context context ,RedCLSQueryData queryData, int queryType){
		RedCLSDateQueryResponse responseDate;

		try {
			RedCLSiTPVPCConection connection=new RedCLSiTPVPCConection(ServiceEndpoints.getQueryServiceUrl(),
					ServiceEndpoints.getNamespaceUrl().toString());
			// The type picks the XML builder. Date queries (3) and amount-range queries (6) share
			// this path because both replies are read as RedCLSDateQueryResponse.
			queryData.setType(queryType);
			String res =connection.peticionTPVPCConsulta(ServiceEndpoints.getQueryServiceUrl(),
					queryData.generateXML(context));
			// The raw reply goes to the response with the SOAP envelope still in it, unlike the
			// totals and RTS queries.
			responseDate = new RedCLSDateQueryResponse(res);


		} catch (RedCLSProcesoErroneoException e) {
			Log.e("RedCLSConsultingManager", e.getMsgReturn());
			// On failure an empty response is returned instead of null.
			responseDate = new RedCLSDateQueryResponse();

		}
		return responseDate;
	}

	public static RedCLSDateQueryResponse peticionConsultaFecha(Context context ,
	                                                            RedCLSQueryData queryData) {
		return queryDateWithType(context,queryData, 3);
	}
	public static RedCLSRtsQueryResponse peticionConsultaRts(Context context ,
	                                                         RedCLSQueryData queryData) {
		// This default response is returned when the call fails.
		RedCLSRtsQueryResponse response = new RedCLSRtsQueryResponse();
		try {
			RedCLSiTPVPCConection connection=new RedCLSiTPVPCConection(ServiceEndpoints.getQueryServiceUrl(),
					ServiceEndpoints.getNamespaceUrl().toString());
			queryData.setType(5);
			String res =connection.peticionTPVPCConsulta(ServiceEndpoints.getQueryServiceUrl(),
					queryData.generateXML(context));

			response  = new RedCLSRtsQueryResponse(RedCLSXmlParser.removeSoapEnvelope(res));


		} catch (RedCLSProcesoErroneoException e) {
			Log.e("RedCLSConsultingManager", e.getMsgReturn());

			Log.i("RedCLSConsultingManager", "peticionConsultaRts: petición ha finalizado");

		}
		return response;
	}

	/**
	 * Esta en concreto se utiliza para consultar operaciones por importes, es muy parecida
	 * a la petición de consulta por fechas. Cabe destacar que tiene 2 campos, <imporMin>
	 * y <imporMax> los cuales nos van a indicar un rango de importes por los cuales se va
	 * a filtrar la consulta.
	 *
	 * @param context        Context de utilidad para acceder a los recursos necesarios.
	 * @param queryData      RedCLSQueryData con los datos para la petición.
	 * @return RedCLSDateQueryResponse los datos que encapsulan los resultados de una consulta.
	 */

	public static RedCLSDateQueryResponse peticionConsultaRangoImportes(Context context ,
	                                                                    RedCLSQueryData queryData) {
		return queryDateWithType(context,queryData,6);
	}

	/**
	 * Actualiza la sesión, si por lo que sea se nos ha quedado desactualizada.
	 *
	 * @param context        Context de utilidad para acceder a los recursos necesarios.
	 */


	public static void updateSession(Context context) {
		try {
			RedCLSHttpPetition.sendHttps(context, RedCLSClientServicesSSMUtils.dameURLSSM(), "/mantenerSesion", "mantenerSesion", "", "");
		} catch (RedCLSServerInaccesibleException exc) {
			Log.e("RedCLSConsultingManager", "ERROR, Inaccesible server: 1010", exc);
		} catch (RedCLSNoConnectionException e) {
			Log.e("RedCLSConsultingManager", "ERROR, No Connection: 1004", e);
		}
	}



	/**
	 * Este método va a ser el encargado de consultar las boletas sobre el servicio en la nube.
	 *
	 * @param data Es el RedCLSQueryTicketCloudData que tiene todos los datos para la petición de boletas.
	 * @return A la salida se produce el RedCLSQueryTicketCloudResponse, que tiene todas las respuestas de las boletas.
	 */

    public static RedCLSQueryTicketCloudResponse queryTicket(RedCLSQueryTicketCloudData data) {
        RedCLSQueryTicketCloudResponse response;
        try {
            // terminalData must be non-null here, since its key fields are read directly.
            String peticion = RedCLSiTPVPCGeneration.msgConsultaBoleta(data.getIdRts(), data.getTerminalData(), data.getTerminalData().terminalKey, data.getTerminalData().merchantKey);
            RedCLSiTPVPCConection connection = new RedCLSiTPVPCConection((ServiceEndpoints.getTicketManagementUrl()), ("http://webservices.example/"));
            String soapResponse = connection.peticionConsultaBoleta(ServiceEndpoints.getTicketManagementUrl(), peticion);
            response = new RedCLSQueryTicketCloudResponse((soapResponse));

        } catch (RedCLSProcesoErroneoException e) {
            // A failure is carried inside the returned response rather than logged or thrown.
            response = new RedCLSQueryTicketCloudResponse((e));
        }

        Log.i("RedCLSConsultingManager", "peticionConsultaBoletas: petición ha finalizado");

        return response;

    }

	public static void cierreTurno(RedCLSTerminalData terminalData){

		String date="";
		// The timestamp has the form yyyyMMdd HHmmss: 8 digits, a space and 6 digits, 15
		// characters in all, formatted with Latin digits whatever the device's locale.
		SimpleDateFormat dateFormatter = new SimpleDateFormat(
				"yyyyMMdd HHmmss", Locale.US);
		date = dateFormatter.format(new Date());
		// The signature input is fuc, terminal, timestamp and merchant key joined with no
		// separator, then hashed below.
		String firma=terminalData.getFuc()+terminalData.getTerminal()+date+terminalData.getMerchantKey();
 		try {
			firma=RedCLSCifradoUtil.SHA(firma);

			LinkedHashMap<String, String> map = new LinkedHashMap<>();
			map.put("comercio", terminalData.getFuc());
			map.put("terminal", terminalData.getTerminal());
			map.put("timestamp", date);
			map.put("firma", firma);

			JSONObject object=new JSONObject(map);

			Log.e("peticion Cierre turno", object.toString());
			RedCLSHttpPetition.sendJson(ServiceEndpoints.getCloseTurnUrl(),object.toString());

		} catch (RedCLSCifradoException e) {

		}


	}



}
