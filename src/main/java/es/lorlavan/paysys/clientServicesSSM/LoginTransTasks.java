package es.lorlavan.paysys.clientServicesSSM;

import android.content.Context;

import es.lorlavan.paysys.Exceptions.RedCLSCifradoException;
import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSErrorCodes;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.CifradoUtil;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.LTPreferences;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.RedCLSLoginTransDeviceActivationData;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.RedCLSLoginTransDeviceActivationResponse;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.RedCLSLoginTransLoginData;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.RedCLSLoginTransLoginEncriptedResponse;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.RedCLSLoginTransLoginResponse;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.RedCLSLoginTransPetAckData;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.data.ResponseData;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.data.SessionResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tareas del login transparente, en el hilo que las llama: activacion del dispositivo, confirmacion
 * de las claves y login (inicio de sesion y login del dispositivo). El resultado se comunica al
 * listener; la respuesta del login queda guardada en las preferencias del login transparente.
 */
public class LoginTransTasks {

	private static final String TAG = "LoginTransTasks";

	/**
	 * Activa el dispositivo con el codigo de activacion; si se descifran las claves se confirman y
	 * se hace login.
	 */
	public static void sendDeviceActivation(Context context, RedCLSLoginTransDeviceActivationData data, ListenerLoginTrans listener) {
		RedCLSLoginTransDeviceActivationResponse response = RedCLSEnrollmentLibrary.peticionDeviceActivation(context, data, listener);
		if (response.getCode() != 0) {
			listener.onFail(RedCLSErrorCodes.getExceptionFromCode(response.getCode(), response.getDesc()));
		}
	}

	/**
	 * Confirma las claves recibidas y, si el servidor las acepta, hace login.
	 */
	static void sendACK(Context context, RedCLSLoginTransPetAckData ackData, ListenerLoginTrans listener) {
		ResponseData response = RedCLSMainClientService.sendACK(context, ackData);
		if (response == null || response.getCode() != 0) {
			listener.onFail(RedCLSErrorCodes.getExceptionFromCode(response != null ? response.getCode() : -1,
					response != null ? response.getDesc() : "Error indeterminado"));
			return;
		}
		sendSesion(context, listener);
	}

	/**
	 * Abre una sesion y hace login del dispositivo en ella. La respuesta del login llega cifrada con
	 * la clave de cifrado y el SHA-256 del identificador de sesion (o en claro si trae "codeNew").
	 */
	public static RedCLSLoginTransLoginResponse sendSesion(Context context, ListenerLoginTrans listener) {
		LTPreferences ltPreferences = LTPreferences.getInstance(context);
		try {
			SessionResponse session = RedCLSMainClientService.sendIDSession(context);
			if (session.getCode() != 0) {
				throw RedCLSErrorCodes.getExceptionFromCode(session.getCode(), "Error iniciando la sesion");
			}
			ltPreferences.saveSessionHeader(session.getHeaderSession());
			ltPreferences.saveSession(session.getIdSesion());

			RedCLSLoginTransLoginData loginData = new RedCLSLoginTransLoginData(ltPreferences.getIDTerm(), session.getIdSesion(), System.currentTimeMillis());
			String sessionToSign = CifradoUtil.sha256(session.getIdSesion());
			RedCLSLoginTransLoginEncriptedResponse encripted = RedCLSEnrollmentLibrary.sendLogin(context, loginData, sessionToSign, listener);
			if (encripted.getCode() != 0) {
				throw RedCLSErrorCodes.getExceptionFromCode(encripted.getCode(), encripted.getDesc());
			}

			String json;
			if (encripted.getEncriptedMessage().contains("codeNew")) {
				// sendLogin ya la ha guardado
				json = ltPreferences.getLtresponse();
			} else {
				json = CifradoUtil.decryptMobileMessage(encripted.getEncriptedMessage(), ltPreferences.getSign(), encripted.getSessionToSign());
				if (json == null) {
					throw RedCLSErrorCodes.getExceptionFromCode(41, "Error descifrando la respuesta del login");
				}
				ltPreferences.saveLTResponse(json);
				ltPreferences.saveControlDigit(0);
			}
			RedCLSLoginTransLoginResponse response = new RedCLSLoginTransLoginResponse(new JSONObject(json), context);
			if (response.getCode() == null || response.getCode() != 0) {
				throw RedCLSErrorCodes.getExceptionFromCode(response.getCode() != null ? response.getCode() : -1, response.getDesc());
			}
			response.setJsession(session.getHeaderSession());
			listener.onReceiveResponse();
			return response;
		} catch (RedCLSProcesoErroneoException e) {
			listener.onFail(e);
			return new RedCLSLoginTransLoginResponse(context, e);
		} catch (RedCLSCifradoException | JSONException e) {
			Log.e(TAG, "Error en el login: " + e.getMessage());
			RedCLSProcesoErroneoException ex = RedCLSErrorCodes.getExceptionFromCode(-1, "Error indeterminado");
			listener.onFail(ex);
			return new RedCLSLoginTransLoginResponse(context, ex);
		}
	}
}
