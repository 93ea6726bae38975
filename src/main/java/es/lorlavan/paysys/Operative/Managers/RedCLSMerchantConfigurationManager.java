/*
 * Static entry points for logging in, changing the password, reminding a password and running the
 * "login transparente" flow. autoLogin, solicitudAcceso and setActivationCode pass state through
 * LTPreferences: a saved access request, its request id and a numeric flow state.
 * setActivationCode only proceeds when that state reads as SOLICITUD_ENVIADA. autoLogin sets that
 * state and then calls setActivationCode itself. Every entry point that takes a Context stores it
 * in the static context field, which the listener callbacks read later.
 */
package es.lorlavan.paysys.Operative.Managers;

import android.annotation.SuppressLint;
import android.content.Context;

import com.google.gson.Gson;

import es.lorlavan.paysys.Exceptions.RedCLSNoConnectionException;
import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Exceptions.RedCLSServerInaccesibleException;
import es.lorlavan.paysys.Operative.DTO.RedCLSChangePassData;
import es.lorlavan.paysys.Operative.DTO.RedCLSLoginData;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSErrorCodes;
import es.lorlavan.paysys.Utils.RedCLSHttpPetition;
import es.lorlavan.paysys.Utils.RedCLSJSONParser;
import es.lorlavan.paysys.clientServicesSSM.ListenerLoginTrans;
import es.lorlavan.paysys.clientServicesSSM.LoginTransState;
import es.lorlavan.paysys.clientServicesSSM.LoginTransTasks;
import es.lorlavan.paysys.clientServicesSSM.RedCLSChangePassSsmResponse;
import es.lorlavan.paysys.clientServicesSSM.RedCLSClientServicesSSMUtils;
import es.lorlavan.paysys.clientServicesSSM.RedCLSEnrollmentLibrary;
import es.lorlavan.paysys.clientServicesSSM.RedCLSLoginSsmResponse;
import es.lorlavan.paysys.clientServicesSSM.RedCLSLoginTransAutoLoginData;
import es.lorlavan.paysys.clientServicesSSM.ResponseData;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.LTPreferences;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.RedCLSLoginTransAutologinResponse;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.RedCLSLoginTransDeviceActivationData;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.RedCLSLoginTransLoginResponse;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.RedCLSLoginTransPetNuevoTerminal;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.RedCLSLoginTransSolicitudAccesoData;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.RedCLSLoginTransSolicitudAccesoResponse;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.data.PetitionData;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCConection;
import es.lorlavan.paysys.logger.Logger;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state; all members are static, so calls from different places share the same
 * context, activation code and preferences.
 */
public class RedCLSMerchantConfigurationManager {
    /**
     * Tag para los mensajes de error. Se marca como protegido para su uso en las subclases.
     */
    protected static final String TAG = "RedCLSMerchantConfigurationManager";
    /**
     * Overwritten by each entry point that receives a Context; the listener callbacks in
     * setActivationCode and loginWithoutUser read whatever value was stored last.
     */
    @SuppressLint("StaticFieldLeak")
    public static Context context;
    /**
     * Null until setActivationCode runs its SOLICITUD_ENVIADA branch, which stores the trimmed
     * code here.
     */
    public static String activationCode;
    /**
     * Created lazily by initPreferences and then reused for every later call.
     */
    private static LTPreferences ltPreferences;

    private static void initPreferences(Context applicationContext) {
        // Only the first call creates the instance, so later calls with a different Context keep
        // the preferences built from the first one.
        if (ltPreferences == null) ltPreferences = LTPreferences.getInstance(applicationContext);
    }

    // Login Transparente
    public static String getActivationCode() {
        // Returns the value stored by the last successful SOLICITUD_ENVIADA pass of
        // setActivationCode, or null before one.
        return activationCode;
    }

    /**
     * Método para el logueo en el SSM.
     *
     * @param credenciales Parámetros de inicialización de la librería
     */
    public static RedCLSLoginSsmResponse login(RedCLSLoginData credenciales) {
        // Delegates fully to the enrollment library; no local state is touched.
        return RedCLSEnrollmentLibrary.loginWithSSM(credenciales);
    }

    /**
     * Método para el logueo en el SSM en modo de Prueba.
     */
    public static RedCLSLoginSsmResponse loginDemo() {
        // Same as login but through the library's demo call, with no credentials.
        return RedCLSEnrollmentLibrary.loginWithSSMDemo();
    }

    /**
     * Método para cambiar la contraseña de acceso a la librería.
     *
     * @param parametrosCambioPass Parámetros de inicialización de la librería
     * @return RedCLSChangePassSsmResponse Devuelve el objeto con la respuesta
     */
    public static RedCLSChangePassSsmResponse changePass(RedCLSChangePassData parametrosCambioPass) {
        // Delegates to the enrollment library and returns its response unchanged.
        return RedCLSEnrollmentLibrary.changePassWithSSM(parametrosCambioPass);
    }

    /**
     * Sends the auto-login request and turns every outcome into a RedCLSLoginTransLoginResponse:
     * 1010 for an unreachable server, 1004 for no connection, 41 for a non-200 HTTP status, the
     * server's own code when it is not 0, and the result of setActivationCode when it is 0.
     */
    public static RedCLSLoginTransLoginResponse autoLogin(Context theContext, RedCLSLoginTransAutoLoginData infoAutoLogin) {
        context = theContext;
        initPreferences(theContext);
        String path = "/autoLogin";
        String dato = infoAutoLogin.getPetition();
        Log.d("peticion auto Login", dato);
        Logger.writeToFile("Petición autoLogin");

        HttpResponse httpResponse = null;

        RedCLSLoginTransAutologinResponse autoLoginResponse = new RedCLSLoginTransAutologinResponse();
        try {

            
            // The request payload is sent under the parameter name "datoEntrada" to the
            // "/autoLogin" path of the login-trans URL.
            httpResponse = RedCLSHttpPetition.sendHttps(theContext, RedCLSClientServicesSSMUtils.dameURLSSMLoginTrans(), path, "datoEntrada", dato, null);

        } catch (RedCLSServerInaccesibleException inac) {
            Logger.writeToFile("Respuesta autoLogin errónea: 1010");
            autoLoginResponse.setCode(1010);
            autoLoginResponse.setDesc("ERROR: Inaccesible server");

            // The error code 1010 passed here becomes the status of the returned response.
            RedCLSProcesoErroneoException ex = new RedCLSProcesoErroneoException("Se ha producido un error en la comunicación con el webservice", 1010);

            return new RedCLSLoginTransLoginResponse(theContext, ex);
        } catch (RedCLSNoConnectionException e) {
            Logger.writeToFile("Respuesta autoLogin errónea: 1004");
            autoLoginResponse.setCode(1004);
            autoLoginResponse.setDesc("ERROR: No Connection");

            // The error code 1004 passed here becomes the status of the returned response.
            RedCLSProcesoErroneoException ex = new RedCLSProcesoErroneoException("No se detecta conexión a internet", 1004);
            return new RedCLSLoginTransLoginResponse(theContext, ex);
        }

        JSONObject jobject;
        ResponseData mResponseData = new ResponseData();
        
        // Fills mResponseData with the HTTP status and returns the parsed body; the status check
        // below decides whether that body is used.
        jobject = RedCLSJSONParser.proccessComonResponse(httpResponse, mResponseData);

        Log.d("respuesta autologin", jobject.toString() + "");

        // Only status 200 is parsed; any other status, for example 500, goes to the else branch
        // with code 41.
        if (mResponseData.getRespuestaHttp() == 200) {
            Gson gson = new Gson();

            // The body is an envelope whose mensaje field holds a second JSON text, so it is
            // parsed twice: first into PetitionData, then mensaje into the auto-login response.
            PetitionData p = gson.fromJson(jobject.toString(), PetitionData.class);
            autoLoginResponse = gson.fromJson(p.getMensaje(), RedCLSLoginTransAutologinResponse.class);

            //si el código es 0 se devuelve los datos de la activación y si es diferente se crea una excepción con el código obtenido
            if (autoLoginResponse.getCode() == 0) {
                // getDatosActivacion is read without a null check, so a code of 0 must come with
                // activation data.
                String codAct = autoLoginResponse.getDatosActivacion().getCodAct();
                Logger.writeToFile("Respuesta autoLogin correcta");
                // The message built from codAct is what setActivationCode later trims and keeps as
                // the activation code.
                String msgActivacionTPV = infoAutoLogin.getMSG(theContext, codAct);

                //se guarda el estado del login transparente como solicitud de acceso enviada
                ltPreferences.saveLTState(LoginTransState.SOLICITUD_ENVIADA.ordinal());

                //se preparan los datos de la solicitud de acceso
                RedCLSLoginTransSolicitudAccesoData sa = new RedCLSLoginTransSolicitudAccesoData(theContext);
                // These three values rebuild the access request that setActivationCode later reads
                // back from preferences.
                sa.setFuc(autoLoginResponse.getDatosActivacion().getFuc());
                // The terminal arrives as text and must be numeric, or Integer.parseInt throws
                // NumberFormatException.
                sa.setTerminal(Integer.parseInt(autoLoginResponse.getDatosActivacion().getTerminal()));
                sa.setTipo(autoLoginResponse.getDatosActivacion().getTipo());
                // Used here only to carry the request id as a string into saveCS.
                RedCLSLoginTransSolicitudAccesoResponse solicitudAccesoResponse = new RedCLSLoginTransSolicitudAccesoResponse();

                //se recupera el id de la solicitud de acceso que posteriormente será enviado en la activación del dispositivo
                solicitudAccesoResponse.setCodSolicitud(autoLoginResponse.getDatosActivacion().getIdSolicitud() + "");

                //se guarda la propia solicitud y el código de la solicitud
                ltPreferences.saveSAData(gson.toJson(sa));
                // setActivationCode reads this id back with Long.parseLong, so it must be a
                // decimal number.
                ltPreferences.saveCS(solicitudAccesoResponse.getCodSolicitud());

                //se crea la respuesta en el caso en el que no se produce ningún error y se añade el jsession necesario para el resto de peticiones
                RedCLSLoginTransLoginResponse autologinResponseOk = setActivationCode(msgActivacionTPV, theContext);
                // A null session id is replaced with "", so a successful auto-login never returns
                // a null session.
                autologinResponseOk.setJsession(autologinResponseOk.getJsession() != null ? autologinResponseOk.getJsession() : "");
                return autologinResponseOk;

            } else {
                Logger.writeToFile("Respuesta autoLogin errónea: " + autoLoginResponse.getCode());
                // The server's desc and code are copied into the exception, so the caller sees the
                // same non-zero code.
                RedCLSProcesoErroneoException ex = new RedCLSProcesoErroneoException(autoLoginResponse.getDesc(), autoLoginResponse.getCode());
                return new RedCLSLoginTransLoginResponse(theContext, ex);

            }

        } else {
            Logger.writeToFile("Respuesta autoLogin errónea: 41");
            autoLoginResponse.setCode(41);
            autoLoginResponse.setDesc("ERROR: HTTP Error CODE:" + mResponseData.getRespuestaHttp());
            // The HTTP status goes into the message, for example 503 gives "ERROR: HTTP Error
            // CODE:503", while the status itself stays 41.
            RedCLSProcesoErroneoException ex = new RedCLSProcesoErroneoException("ERROR: HTTP Error CODE:" + mResponseData.getRespuestaHttp(), 41);
            return new RedCLSLoginTransLoginResponse(theContext, ex);
        }

    }

    /**
     * Sends an access request through the library and keeps both the request and the code it
     * returns, which setActivationCode needs to build the activation data.
     */
    public static RedCLSLoginTransSolicitudAccesoResponse solicitudAcceso(Context theContext, RedCLSLoginTransSolicitudAccesoData solicitudData) {
        context = theContext;
        initPreferences(theContext);

        RedCLSLoginTransSolicitudAccesoResponse solicitudAccesoResponse = RedCLSEnrollmentLibrary.solicitudAccesoSSM(theContext, solicitudData);
        //se guarda la solicitud y el código de la solicitud

        Gson gson = new Gson();
        String solicitudJson = gson.toJson(solicitudData);
        // Stored as JSON so setActivationCode can turn it back into
        // RedCLSLoginTransSolicitudAccesoData with Gson.
        ltPreferences.saveSAData(solicitudJson);
        ltPreferences.saveCS(solicitudAccesoResponse.getCodSolicitud());

        return solicitudAccesoResponse;
    }

    /**
     * Only runs the activation when the saved state is SOLICITUD_ENVIADA; every other state, and a
     * saved response that is not valid JSON, ends in error 1056.
     */
    public static RedCLSLoginTransLoginResponse setActivationCode(String code, Context context) {
        RedCLSMerchantConfigurationManager.context = context;
        initPreferences(context);
        String solicitudJson = ltPreferences.getSAData();
        RedCLSLoginTransSolicitudAccesoData solicitud;
        Gson gson = new Gson();

        LoginTransState loginTransState = getCurrentLoginTransState(context);
        switch (loginTransState) {
            case SOLICITUD_ENVIADA:
                // Trimmed before use, so " 1234 " is kept as "1234"; a null code throws
                // NullPointerException.
                activationCode = code.trim();
                // Reads the request saved by autoLogin or solicitudAcceso.
                solicitud = gson.fromJson(solicitudJson, RedCLSLoginTransSolicitudAccesoData.class);

                //Se recogen los datos para la activación del dispositivo
                RedCLSLoginTransDeviceActivationData deviceActivationData = new RedCLSLoginTransDeviceActivationData();
                deviceActivationData.setFuc(solicitud.getFuc());
                deviceActivationData.setTerminal(solicitud.getTerminal());
                deviceActivationData.setTipo(solicitud.getTipo());
                deviceActivationData.setIdDisp(solicitud.getIdDisp());
                deviceActivationData.setSo(solicitud.getSO());
                deviceActivationData.setBundle(solicitud.getBundle());
                deviceActivationData.setVersionLib(solicitud.getVersionLib());
                deviceActivationData.setVersionApp(solicitud.getVersionApp());
                // Uses the request id saved by saveCS; it must parse as a long.
                deviceActivationData.setIdSolicitud(Long.parseLong(ltPreferences.getCS()));
                // Milliseconds since the epoch at the moment the activation data is built.
                deviceActivationData.setTimestamp(System.currentTimeMillis());


                // The code after this call reads the saved response straight away, so it expects
                // that response to be stored by the time the call returns.
                LoginTransTasks.sendDeviceActivation(context, deviceActivationData, new ListenerLoginTrans() {
                    @Override
                    public void onReceiveResponse() {

                    }

                    @Override
                    public void onFail(RedCLSProcesoErroneoException respuestaFail) {
                        // Uses the last stored static context, because the listener has no Context
                        // of its own.
                        initPreferences(RedCLSMerchantConfigurationManager.context);
                        RedCLSLoginTransLoginResponse r = new RedCLSLoginTransLoginResponse(RedCLSMerchantConfigurationManager.context, respuestaFail);
                        String s = r.getJSonFronDataError().toString();
                        // Saving the error as the login-trans response lets the read below return
                        // it like any other result.
                        ltPreferences.saveLTResponse(s);
                    }

                });
                //se recupera la respuesta guardada del login transparente
                String ltresponse = ltPreferences.getLtresponse();
                try {
                    // A saved response that is not valid JSON throws JSONException, which is
                    // caught and ends in the 1056 error.
                    JSONObject objetoEntidad = new JSONObject(ltresponse);
                    // The session header is read before clear() removes it
                    String sesionHeader = ltPreferences.getSesionHeader();
                    //se borran las preferencias usadas
                    ltPreferences.clear();
                    RedCLSLoginTransLoginResponse loginTransResponse = new RedCLSLoginTransLoginResponse(objetoEntidad, context);
                    // The session id comes from the header value saved in preferences.
                    loginTransResponse.setJsession(sesionHeader);
                    return loginTransResponse;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Reached only after a JSONException, so control falls through to the 1056 error.
                break;
            default:
                break;
        }
        // The same 1056 error is returned for every state other than SOLICITUD_ENVIADA.
        return new RedCLSLoginTransLoginResponse(context, RedCLSErrorCodes.getExceptionFromCode(1056, "No se ha realizado una solicitud de acceso o esta ha sido erronea"));
    }

    /**
     * Returns whatever sendSesion returns; only when it throws does control reach the 1056 error
     * below.
     */
    public static RedCLSLoginTransLoginResponse loginWithoutUser(Context context) {
        RedCLSMerchantConfigurationManager.context = context;
        try {
            Logger.writeToFile("Peticion loginWithoutUser");
            return LoginTransTasks.sendSesion(context, new ListenerLoginTrans() {
                @Override
                public void onReceiveResponse() {
                    Logger.writeToFile("loginWithoutUser realizado correctamente");
                    // ltPreferences may still be null here, because this method never calls
                    // initPreferences before sending.
                    if (ltPreferences != null) {
                        // On success the stored flow data is cleared, so a later setActivationCode
                        // call returns error 1056.
                        ltPreferences.clear();
                    }

                }

                @Override
                public void onFail(RedCLSProcesoErroneoException respuestaFail) {
                    initPreferences(RedCLSMerchantConfigurationManager.context);
                    // Only the error code is logged.
                    Logger.writeToFile("Respuesta login sin credenciales errónea: " + respuestaFail.getErrorCode());
                    new RedCLSLoginTransLoginResponse(RedCLSMerchantConfigurationManager.context, respuestaFail);
                }
            });
        } catch (Exception e) {
            // Any exception is printed and the method falls through to the 1056 error.
            e.printStackTrace();
        }
        return new RedCLSLoginTransLoginResponse(context, RedCLSErrorCodes.getExceptionFromCode(1056, "No se ha realizado una solicitud de acceso o esta ha sido erronea"));
    }

    public static es.lorlavan.paysys.clientServicesSSM.logintransparente.data.ResponseData addTerminal(Context context, RedCLSLoginTransPetNuevoTerminal terminal) {
        RedCLSMerchantConfigurationManager.context = context;
        initPreferences(context);
        // Se pasa desde fuera el terminal en blanco, aquí tan solo rellenamos el idTerminal
        terminal.setIdTerm(ltPreferences.getIDTerm());
        // The library's response is returned as is.
        return RedCLSEnrollmentLibrary.addTerminal(context, terminal);
    }

    public static void disableLoginTrans(Context context) {
        // Delegates fully to the enrollment library; no local state is touched.
        RedCLSEnrollmentLibrary.disableLoginTrans(context);
    }

    /**
     * Método para obtener el estado del proceso del login transparente(su flujo se inicia con una solicitud de acceso)
     */
    public static LoginTransState getCurrentLoginTransState(Context context) {
        RedCLSMerchantConfigurationManager.context = context;
        initPreferences(context);
        // autoLogin stores SOLICITUD_ENVIADA.ordinal(), so that ordinal must equal 1 for the saved
        // state to read back as SOLICITUD_ENVIADA.
        switch (ltPreferences.getLTState()) {
            case 0:
                return LoginTransState.NO_DISPONIBLE;
            case 1:
                return LoginTransState.SOLICITUD_ENVIADA;
            case 2:
                return LoginTransState.CODIGO_ACTIVADO;
            default:
                // Any stored number other than 0, 1 or 2 also counts as NO_DISPONIBLE.
                return LoginTransState.NO_DISPONIBLE;
        }
    }

    /**
     * Returns the result of the password-reminder request, or false when that request throws
     * RedCLSProcesoErroneoException.
     */
    public static boolean recordarPassword(Context contextActual, String usuario) {
        context = contextActual;
        try {
            RedCLSiTPVPCConection tpvpcConexion = new RedCLSiTPVPCConection(ServiceEndpoints.getPasswordReminderUrl(), ServiceEndpoints.getNamespaceUrl().toString());
            // The user name is placed inside the JSON text as given; for "user1" the body is
            // {"body":{"usuario":"user1"}}.
            String dato = "{\"body\":{\"usuario\":\"" + usuario + "\"}}";
            Log.d("peticion recordar pass", dato);
            return tpvpcConexion.peticionTPVPCRecordarDatos(ServiceEndpoints.getPasswordReminderUrl(), dato);

        } catch (RedCLSProcesoErroneoException e) {
            // Only the exception's return message is logged before the method returns false.
            Log.e(TAG, e.getMsgReturn());
            return false;
        }

    }
}
