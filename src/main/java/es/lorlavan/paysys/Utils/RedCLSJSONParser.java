/*
 * Turns HttpResponse objects into JSONObjects and reads typed values out of them without throwing.
 * proccessComonResponse records the HTTP status and the server's status headers into a
 * ResponseData, then parses the body. The getJson helpers extract fields and answer a missing or
 * mistyped key with a fallback instead of a JSONException: an empty array, an empty list, -1, an
 * empty string or an empty object. Callers therefore test for those fallbacks rather than catching
 * exceptions.
 */
package es.lorlavan.paysys.Utils;

import es.lorlavan.paysys.clientServicesSSM.ResponseData;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 
 * FUNCION:
 * 
 * Libreria con funciones generales de tratamiento de calse Response y objetos
 * JSON.
 * 
 */

public class RedCLSJSONParser {


	/****************************************************************************/
	/********************* METODOS DE NEGOCIO DEL CONTROLADOR ******************/
	/****************************************************************************/
	/**
	 * This function will Proccess the customer response from TPV Server.
	 * @param httpResponse
	 *            of TPV server
	 * @param responseData
	 *            Response body of customer response from TPV
	 * @return JSONObject value.
	 */
	public static JSONObject proccessComonResponse(HttpResponse httpResponse, ResponseData responseData) {
		Log.i("RedCLSJSONParser", "Start Parse JSON - proccessComonResponse");
		JSONObject json = null;
		int statusCode = httpResponse.getStatusLine().getStatusCode();
		// respuestaHttp is set for every status. statusCode and statusMsg come from the
		// status_code/status_msg headers on 200, or from the status line otherwise.
		responseData.setRespuestaHttp(statusCode);

		// If normal response from SSM
		if (statusCode == HttpStatus.SC_OK) {

			// Get response headers
			Header[] headers = httpResponse.getAllHeaders();
			for (Header header : headers) {
				if (header.getName().equals("status_code")) {
					responseData.setStatusCode(Integer.parseInt(header
							.getValue()));
				} else if (header.getName().equals("status_msg")) {
					responseData.setStatusMsg(header.getValue());
				}
			}
			

			try {
				// Get JSON Object from server response
				HttpEntity httpEntity = httpResponse.getEntity();
				// Reading the entity to a string consumes it, which also frees the underlying
				// pooled connection.
				String response = EntityUtils.toString(httpEntity);
				
				json = new JSONObject(response);
				

				Log.i("Parse JSON OK! ", "" + response);
			} catch (ParseException e) {
				Log.e("RedCLSJSONParser",
						"parseException statusCode response: " + statusCode
								+ "\n" + "status_msg response: "
								+ responseData.getStatusMsg(), e);
			} catch (IOException e) {
				Log.e("RedCLSJSONParser", "ioException statusCode response: "
						+ statusCode + "\n" + "status_msg response: "
						+ responseData.getStatusMsg(), e);
			} catch (JSONException e) {
				Log.e("RedCLSJSONParser", "JSONException statusCode response: "
						+ statusCode + "\n" + "status_msg response: "
						+ responseData.getStatusMsg(), e);
			}
		} else {
			// Non-200: no body is read and null is returned; a 404 "Not Found" leaves statusCode
			// 404 and statusMsg "Not Found".
			Log.e("RedCLSJSONParser", "error code statusCode response: "
					+ statusCode + "\n" + "status_msg response: "
					+ httpResponse.getStatusLine().getReasonPhrase());
			responseData.setStatusCode(statusCode);
			responseData.setStatusMsg(httpResponse.getStatusLine()
					.getReasonPhrase());
		}

		// Null means either a non-200 status or a body that failed to read or parse as a JSON
		// object.
		return json;
	}

	public static JSONArray getJsonArray(JSONObject json, String keyJson) {
		JSONArray jsonArray = null;
		try {
			jsonArray = json.getJSONArray(keyJson);
		} catch (JSONException e) {
			Log.e("RedCLSJSONParser", e.getMessage(), e);
			jsonArray = new JSONArray();
		}
		return jsonArray;
	}

	public static ArrayList<String> getJsonArrayListString(JSONObject json,
			String keyJson) {
		ArrayList<String> arrayList = new ArrayList<String>();
		try {
			// A failing element ends the loop, so the list keeps the elements read before it; a
			// missing key yields an empty list without logging.
			JSONArray jsonArray = json.getJSONArray(keyJson);
			for (int a = 0; a < jsonArray.length(); a++) {
				arrayList.add(jsonArray.getString(a));
			}
		} catch (JSONException e) {

		}

		return arrayList;
	}

	public static ArrayList<Integer> getJsonArrayListInteger(JSONObject json,
			String keyJson) {
		ArrayList<Integer> arrayList = new ArrayList<Integer>();
		try {
			// Same partial-list rule: for [1, "x", 3] the non-numeric "x" throws, leaving [1].
			JSONArray jsonArray = json.getJSONArray(keyJson);
			for (int a = 0; a < jsonArray.length(); a++) {
				arrayList.add(jsonArray.getInt(a));
			}
		} catch (JSONException e) {
			Log.e("RedCLSJSONParser", e.getMessage(), e);
		}
		return arrayList;
	}

	public static int getJsonInt(JSONObject json, String keyJson) {
	    // -1 covers both a missing key and a value not convertible to int, so it cannot be told
	    // apart from a stored -1.
	    int value = -1;
		try {
			if (json.has(keyJson)) {
				value = json.getInt(keyJson);
			}
	    } catch (JSONException e) {
		    
		}
	    return value;
	}

	public static String getJsonString(JSONObject json, String keyJson) {
		// A missing key returns the empty string after logging.
		String value = "";
		try {
			value = json.getString(keyJson);
		} catch (JSONException e) {
			Log.e("RedCLSJSONParser", e.getMessage(), e);
		}
		return value;
	}

	public static JSONObject getJsonObject(JSONObject json, String keyJson) {
		JSONObject jsonObject = null;
		try {
			jsonObject = json.getJSONObject(keyJson);
		} catch (JSONException e) {
			Log.e("RedCLSJSONParser", e.getMessage(), e);
			jsonObject = new JSONObject();
		}
		return jsonObject;
	}

}
