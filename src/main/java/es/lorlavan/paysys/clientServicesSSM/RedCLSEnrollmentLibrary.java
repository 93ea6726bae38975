/*
 * Client-side calls for an account service: login and password change that enroll the user once
 * automatically when the stored SSM parameters are invalid, a demo login answered locally, and a
 * transparent-login flow covering access request, device activation, login, new terminal and
 * disable. Enrollment runs an initialization request and then a register request, and leaves its
 * outcome in the static errorCode/errorMessage pair, which the login and change-password paths
 * read right after calling it. Each transparent-login call posts a JSON body as the datoEntrada
 * parameter over HTTPS and, on HTTP 200, unwraps a PetitionData envelope whose mensaje holds the
 * real payload. Their progress (state, keys, terminal id) is kept in LTPreferences. Each one first
 * sets the shared static RedCLSMerchantConfigurationManager.context, which later helpers such as
 * DisableLT read.
 */
package es.lorlavan.paysys.clientServicesSSM;

import android.content.Context;

import com.google.gson.Gson;

import es.lorlavan.paysys.Exceptions.RedCLSNoConnectionException;
import es.lorlavan.paysys.Exceptions.RedCLSServerInaccesibleException;
import es.lorlavan.paysys.Operative.DTO.RedCLSChangePassData;
import es.lorlavan.paysys.Operative.DTO.RedCLSLoginData;
import es.lorlavan.paysys.Operative.Managers.RedCLSMerchantConfigurationManager;
import es.lorlavan.paysys.Operative.Managers.RedCLSTerminalData;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSErrorCodes;
import es.lorlavan.paysys.Utils.RedCLSHttpPetition;
import es.lorlavan.paysys.Utils.RedCLSJSONParser;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.CifradoUtil;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.LTPreferences;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.RedCLSLoginTransDeviceActivationData;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.RedCLSLoginTransDeviceActivationResponse;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.RedCLSLoginTransLoginData;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.RedCLSLoginTransLoginEncriptedResponse;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.RedCLSLoginTransLoginResponse;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.RedCLSLoginTransPetAckData;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.RedCLSLoginTransPetNuevoTerminal;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.RedCLSLoginTransSolicitudAccesoData;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.RedCLSLoginTransSolicitudAccesoResponse;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.data.PetitionData;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCUtils;
import es.lorlavan.paysys.logger.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class RedCLSEnrollmentLibrary {
	
	private final static String TAG = "RedCLSEnrollmentLibrary";
	/**
	 * Result of the latest enrollment, shared by every caller; 0 means it succeeded or none has
	 * run. The login and change-password paths read it immediately after enrollmentLibrary
	 * returns, before another enrollment can reset it.
	 */
	private static Integer errorCode = 0;
	private static String errorMessage = "";

	
	/**
	 * Two-step enrollment: initialization for the user, then, only when that returns code 0, a
	 * register request built from the ids and activation code it returned. Nothing is returned; a
	 * failing step copies its code and description into errorCode/errorMessage. It reads
	 * RedCLSMerchantConfigurationManager.context, so callers set that first.
	 */
	private static void enrollmentLibrary(String userName, String pass) {
		
		Log.i(TAG, "<-- START INITIALIZATION  --> ");
		
		// Errors of a previous enrollment must not affect this one
		errorCode = 0;
		errorMessage = "";
		
		//INITIALIZATION
		RedCLSInitializationLibraryData initLibraryData = new RedCLSInitializationLibraryData(RedCLSMerchantConfigurationManager.context, userName);
		RedCLSInitializationLibraryResponse initLibraryResponse = sendInitialitationPetition(initLibraryData);
		
		Log.i(TAG, "<-- END INITIALIZATION --> ");
		
		//REGISTER
		Log.i(TAG, "<-- START REGISTER -->");
		
		// Register runs only after a successful initialization, because it needs the user,
		// terminal and application ids and the activation code from that reply.
		if(initLibraryResponse.getCode().intValue()==0){
			RedCLSRegisterLibraryData registerLibraryData = new RedCLSRegisterLibraryData(RedCLSMerchantConfigurationManager.context, initLibraryResponse.getUsuarioIdDb(), pass, initLibraryResponse.getTerminalIdDb(), initLibraryResponse.getApplicationIdDb(), initLibraryResponse.getActivationCode());
			RedCLSRegisterLibraryResponse registerLibraryResponse = sendRegisterPetition(registerLibraryData);
			Log.i(TAG, registerLibraryResponse.inString());
			//Save registerData:
			if (registerLibraryResponse.getCode().intValue() == 0) {

				// A failure to persist the user info is only logged, so errorCode stays 0 and
				// callers go on to retry as if enrollment had succeeded.
				if (!RedCLSUserInfoManager.saveInfo(RedCLSMerchantConfigurationManager.context, userName, initLibraryResponse, registerLibraryData.getControlDigit())) {
					Log.e(TAG, "Problem saving the user info data");
				}
			}else{
				Log.i(TAG,"The initialization of the library not be correct:."+registerLibraryResponse.getCode());
				errorCode = registerLibraryResponse.getCode();
				errorMessage = registerLibraryResponse.getDesc();

				
			}
		}else{
			Log.i(TAG,"The initialization of the library not be correct.");
			errorCode = initLibraryResponse.getCode();
			errorMessage = initLibraryResponse.getDesc();

		}
		
		Log.i(TAG, "<-- END REGISTER -->");
		

		
	}

	/**
	 * The empty response object is handed to the shared SSM sender with an integer selector and
	 * returned after the call, so its fields come from that call; register, login and change
	 * password pass 1, 2 and 3.
	 */
	private static RedCLSInitializationLibraryResponse sendInitialitationPetition(RedCLSInitializationLibraryData initLibraryData) {
		RedCLSInitializationLibraryResponse initLibResponse = new RedCLSInitializationLibraryResponse();

		RedCLSMainClientService.sendSSMPetition(initLibraryData, initLibResponse, 0);

		return initLibResponse;
	}
	
	private static RedCLSRegisterLibraryResponse sendRegisterPetition(RedCLSRegisterLibraryData registerLibraryData) {
		RedCLSRegisterLibraryResponse regLibResponse = new RedCLSRegisterLibraryResponse();

		RedCLSMainClientService.sendSSMPetition(registerLibraryData, regLibResponse, 1);

		return regLibResponse;
	}
	

	//LOGIN
	private static RedCLSLoginSsmResponse loginWithSSM(RedCLSLoginData loginData, boolean isSegundoIntento) {
		// Transparent login is marked unavailable before anything else. The login is sent only
		// when the stored SSM parameters are valid. Otherwise, on the first attempt, the method
		// enrolls with the same user and password and calls itself once with isSegundoIntento set,
		// so the recursion stops after one retry. A second attempt with parameters still invalid
		// returns an error built from the enrollment result.
		LTPreferences ltPreferences = LTPreferences.getInstance(loginData.getContext());
		ltPreferences.saveLTState(LoginTransState.NO_DISPONIBLE.ordinal());

		RedCLSLoginSsmData loginSsmData = new RedCLSLoginSsmData(loginData);
		Log.i(TAG,"<-- START LOGIN : -->");
		Logger.writeToFile("Petición loginWithSSM: "+loginData.getUser());

		//LOGIN WITH SSM
		RedCLSLoginSsmResponse response =new RedCLSLoginSsmResponse(loginSsmData.getPwd(),loginData.getContext(),loginData.getUser());

		//Valida los parameters:
		if(loginSsmData.isParametersValid()){

			// The response object was built above with password, context and user, and this call
			// fills in the server's reply.
			RedCLSMainClientService.sendSSMPetition(loginSsmData, response, 2);

			Log.i(TAG,response.getStringRepresentation());

		}else if(!isSegundoIntento){ //comprobamos si es un segundo intento o no:

			// Enrollment reads the static context, so it is taken from the caller's data before
			// enrolling.
			RedCLSMerchantConfigurationManager.context = loginData.getContext();
			//Lanzar enrollamiento
			enrollmentLibrary(loginData.getUser(), loginData.getPass());
			
			// If enrollment stored valid parameters, the retry sends the login; if not, the retry
			// falls into the final branch and builds the error.
			return loginWithSSM(loginData, true);
			
			
		}else{

			//Comprobar errores de conexión:
			if (response.getCode()!=null && (response.getCode().intValue()==1004 || response.getCode().intValue()==1010)) {
				return response;
			}

			// An enrollment error, for example a rejected initialization, becomes the login result
			// as is. Code 41 covers an enrollment that reported no error yet left the parameters
			// invalid.
			if(errorCode.intValue()!=0){
				response.setCode(errorCode);
				response.setDesc(errorMessage);
			}else{
				response.setCode(41);
				response.setDesc("Login can't be done because user isn't enrollment before it and the enrollment failed.");
				Log.e(TAG,"Login can't be done because user isn't enrollment before it and the enrollment failed.");
			}
		}
		
		Log.i(TAG,"<-- END LOGIN: Code:"+response.getCode()+" -->");

		Logger.writeToFile("Respuesta loginWithSSM: "+response.getCode());

		return response;
	}

	/**
	 * Public entry; it always starts as a first attempt, so each call triggers at most one
	 * automatic enrollment.
	 */
	public static RedCLSLoginSsmResponse loginWithSSM(RedCLSLoginData loginData) {
		return loginWithSSM(loginData, false);
	}

	/**
	 * Se realiza una petición de Logueo con el usuario demo
	 * @return Respuesta Fake de la petición de login con el usuario demo. No se valida la cuenta ni se accede al SSM
	 */
	public static RedCLSLoginSsmResponse loginWithSSMDemo() {
		// Built entirely in memory: code 0, one merchant with one terminal, fixed field values.
		// Unlike the real login, it does not touch LTPreferences.
		Log.i(TAG,"<-- START LOGIN DEMO-->");

		RedCLSLoginSsmResponse response =new RedCLSLoginSsmResponse(null,null,null);
		response.setCode(0);
		response.setDaysExpire(102);
		response.setDesc("DEMO LOGIN OK");
		response.setUserType(2);

		ArrayList<RedCLSMerchantData> res = new ArrayList<>();

		ArrayList<RedCLSTerminalData> terminalList = new ArrayList<RedCLSTerminalData>();
		terminalList.add(new RedCLSTerminalData("777888991","43",null,"SsQKXOVGeK4\\/9VHwyrztwBxX+9yqEW2ytld9PqmY84PDUACGKBM9S66AgfakFoEV",978,"88","3",null, Arrays.asList("100101", "100201"),"125478","1","343","COMERCIO DEMO",2,"9999","oV0y1KP9apg=","EUR",null,null,null,"oV0y1KP9apg="));

		res.add(new RedCLSMerchantData("777888991",
				Arrays.asList("100101", "100301", "100201"),
				terminalList,
				false));

		response.setMerchantList(res);

		return response;
	}

	//CHANGE PASS
	private static RedCLSChangePassSsmResponse changePassWithSSM(RedCLSChangePassData changePassData, boolean isSegundoIntento) {
		
		// Same one-retry scheme as loginWithSSM, but enrollment uses the old password and the
		// retry runs only when errorCode is 0 afterwards. A failed enrollment ends at once with
		// code 78 instead of recursing.
		Log.i(TAG,"<-- START CHANGE PASS -->");
		RedCLSChangePassSsmResponse changePassSsmResponse = new RedCLSChangePassSsmResponse();
		
		//CHANGE PASS WITH SSM
		RedCLSChangePassSsmData changePassSsmData = new RedCLSChangePassSsmData(changePassData);
		
		if(changePassSsmData.isParametersValid()){
			
			RedCLSMainClientService.sendSSMPetition(changePassSsmData, changePassSsmResponse, 3);

			Log.d(TAG,changePassSsmResponse.inString());

		}else if(!isSegundoIntento){
			
			//Lanzar enrollamiento
			RedCLSMerchantConfigurationManager.context = changePassData.getContext();
			enrollmentLibrary(changePassData.getUser(), changePassData.getOldPass());
			if(errorCode.intValue() == 0){
				
				return changePassWithSSM(changePassData, true);
				
			}else{
				changePassSsmResponse.setCode(78);
				changePassSsmResponse.setDesc("ChangePass can't be done.");
			}
		}else{
			
			// -1 stands for "no code set". A response without a code falls through to the error
			// handling below.
			int response=-1;
			if (changePassSsmResponse.getCode()!=null){
				response = changePassSsmResponse.getCode().intValue();			
			}
			// Connection failures (1004 no connection, 1010 server unreachable, as the
			// transparent-login calls below label them) are returned without being replaced by the
			// enrollment error.
			if(response==1004 || response==1010){
				return changePassSsmResponse;
			}
			if(errorCode.intValue()!=0){
				changePassSsmResponse.setCode(errorCode);
				changePassSsmResponse.setDesc(errorMessage);
			}else{
				changePassSsmResponse.setCode(41);
				changePassSsmResponse.setDesc("Login can't be done because user isn't enrollment before it and the enrollment failed.");
				Log.w(TAG,"Login can't be done because user isn't enrollment before it and the enrollment failed.");
			}
			Log.w(TAG,"ChangePass can't be done because user isn't enrollment before it and the new enrollment failed.");
			
		}
		
		Log.i(TAG,"<-- END CHANGE PASS -->");

		return changePassSsmResponse;
	}

	/**
	 * Public entry; it always starts as a first attempt, so at most one automatic enrollment
	 * happens per call.
	 */
	public static RedCLSChangePassSsmResponse changePassWithSSM(RedCLSChangePassData changePassData) {
		return changePassWithSSM(changePassData, false);
	}


    /**
     * Sends an access request for transparent login. Connection failures return 1010 or 1004
     * without touching stored state. On HTTP 200 every stored transparent-login value is cleared,
     * then the envelope and its inner mensaje are parsed into the result. The state becomes
     * SOLICITUD_ENVIADA only for inner code 0. Any other HTTP status gives code 41 and
     * NO_DISPONIBLE.
     */
    public static RedCLSLoginTransSolicitudAccesoResponse solicitudAccesoSSM(Context ctx, RedCLSLoginTransSolicitudAccesoData data) {
	    final String END_POINT = "/solicitudLogin";
		RedCLSLoginTransSolicitudAccesoResponse res = new RedCLSLoginTransSolicitudAccesoResponse();
	    HttpResponse response;
	    // Set before the request so helpers that read the static context see this caller's
	    // context.
	    RedCLSMerchantConfigurationManager.context = ctx;

	    String body = data.getPetition();
	    Log.d("Peticion solicitud acceso", body);
	    Logger.writeToFile("Peticion solicitud acceso");
		try {
		    response = RedCLSHttpPetition.sendHttps(ctx, RedCLSClientServicesSSMUtils.dameURLSSMLoginTrans(), END_POINT, "datoEntrada", body, null);
		} catch (RedCLSServerInaccesibleException e) {
			//Si hay algún problema de conexión
			res.setCode(1010);
			res.setDesc("ERROR: Inaccesible server");
			return res;
		} catch (RedCLSNoConnectionException e) {
			//No hay conexión
			res.setCode(1004);
			res.setDesc("ERROR: No Connection");
			return res;
		}
	    ResponseData responseData = new ResponseData();
	    // Fills responseData with the HTTP status and returns the parsed body; the branch below
	    // depends on the status, not on the body.
	    JSONObject jsonResponse = RedCLSJSONParser.proccessComonResponse(response, responseData);

	    LTPreferences ltPreferences = LTPreferences.getInstance(ctx);
	    if (responseData.getRespuestaHttp() == 200) {
		    Log.d("respuesta solicitud acceso", jsonResponse.toString()+"");
		    Logger.writeToFile("respuesta solicitud acceso");
		    ltPreferences.clear();

		    Gson gson=new Gson();
		    PetitionData petitionData = gson.fromJson(jsonResponse.toString(), PetitionData.class);
		    // The envelope's mensaje is itself a JSON string, so it is parsed a second time into
		    // the typed response, replacing the placeholder res.
		    res = gson.fromJson(petitionData.getMensaje(), RedCLSLoginTransSolicitudAccesoResponse.class);
		    // Stored as the enum ordinal, so reordering LoginTransState would change how saved
		    // values read back. For example, code 0 stores SOLICITUD_ENVIADA and code 41 stores
		    // NO_DISPONIBLE.
		    ltPreferences.saveLTState(res.getCode() == 0? LoginTransState.SOLICITUD_ENVIADA.ordinal(): LoginTransState.NO_DISPONIBLE.ordinal());

	    } else {
		    res.setCode(41);
		    res.setDesc("ERROR: HTTP Error CODE:" + responseData.getRespuestaHttp());
		    ltPreferences.saveLTState(LoginTransState.NO_DISPONIBLE.ordinal());

	    }
	    return res;
    }

	/**
	 * Activates this device for transparent login. The reply's mensaje is decrypted with a key
	 * derived from the activation code and with that code's SHA-256 as the signature value. It is
	 * then parsed, and its keys and terminal id are stored. "OK" is encrypted with the returned
	 * key and sent as an ACK through LoginTransTasks, whose outcome reaches callback rather than
	 * the return value. Every failure after a successful HTTP call yields code 41.
	 */
	static RedCLSLoginTransDeviceActivationResponse peticionDeviceActivation(Context ctx, RedCLSLoginTransDeviceActivationData content, ListenerLoginTrans callback) {
		LTPreferences ltPreferences = LTPreferences.getInstance(ctx);
		RedCLSLoginTransDeviceActivationResponse res = new RedCLSLoginTransDeviceActivationResponse();
		RedCLSMerchantConfigurationManager.context = ctx;

		final String END_POINT = "/activacionTerminal";
		HttpResponse response;
		String body = content.getPetition();
		Log.d("Peticion activacion terminal", body);
		try {
			response = RedCLSHttpPetition.sendHttps(ctx, RedCLSClientServicesSSMUtils.dameURLSSMLoginTrans(), END_POINT, "datoEntrada", body, null);
		} catch (RedCLSServerInaccesibleException e) {
			//Si hay algún problema de conexión
			res.setCode(1010);
			res.setDesc("ERROR: Inaccesible server");
			return res;
		} catch (RedCLSNoConnectionException e) {
			//No hay conexión
			res.setCode(1004);
			res.setDesc("ERROR: No Connection");
			return res;
		}
		ResponseData responseData = new ResponseData();
		JSONObject jsonResponse = RedCLSJSONParser.proccessComonResponse(response, responseData);

		if (responseData.getRespuestaHttp() == 200) {
			Log.d("respuesta activacion terminal", jsonResponse.toString());
			Gson gson = new Gson();
			PetitionData petitionData = gson.fromJson(jsonResponse.toString(), PetitionData.class);
			String mensaje = petitionData.getMensaje();
			try {
				// firmaActivacion is also used later to encrypt the ACK, so decryption and
				// acknowledgement both depend on the same activation code.
				String firmaActivacion = CifradoUtil.sha256(RedCLSMerchantConfigurationManager.getActivationCode());
				String claveDerivacion = CifradoUtil.generaClaveDerivacion(RedCLSMerchantConfigurationManager.getActivationCode());
				String jsonString = CifradoUtil.decryptMobileMessage(mensaje, claveDerivacion, firmaActivacion);
				if (null != jsonString) {
					// The decrypted message carries the keys, so its content is not logged
					Log.d("respuesta activacion descifrada", "mensaje descifrado");
					res = gson.fromJson(jsonString, RedCLSLoginTransDeviceActivationResponse.class);
					Log.d("RedCLSLoginTransDeviceActivationResponse", res.toString());
					// Keys and terminal id are saved before the ACK goes out, so they are already
					// stored whatever the ACK's outcome.
					saveDataAtKeystore(ctx, res);
					String codeFirma = CifradoUtil.encryptMobileMessage("OK", res.getClaveCifra(), firmaActivacion);
					if (null != codeFirma) {
						// Acknowledge that the activation message was decrypted
						RedCLSLoginTransPetAckData ackData = new RedCLSLoginTransPetAckData();
						ackData.setCodCifrado(codeFirma);
						String cs = ltPreferences.getCS();
						ackData.setIdTerm(res.getIdTerm());
						// The request id comes from the stored CS value. When that value is not
						// numeric, the ACK is sent without an id instead of failing in parseInt.
						if (RedCLSiTPVPCUtils.isNumeric(cs)) {
							ackData.setIdSolicitud(Integer.parseInt(cs));
						}
						ackData.setTimestamp(System.currentTimeMillis());
						// Uses the static context set at the start of this method.
						LoginTransTasks.sendACK(RedCLSMerchantConfigurationManager.context, ackData, callback);

					} else {
						res.setCode(41);
						res.setDesc("ERROR cifrando mensaje de activación");
					}
				} else {
					res.setCode(41);
					res.setDesc("Error activando dispositivo. Revise la configuración de su app");
				}
			} catch (Exception e) {
				Log.e("error descifrando", "No se ha podido descifrar el mensaje", e);
				res.setCode(41);
				res.setDesc("Error activando dispositivo.");

			}
		} else {
			res.setCode(41);
			res.setDesc("ERROR: HTTP Error CODE:" + responseData.getRespuestaHttp());

		}
		return res;
	}

	static RedCLSLoginTransLoginEncriptedResponse sendLogin(Context ctx, RedCLSLoginTransLoginData content, String sessionToSign, ListenerLoginTrans callback) {

	    // Sends the transparent login with a body built from the stored cipher value. The server's
	    // mensaje is returned as received, together with sessionToSign, for the caller to process.
	    // When the mensaje contains "codeNew", it is also parsed here: it is saved, the control
	    // digit is reset to 0, and a non-zero inner code and description are copied into the
	    // result. A JSON error in that step is reported through callback.onFail, not through the
	    // return value.
	    LTPreferences ltPreferences = LTPreferences.getInstance(ctx);
		RedCLSMerchantConfigurationManager.context = ctx;

	    final String END_POINT = "/login";
	    RedCLSLoginTransLoginEncriptedResponse response = new RedCLSLoginTransLoginEncriptedResponse();
	    HttpResponse httpResponseData;
	    String body = content.getPetition(ltPreferences.getCipher());
	    Log.d("peticion login", body);
	    try {
		    httpResponseData = RedCLSHttpPetition.sendHttps(ctx, RedCLSClientServicesSSMUtils.dameURLSSMLoginTrans(), END_POINT, "datoEntrada", body, null);
	    } catch (RedCLSServerInaccesibleException e) {
		    //Si hay algún problema de conexión
		    response.setCode(1010);
		    response.setDesc("ERROR: Inaccesible server");
		    return response;
	    } catch (RedCLSNoConnectionException e) {
		    //No hay conexión
		    response.setCode(1004);
		    response.setDesc("ERROR: No Connection");
		    return response;
	    }
	    ResponseData responseData = new ResponseData();
	    JSONObject jsonResponse = RedCLSJSONParser.proccessComonResponse(httpResponseData, responseData);
	    Log.d("response login", jsonResponse.toString());

	    if (responseData.getRespuestaHttp() == 200) {
		    Gson gson = new Gson();
		    PetitionData petitionData = gson.fromJson(jsonResponse.toString(), PetitionData.class);
		    response.setEncriptedMessage(petitionData.getMensaje());
		    response.setSessionToSign(sessionToSign);
		    String sesionHeader = ltPreferences.getSesionHeader();

		    // A plain substring test on the raw mensaje chooses this path; any other mensaje is
		    // only passed on in the response.
		    if (petitionData.getMensaje().contains("codeNew")) {
			    JSONObject jsonResMensaje;
			    try {
				    jsonResMensaje = new JSONObject(petitionData.getMensaje());
				    ltPreferences.saveLTResponse(petitionData.getMensaje());
				    ltPreferences.saveControlDigit(0);
				    RedCLSLoginTransLoginResponse respuesta = new RedCLSLoginTransLoginResponse(jsonResMensaje, ctx);
				    // The session header kept in preferences is attached to the parsed login
				    // response.
				    respuesta.setJsession(sesionHeader);

				    // Se actualiza el estado de LT
				    if (respuesta.getCode().intValue() != 0) {
					    response.setCode(respuesta.getCode());
					    response.setDesc(respuesta.getDesc());

				    } else {
					    ltPreferences.saveLTState(LoginTransState.CODIGO_ACTIVADO.ordinal());
				    }
			    } catch (JSONException e) {
				    callback.onFail(RedCLSErrorCodes.getExceptionFromCode(-1, "Error indeterminado"));
			    }
		    }
		    ltPreferences.saveLTState(LoginTransState.CODIGO_ACTIVADO.ordinal());
		    return response;

	    } else {
		    response.setCode(41);
		    response.setDesc("ERROR: HTTP Error CODE:" + responseData.getRespuestaHttp());
	    }
	    return response;
    }


    /**
     * Requests a new terminal for transparent login, without changing stored state. The return
     * type is written in full because the unqualified ResponseData in this method is a different
     * class, used only for the HTTP status.
     */
    public static es.lorlavan.paysys.clientServicesSSM.logintransparente.data.ResponseData addTerminal(Context ctx, RedCLSLoginTransPetNuevoTerminal content) {
        RedCLSMerchantConfigurationManager.context = ctx;

	    final String END_POINT = "/nuevoTerminal";
	    es.lorlavan.paysys.clientServicesSSM.logintransparente.data.ResponseData res = new es.lorlavan.paysys.clientServicesSSM.logintransparente.data.ResponseData();
        HttpResponse response;
	    String body = content.getPetition();
        try {
            response = RedCLSHttpPetition.sendHttps(ctx, RedCLSClientServicesSSMUtils.dameURLSSMLoginTrans(), END_POINT, "datoEntrada", body, null);
        } catch (RedCLSServerInaccesibleException e) {
            //Si hay algún problema de conexión
            res.setCode(1010);
            res.setDesc("ERROR: Inaccesible server");
            return res;
        } catch (RedCLSNoConnectionException e) {
            //No hay conexión
            res.setCode(1004);
            res.setDesc("ERROR: No Connection");
            return res;
        }
        ResponseData responseData = new ResponseData();
        JSONObject jsonResponse = RedCLSJSONParser.proccessComonResponse(response, responseData);

        if (responseData.getRespuestaHttp() == 200) {
            Gson gson = new Gson();
            PetitionData petitionData = gson.fromJson(jsonResponse.toString(), PetitionData.class);
            // On HTTP 200 the placeholder res is replaced by the object parsed from the envelope's
            // mensaje.
            res = gson.fromJson(petitionData.getMensaje(), es.lorlavan.paysys.clientServicesSSM.logintransparente.data.ResponseData.class);
        } else {
            res.setCode(41);
            res.setDesc("ERROR: HTTP Error CODE:" + responseData.getRespuestaHttp());
        }
        return res;
    }

	/**
	 * Disables transparent login on the server. It returns true, and clears all stored
	 * transparent-login values, only for HTTP 200 with a parsed inner code of 0. Connection
	 * failures, other statuses, a missing inner response or a non-zero code return false and keep
	 * the stored values. The context is set first because DisableLT.getPetition reads preferences
	 * through it.
	 */
	public static boolean disableLoginTrans(Context ctx) {
		RedCLSMerchantConfigurationManager.context = ctx;

		final String END_POINT = "/desactivaLogin";
		HttpResponse response;
		DisableLT requestBody = new DisableLT(System.currentTimeMillis());
		PetitionData petitionData = new PetitionData();
		petitionData.setMensaje(requestBody.getPetition());
		// The body sent is the signed envelope produced by DisableLT.
		String body = requestBody.getPetition();
		Log.d("Petición disableLT", body);
		Logger.writeToFile("Petición disableLoginTrans");
		try {
			response = RedCLSHttpPetition.sendHttps(ctx, RedCLSClientServicesSSMUtils.dameURLSSMLoginTrans(), END_POINT, "datoEntrada", body, null);
		} catch (RedCLSServerInaccesibleException | RedCLSNoConnectionException e) {

			return false;
		}
		ResponseData responseData = new ResponseData();
		JSONObject jsonResponse = RedCLSJSONParser.proccessComonResponse(response, responseData);

		if (responseData.getRespuestaHttp() == 200) {
			Log.d("respuesta disableLT", jsonResponse.toString()+"");
			Gson gson = new Gson();
			petitionData = gson.fromJson(jsonResponse.toString(), PetitionData.class);
			RedCLSLoginTransLoginResponse respuesta = gson.fromJson(petitionData.getMensaje(), RedCLSLoginTransLoginResponse.class);
			if (null != respuesta && respuesta.getCode().intValue() == 0) {
				Logger.writeToFile("Login Transparente desactivado correctamente");
				LTPreferences.getInstance(ctx).clear();
			} else {
				Logger.writeToFile("Error desactivando Login Transparente:" + (null != respuesta ? respuesta.getCode() : null));
			}
			// Same condition as the clearing branch above, so true is returned only when the
			// stored values were cleared.
			return null != respuesta && respuesta.getCode().intValue() == 0;
		}
		Logger.writeToFile("Error desactivando Login Transparente:"+responseData.getRespuestaHttp());

		return false;
	}


	/**
	 * Copies the two keys and the terminal id from a decrypted activation response into
	 * LTPreferences.
	 */
	private static void saveDataAtKeystore(Context ctx, RedCLSLoginTransDeviceActivationResponse response) {
		LTPreferences ltPreferences = LTPreferences.getInstance(ctx);
		ltPreferences.savesign(response.getClaveCifra());
		ltPreferences.saveCipher(response.getClaveFirma());
		ltPreferences.saveIdTerm(response.getIdTerm());
	}

	/**
	 * Payload for the disable request. Only timestamp is serialized, since Gson skips static
	 * fields such as serialVersionUID.
	 */
	private static class DisableLT implements Serializable {

		private static final long serialVersionUID = -5372127782678748747L;
		private long timestamp;

		DisableLT(long timestamp) {
			setTimestamp(timestamp);
		}

		public long getTimestamp() {
			return timestamp;
		}

		private void setTimestamp(long timestamp) {
			this.timestamp = timestamp;
		}

		/**
		 * Serializes this object to JSON, signs that exact string with an HMAC keyed by the stored
		 * cipher value, and wraps both in a PetitionData envelope as mensaje and firma. If signing
		 * throws, the envelope is still built with the empty firma set above.
		 * RedCLSMerchantConfigurationManager.context must already be set, which disableLoginTrans
		 * does.
		 */
		public String getPetition() {
			LTPreferences ltPreferences = LTPreferences.getInstance(RedCLSMerchantConfigurationManager.context);
			Gson gson = new Gson();
			String jsonPeticion = gson.toJson(this);

			String firma = "";
			try {
				firma = CifradoUtil.firmaDatosHMAC(jsonPeticion, ltPreferences.getCipher());

			} catch (Exception e) {
				Log.e("Exception generating sign", "cannot generate sign");
			}
			PetitionData peticion = new PetitionData();
			peticion.setMensaje(jsonPeticion);
			peticion.setFirma(firma);

			return gson.toJson(peticion);
		}
	}



}
