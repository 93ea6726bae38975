package es.lorlavan.paysys.Utils;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * Sube al servidor un fichero de operaciones offline (contenido en Base64) y, si el servidor lo
 * acepta (TPVPC200), borra el fichero del directorio de operaciones offline.
 */
public class SendOfflineFilesTask extends AsyncTask<Context, Void, Integer> {

	/** Log tag. */
	private final String logTag = this.getClass().getName();

	/** Extensión de los ficheros offline. */
	private static final String EXTENSION = ".txt";

	private final String url;
	private final String fileName;
	private final String fileContent;
	private final File offlineDirectory;

	/**
	 * @param url              URL del servicio uploadFile
	 * @param fileName         Nombre del fichero sin extensión
	 * @param fileContent      Contenido del fichero en Base64
	 * @param offlineDirectory Directorio de las operaciones offline
	 */
	public SendOfflineFilesTask(String url, String fileName, String fileContent, File offlineDirectory) {
		this.url = url;
		this.fileName = fileName;
		this.fileContent = fileContent;
		this.offlineDirectory = offlineDirectory;
	}

	@Override
	protected Integer doInBackground(Context... contexts) {

		JSONObject json = new JSONObject();
		try {
			json.put("nombreFichero", this.fileName);
			json.put("fichero", this.fileContent);
		} catch (JSONException e) {
			Log.e(this.logTag, "No se ha podido generar la peticion: " + e.getMessage());
			return -1;
		}

		int result = RedCLSHttpPetition.sendJson(this.url, json.toString());

		// Solo un fichero aceptado se borra; el resto se reintenta en la siguiente subida.
		if (result == 0) {
			File file = new File(this.offlineDirectory, this.fileName + EXTENSION);
			if (!file.delete()) {
				Log.w(this.logTag, "No se ha podido borrar el fichero offline " + file.getName());
			}
		} else {
			Log.w(this.logTag, "Fichero offline " + this.fileName + " no aceptado: " + result);
		}

		return result;
	}
}
