/*
 * Builds and sends the server requests for library init, registration, login, password change, log
 * upload, key acknowledgement and session start, and turns each HTTP reply into a response object
 * or status code. sendSSMPetition maps a request type to an action and URL suffix, posts the data
 * object's XML and fills the caller's response object in place. sendACK and sendIDSession call the
 * login-trans URL and return new objects instead. Every method first stores its context in the
 * static RedCLSMerchantConfigurationManager.context, so later code sees whichever context was
 * passed last. Transport failures become 1010 or 1004, and any non-200 status becomes 41.
 */
package es.lorlavan.paysys.clientServicesSSM;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import es.lorlavan.paysys.Exceptions.RedCLSNoConnectionException;
import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Exceptions.RedCLSServerInaccesibleException;
import es.lorlavan.paysys.Operative.Managers.RedCLSMerchantConfigurationManager;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSHttpPetition;
import es.lorlavan.paysys.Utils.RedCLSJSONParser;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.LTPreferences;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.RedCLSLoginTransPetAckData;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.data.PetitionData;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.data.SessionResponse;
import es.lorlavan.paysys.logger.Logger;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;

public class RedCLSMainClientService {

    /**
     * Request type codes for sendSSMPetition; each one picks an action name and URL suffix in the
     * first switch.
     */
    static final int INIT_LIBRARY = 0;
    static final int REGISTER_LIBRARY = 1;
    static final int LOGIN = 2;
    static final int CHANGE_PASS = 3;
    static final int SEND_LOG = 4;

    /**
     * Este metodo envia el mensaje de peticion del tipo indicado, que determina el campo accion
     *
     * @param rclsGenericLibraryData instancia que le pasaremos instanciada a la clase hija que necesitamos
     * @param rclsGenericLibraryResponse instancia que tambien instanciamos con la clase hija que recibiremos
     * @param tipoPeticion podrá ser INIT_LIBRARY=0, REGISTER_LIBRARY=1, LOGIN=2, CHANGE_PASS=3 o SEND_LOG=4.
     */
    static void sendSSMPetition(
            RedCLSGenericLibraryData rclsGenericLibraryData,
            RedCLSGenericLibraryResponse rclsGenericLibraryResponse,
            int tipoPeticion) {

        // se inicializa la variable context
        RedCLSMerchantConfigurationManager.context = rclsGenericLibraryData.getContext();

        // se cargan las preferencias para obtener los datos para las peticiones
        LTPreferences preferences = LTPreferences.getInstance(rclsGenericLibraryData.getContext());

        // Both stay null when tipoPeticion matches no constant; the second switch then sends
        // nothing and genResqSSM stays null.
        String accion = null;
        String urlExtra = null;

        // se recorre en funcion del las peticiones
        switch (tipoPeticion) {
            case INIT_LIBRARY:
                accion = "init";
                urlExtra = "/init";
                break;

            case REGISTER_LIBRARY:
                accion = "registro";
                urlExtra = "/registro";
                break;

            // Only LOGIN changes stored state: the login-trans state is saved as NO_DISPONIBLE's
            // ordinal before sending, and it keeps that value even if the request fails.
            case LOGIN:
                accion = "login";
                urlExtra = "/login";
                // se actualiza la variable de estado
                preferences.saveLTState(LoginTransState.NO_DISPONIBLE.ordinal());
                break;

            case CHANGE_PASS:
                accion = "cambiopwd";
                urlExtra = "/cambiopwd";
                break;

            case SEND_LOG:
                accion = "logTer";
                urlExtra = "/logTer";
                break;
        }

        // respuesta de las peticiones
        HttpResponse genResqSSM = null;

        try {
            // SEND_LOG alone goes through sendHttpsMultiPart; the other four use sendHttps with
            // the same URL base, suffix, action and generateXML output.
            switch (tipoPeticion) {
                case INIT_LIBRARY:
                case REGISTER_LIBRARY:
                case LOGIN:
                case CHANGE_PASS:
                    // peticion a ssm
                    genResqSSM = RedCLSHttpPetition.sendHttps(
                            rclsGenericLibraryData.getContext(),
                            RedCLSClientServicesSSMUtils.dameURLSSM(),
                            urlExtra,
                            accion,
                            rclsGenericLibraryData.generateXML(),
                            null);
                    break;

                case SEND_LOG:
                    // peticion a ssm
                    genResqSSM = RedCLSHttpPetition.sendHttpsMultiPart(
                            rclsGenericLibraryData.getContext(),
                            RedCLSClientServicesSSMUtils.dameURLSSM(),
                            urlExtra,
                            accion,
                            rclsGenericLibraryData.generateXML(),
                            null);
                    break;
            }

        } catch (RedCLSServerInaccesibleException e) {
            // Each transport failure writes a fixed code and text into the response object and
            // returns at once, so no headers or JSON are read.
            rclsGenericLibraryResponse.setCode(1010);
            rclsGenericLibraryResponse.setDesc("ERROR: Inaccesible server");
            return;
        } catch (RedCLSNoConnectionException e) {
            rclsGenericLibraryResponse.setCode(1004);
            rclsGenericLibraryResponse.setDesc("ERROR: No Connection");
            return;
        } catch (RedCLSProcesoErroneoException e) {
            rclsGenericLibraryResponse.setCode(1008);
            rclsGenericLibraryResponse.setDesc("ERROR: " + e.getMsgReturn());
            return;
        }

        String jsession = null;

        try {
            assert genResqSSM != null;
            // Only the first Set-Cookie header is kept; jsession stays null if the reply sets
            // none.
            for (Header header : genResqSSM.getAllHeaders()) {
                if (header.getName().equals("Set-Cookie")) {
                    jsession = header.getValue();
                    break;
                }
            }


            ResponseData responseData = new ResponseData();
            // The body comes back as JSON, and responseData carries the HTTP status that the check
            // below tests.
            JSONObject jsonObject = RedCLSJSONParser.proccessComonResponse(genResqSSM, responseData);

            Log.d("respuesta paysys", jsonObject + "");

            // On 200 the subclass fills itself from the JSON, and only a LOGIN whose response
            // object is a RedCLSLoginSsmResponse also gets the cookie value, possibly null. Any
            // other status gives 41, e.g. a 503 reply gives "ERROR: HTTP Error CODE:503".
            if (responseData.getRespuestaHttp() == HttpURLConnection.HTTP_OK) {
                rclsGenericLibraryResponse.getDataFromJson(jsonObject);
                if (tipoPeticion == LOGIN && rclsGenericLibraryResponse instanceof RedCLSLoginSsmResponse) {
                    ((RedCLSLoginSsmResponse) rclsGenericLibraryResponse).setJsession(jsession);
                }
            } else {
                rclsGenericLibraryResponse.setCode(41);
                rclsGenericLibraryResponse.setDesc("ERROR: HTTP Error CODE:" + responseData.getRespuestaHttp());
            }
        } catch (NullPointerException e) {
            // A null response, as left by an unknown tipoPeticion when assertions are disabled, or
            // a null met while reading headers or JSON ends here with code 1008.
            Log.d("NullPointerException", "imposible recuperar cabecera de sesion");
            rclsGenericLibraryResponse.setCode(1008);
            rclsGenericLibraryResponse.setDesc("Se ha producido un error al acceder a la aplicación. Intentelo de nuevo mas tarde ");
        }
    }

    /**
     * Serializes the acknowledgement petition to JSON with the cipher kept in LTPreferences and
     * posts it to /ackClaves on the login-trans URL. Each outcome is also written to the file log.
     */
    static es.lorlavan.paysys.clientServicesSSM.logintransparente.data.ResponseData sendACK(Context context, RedCLSLoginTransPetAckData petitionData) {
        // se inicializa la variable context
        RedCLSMerchantConfigurationManager.context = context;
        String urlExtra = "/ackClaves";
        String accion = "datoEntrada";

        LTPreferences preferences = LTPreferences.getInstance(context);

        // Returned only on failure; on success a different object parsed from the reply is
        // returned.
        es.lorlavan.paysys.clientServicesSSM.logintransparente.data.ResponseData responseData = new es.lorlavan.paysys.clientServicesSSM.logintransparente.data.ResponseData();

        String json = petitionData.getPetition(preferences.getCipher());
        Log.d("peticion ack", json + "");
        Logger.writeToFile("Petición ACK");

        HttpResponse httpResponse;
        // peticion al servidor
        try {
            httpResponse = RedCLSHttpPetition.sendHttps(
                    context,
                    RedCLSClientServicesSSMUtils.dameURLSSMLoginTrans(),
                    urlExtra,
                    accion,
                    json,
                    null);

        } catch (RedCLSServerInaccesibleException e) {
            Logger.writeToFile("Respuesta ACK errónea: 1010");
            responseData.setCode(1010);
            responseData.setDesc("ERROR: Inaccesible server");
            return responseData;
        } catch (RedCLSNoConnectionException e) {
            Logger.writeToFile("Respuesta ACK errónea: 1004");
            responseData.setCode(1004);
            responseData.setDesc("ERROR: No Connection");
            return responseData;
        }

        // This is the package's own ResponseData, used here only to carry the HTTP status, unlike
        // the fully qualified one that holds code and description.
        ResponseData responseData1 = new ResponseData();
        JSONObject jsonObject = RedCLSJSONParser.proccessComonResponse(httpResponse, responseData1);

        Log.d("response ack", jsonObject.toString());

        if (responseData1.getRespuestaHttp() == HttpURLConnection.HTTP_OK) {
            Gson gson = new Gson();
            // The reply is encoded twice: the outer JSON maps to PetitionData, and its mensaje
            // string is parsed again into the returned result.
            PetitionData responseMsg = gson.fromJson(jsonObject.toString(), PetitionData.class);
            es.lorlavan.paysys.clientServicesSSM.logintransparente.data.ResponseData responseData2 = gson.fromJson(responseMsg.getMensaje(),
                    es.lorlavan.paysys.clientServicesSSM.logintransparente.data.ResponseData.class);
            Logger.writeToFile("Respuesta ACK correcta");
            return responseData2;
        } else {
            responseData.setCode(41);
            responseData.setDesc("ERROR: HTTP Error CODE:" + responseData1.getRespuestaHttp());
            return responseData;
        }

    }

    /**
     * Opens a login-trans session with an empty body and action. The session id comes from mensaje
     * when it has an idSesion key, and otherwise from the Set-Cookie value.
     */
    static SessionResponse sendIDSession(Context context) {
        // se inicializa la variable context
        RedCLSMerchantConfigurationManager.context = context;
        String urlExtra = "/iniciarSesion";
        String accion = "";

        HttpResponse httpResponse;
        // Starts empty rather than null, so the failure results carry an empty cookie; a transport
        // exception is thrown before the header loop runs.
        String cookieSession = "";

        try {
            httpResponse = RedCLSHttpPetition.sendHttps(
                    context,
                    RedCLSClientServicesSSMUtils.dameURLSSMLoginTrans(),
                    urlExtra, accion, "", null);

            for (Header header : httpResponse.getAllHeaders()) {
                if (header.getName().equals("Set-Cookie")) {
                    cookieSession = header.getValue();
                    break;
                }
            }

        } catch (RedCLSServerInaccesibleException e) {
            return new SessionResponse(1010, null, cookieSession);

        } catch (RedCLSNoConnectionException e) {
            return new SessionResponse(1004, null, cookieSession);

        }

        ResponseData responseData = new ResponseData();
        JSONObject jsonObject = RedCLSJSONParser.proccessComonResponse(httpResponse, responseData);

        Log.d("respuesta sesion", jsonObject.toString());

        if (responseData.getRespuestaHttp() == HttpURLConnection.HTTP_OK) {
            Gson gson = new Gson();

            // mensaje is a JSON string nested in the outer reply; org.json parses it only to test
            // for the idSesion key.
            PetitionData responseMsg = gson.fromJson(jsonObject.toString(), PetitionData.class);
            String mensaje = responseMsg.getMensaje();

            try {
                JSONObject responseData1 = new JSONObject(mensaje);
                if (responseData1.has("idSesion")) {

                    SessionResponse idSession = gson.fromJson(responseMsg.getMensaje(), SessionResponse.class);
                    idSession.setHeaderSession(cookieSession);
                    return idSession;
                } else {
                    // Without idSesion, the id is cut out of the cookie, and the code is read from
                    // mensaje.
                    String headerSession = null;
                    for (Header header : httpResponse.getAllHeaders()) {
                        if (header.getName().equals("Set-Cookie")) {
                            headerSession = header.getValue();
                            break;
                        }
                    }
                    assert headerSession != null;
                    String[] headerResult = headerSession.split("=");
                    // Takes the text after the first '=', drops leading zeros and keeps everything
                    // before the first ':'. For "S=000123:node", split gives ["S","000123:node"],
                    // the regex gives "123:node" and substring gives "123". A value made only of
                    // zeros keeps one "0".
                    String cookie = headerResult[1].replaceFirst("^0+(?!$)", "");
                    String idSession = cookie.substring(0, cookie.indexOf(":"));

                    es.lorlavan.paysys.clientServicesSSM.logintransparente.data.ResponseData responseData2 = gson.fromJson(responseMsg.getMensaje(),
                            es.lorlavan.paysys.clientServicesSSM.logintransparente.data.ResponseData.class);

                    return new SessionResponse(responseData2.getCode(), idSession, headerSession);
                }
            } catch (JSONException e) {
                // Reached when mensaje is not a JSON object; the id is derived from the cookie as
                // in the branch above.
                String headerSession = null;
                for (Header header : httpResponse.getAllHeaders()) {
                    if (header.getName().equals("Set-Cookie")) {
                        headerSession = header.getValue();
                        break;
                    }
                }
                assert headerSession != null;
                String[] headerResult = headerSession.split("=");
                String cookie = headerResult[1].replaceFirst("^0+(?!$)", "");
                String idSession = cookie.substring(0, cookie.indexOf(":"));

                es.lorlavan.paysys.clientServicesSSM.logintransparente.data.ResponseData responseData2;
                // A Gson syntax error and a null result both give 1008 with the cookie but no id.
                try {
                    responseData2 = gson.fromJson(responseMsg.getMensaje(),
                            es.lorlavan.paysys.clientServicesSSM.logintransparente.data.ResponseData.class);
                } catch (JsonSyntaxException e1) {
                    return new SessionResponse(1008, null, headerSession);
                }
                if (responseData2 == null) {
                    return new SessionResponse(1008, null, headerSession);
                }

                return new SessionResponse(responseData2.getCode(), idSession, headerSession);
            }

        } else {
            // A non-200 status gives 41, no id and the cookie read from the headers.
            return new SessionResponse(41, null,cookieSession);
        }
    }
}
