package es.lorlavan.paysys.clientServicesSSM.logintransparente;

import android.content.Context;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.clientServicesSSM.RedCLSLoginDataResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Respuesta del login transparente: codigo, descripcion, comercios con sus terminales y la sesion.
 */
public class RedCLSLoginTransLoginResponse extends RedCLSLoginDataResponse {

	private static final String TAG = "RedCLSLoginTransLoginResponse";

	/**
	 * Respuesta de error a partir de la excepcion producida.
	 */
	public RedCLSLoginTransLoginResponse(Context context, RedCLSProcesoErroneoException exception) {
		this.context = context;
		setCode(exception.getErrorCode());
		setDesc(exception.getMsgReturn());
	}

	/**
	 * Respuesta a partir del JSON del login (codigo en "code" o "codeNew").
	 */
	public RedCLSLoginTransLoginResponse(JSONObject response, Context context) {
		this.context = context;
		getDataFromJson(response);
	}

	/**
	 * JSON con el codigo y la descripcion, que el constructor a partir de JSON vuelve a leer.
	 */
	public JSONObject getJSonFronDataError() {
		JSONObject json = new JSONObject();
		try {
			json.put("codeNew", getCode());
			json.put("desc", getDesc());
		} catch (JSONException e) {
			Log.e(TAG, "error generando JSON de error");
		}
		return json;
	}

	/**
	 * Con el login transparente activado las peticiones se firman con la clave de firma del
	 * dispositivo, sin parametros adicionales.
	 */
	@Override
	public String getSignatureExtraParams() {
		return "";
	}
}
