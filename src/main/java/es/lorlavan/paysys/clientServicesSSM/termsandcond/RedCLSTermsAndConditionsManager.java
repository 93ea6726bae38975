/*
 * Calls the terms-and-conditions web service, either to accept a version or to query versions.
 * Each call takes a request built by its petition-data class and posts it over HTTPS as the
 * datoEntrada parameter to a method path on the URL for the configured environment. The outer JSON
 * of the reply is a PetitionData whose mensaje field holds the JSON of the response class.
 * Connection failures become responses with code 1010 or 1004, while non-200 replies yield null. A
 * helper also picks out the fuc codes of merchants that have not accepted.
 */
package es.lorlavan.paysys.clientServicesSSM.termsandcond;

import android.content.Context;

import com.google.gson.Gson;

import es.lorlavan.paysys.Exceptions.RedCLSNoConnectionException;
import es.lorlavan.paysys.Exceptions.RedCLSServerInaccesibleException;
import es.lorlavan.paysys.Operative.RedCLSConfigurationLibrary;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSHttpPetition;
import es.lorlavan.paysys.Utils.RedCLSJSONParser;
import es.lorlavan.paysys.clientServicesSSM.RedCLSLoginDataResponse;
import es.lorlavan.paysys.clientServicesSSM.RedCLSMerchantData;
import es.lorlavan.paysys.clientServicesSSM.ResponseData;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.data.PetitionData;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

/**
 * Gestion operaciones ws Terminos y condiciones
 */
public class RedCLSTermsAndConditionsManager {

    /**
     * Endpoint used when the environment value is not 0, 1 or 3.
     */
    private static final String URL_WS_TERMS_AND_COND_REAL =
            "https://service.payments.example/PaysysWebService/TYCController";

    private static final String URL_WS_TERMS_AND_COND_INTEGRACION =
            "https://integration.payments.example:45443/PaysysWebService/TYCController";

    private static final String URL_WS_TERMS_AND_COND_DESARROLLO =
            "https://development.payments.example:45443/PaysysWebService/TYCController";

    /**
     * Application context stored by aceptTerms and passed to its petition and HTTPS call;
     * queryTermsVersions uses its own argument instead.
     */
    private static Context context;
    private String session;

    /**
     * Acepta terminos y condiciones
     *
     * @param context               Contexto de la aplicacion
     * @param termsCondData         Datos peticion servicio
     * @param g_RedCLSLoginResponse Datos respuesta Transparente
     */
    public static RedCLSTermsAndCondAcceptPetitionResponse aceptTerms(Context context,
                                                                      RedCLSTermsAndCondAcceptPetitionData termsCondData,
                                                                      RedCLSLoginDataResponse g_RedCLSLoginResponse) {
        // getApplicationContext keeps the static field from holding an Activity; a null context
        // throws here.
        RedCLSTermsAndConditionsManager.context = context.getApplicationContext();
        RedCLSTermsAndCondAcceptPetitionResponse response = null;

        final String metodo = "/aceptaTerminos";

        // Signed with the login state current at call time; the login response feeds the signature
        // only outside the activated-code state.
        String peticion = termsCondData.getPetition(RedCLSTermsAndConditionsManager.context, g_RedCLSLoginResponse);

        Log.d("peticion terms & cond", peticion);

        HttpResponse httpResponse = null;

        try {
            httpResponse = RedCLSHttpPetition.sendHttps(RedCLSTermsAndConditionsManager.context,
                    dameURLTermAndConds(), metodo, "datoEntrada", peticion, null);
        } catch (RedCLSServerInaccesibleException e) {
            // Each connection error returns at once with a local code: 1010 for an inaccessible
            // server, 1004 for no connection.
            response = new RedCLSTermsAndCondAcceptPetitionResponse(1010,
                    "ERROR: Inaccesible server");
            android.util.Log.e("Error", "servidor innaccesible");
            return response;
        } catch (RedCLSNoConnectionException e) {
            response = new RedCLSTermsAndCondAcceptPetitionResponse(1004,
                    "ERROR: No Connection");
            android.util.Log.e("Error", "no conncection");
            return response;
        }

        ResponseData responseData = new ResponseData();
        JSONObject obj = RedCLSJSONParser.proccessComonResponse(httpResponse, responseData);

        // Any other HTTP status leaves response null, so the caller gets no code at all.
        if (responseData.getRespuestaHttp() == 200) {

            Log.d("respuesta aceptacion terms", obj.toString() + "");
            Gson gson = new Gson();

            // The reply is parsed in two steps: first the envelope, then its mensaje string into
            // the response class.
            PetitionData responsePetition = gson.fromJson(obj.toString(), PetitionData.class);

            response = gson.fromJson(responsePetition.getMensaje(),
                    RedCLSTermsAndCondAcceptPetitionResponse.class);

        }

        return response;
    }

    /**
     * Consulta terminos y condiciones
     *
     * @param context               Contexto de la aplicacion
     * @param queryData             Datos peticion srvicio
     * @param g_RedCLSLoginResponse Datos respuesta login transparente
     */
    public static RedCLSTermsAndCondQueryVersionResponse queryTermsVersions(Context context,
                                                                            RedCLSTermsAndCondQueryVersionData queryData,
                                                                            RedCLSLoginDataResponse g_RedCLSLoginResponse) {


        RedCLSTermsAndCondQueryVersionResponse response = null;

        final String metodo = "/consultaTerminos";

        // Unlike aceptTerms, no context is passed to the petition, which reads
        // RedCLSMerchantConfigurationManager's static context.
        String peticion = queryData.getPetition(g_RedCLSLoginResponse);

        Log.d("peticion t&C query", peticion);

        HttpResponse httpResponse = null;

        try {
            // Uses the same endpoint selection and parameter name as the accept call, with the
            // method /consultaTerminos.
            httpResponse = RedCLSHttpPetition.sendHttps(context, dameURLTermAndConds(), metodo,
                    "datoEntrada", peticion, null);
        } catch (RedCLSServerInaccesibleException e) {
            response = new RedCLSTermsAndCondQueryVersionResponse(1010,
                    "ERROR: Inaccesible server");
            return response;
        } catch (RedCLSNoConnectionException e) {
            response = new RedCLSTermsAndCondQueryVersionResponse(1004,
                    "ERROR: No Connection");
            return response;
        }

        ResponseData responseData = new ResponseData();
        JSONObject obj = RedCLSJSONParser.proccessComonResponse(httpResponse, responseData);

        Log.d("respuesta consulta TYC", obj.toString() + "");

        // Unwraps the envelope as aceptTerms does; a non-200 status returns null.
        if (responseData.getRespuestaHttp() == 200) {

            Gson gson = new Gson();

            PetitionData responsePetition = gson.fromJson(obj.toString(), PetitionData.class);

            response = gson.fromJson(responsePetition.getMensaje(),
                    RedCLSTermsAndCondQueryVersionResponse.class);

        }
        return response;
    }

    /**
     * @return codigos de comercios sin aceptar TYC
     */
    public static List<String> dameListaComerciosSinAceptar(List<RedCLSMerchantData> merchantList) {

        // A null merchant list gives an empty list. Otherwise fuc codes are kept in input order,
        // duplicates included; for example, merchants A (accepted), B and C give [B, C].
        List<String> fucNotAccepted = new ArrayList<String>();
        if (merchantList != null) {
            for (RedCLSMerchantData merchantData : merchantList) {
                if (!merchantData.isAcceptTYC()) {
                    fucNotAccepted.add(merchantData.getFuc());
                }
            }
        }

        return fucNotAccepted;

    }

    /**
     * Gets ws url based on entorno parameter
     *
     * @return url ws Terminos y condiciones
     */
    private static String dameURLTermAndConds() {
        String urlServicio = "";

        // 0 selects development, 1 and 3 select integration, and any other value, such as 2,
        // selects production.
        if (RedCLSConfigurationLibrary.getiEntorno() == 0) {
            urlServicio = URL_WS_TERMS_AND_COND_DESARROLLO;
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 1) {
            urlServicio = URL_WS_TERMS_AND_COND_INTEGRACION;
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 3) {
            urlServicio = URL_WS_TERMS_AND_COND_INTEGRACION;
        } else {
            urlServicio = URL_WS_TERMS_AND_COND_REAL;
        }

        return urlServicio;
    }

}
