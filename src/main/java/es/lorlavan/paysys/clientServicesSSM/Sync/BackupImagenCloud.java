/*
 * Loads a product image for an ImageView in the background. When caching is on and a copy exists,
 * it uses a Base64 copy stored in the "BkpImagenes" shared preferences. Otherwise it downloads the
 * image over HTTP. ejecutar stores every input in fields and starts the task. doInBackground reads
 * those fields and returns a bitmap, and onPostExecute puts any non-null result into the view. A
 * download that decodes is re-encoded as PNG and written back under the same key. Each failure
 * after the view check returns the supplied default bitmap.
 */
package es.lorlavan.paysys.clientServicesSSM.Sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import es.lorlavan.paysys.Operative.Managers.RedCLSTerminalData;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSHttpPetition;
import es.lorlavan.paysys.clientServicesSSM.RedCLSMerchantData;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Comando de consulta imagen de un Producto
 */

public class BackupImagenCloud extends AsyncTask<Void, Void, Bitmap> {
	public static final String TAG = "BackupImagenCloud";

	/**
	 * These inputs are set by ejecutar before execute(). doInBackground reads them on the worker
	 * thread, and onPostExecute touches only gImageview.
	 */
	private Context gContext;
	private RedCLSMerchantData gComercio;
	private Integer gIdproducto;
	private ImageView gImageview;
	private android.graphics.Bitmap gImageDefault;
	/**
	 * This flag only decides whether a stored copy is read. A successful download is written to
	 * preferences whether or not it is set.
	 */
	private boolean gCache;

	public BackupImagenCloud() {
	}

	/**
	 * Calls execute() itself, so each instance runs once; AsyncTask rejects a second execute on
	 * the same task.
	 */
	public void ejecutar(Context context, RedCLSMerchantData _comercio,
			Integer _idproducto, ImageView _imageview, Bitmap imageDefault, boolean useCache) {
		gContext = context;
		gComercio = _comercio;
		gIdproducto = _idproducto;
		gImageview = _imageview;
		gImageDefault = imageDefault;
		gCache = useCache;

		execute();
	}

	@Override
	protected Bitmap doInBackground(Void... params) {
		// A null view yields null, which onPostExecute ignores. The checks below yield the default
		// image instead.
		if (gImageview == null) {
			Log.i(TAG, "doInBackground::gImageview==null");
			return null;
		}

		if (gComercio == null) {
			Log.i(TAG, "doInBackground::gComercio==null");
			return gImageDefault;
		}

		if (gIdproducto == null) {
			Log.i(TAG, "doInBackground::gIdproducto==null");
			return gImageDefault;
		}

		// Ids below 1, such as 0 or -3, skip both the cache and the network.
		if (gIdproducto < 1) {
			Log.i(TAG, "doInBackground::gIdproducto.intValue()<1");
			return gImageDefault;
		}

		// Both the key and the URL use the FUC of the first terminal in the merchant's list. For
		// example, FUC "123" and product 7 give the key "bkpimagen#123#7".
		List<RedCLSTerminalData> tmpTerminallist = new ArrayList<RedCLSTerminalData>();
		tmpTerminallist.addAll(gComercio.getTerminalList());
		String fuc = tmpTerminallist.get(0).getFuc();
		int idProducto = gIdproducto.intValue();
		String clave_cache = "bkpimagen" + "#" + fuc + "#" +
				idProducto;
		String _sImagenBase64 = null;
		SharedPreferences settings = gContext.getSharedPreferences(
				"BkpImagenes", 0);
		// The stored value is read even when gCache is false, but it is only used when gCache is
		// true. With caching off, the image is fetched again every time.
		if (settings.contains(clave_cache)) {
			_sImagenBase64 = settings.getString(clave_cache, null);
		}

		if (gCache && _sImagenBase64 != null) {
			Log.i(TAG, "doInBackground::" + fuc + "-" + idProducto + "::"
					+ "DesdeCACHE");

			return BackupCommonUtils.decodeBase64(_sImagenBase64);
		} else {

			if (RedCLSiTPVPCUtils.isConnected(gContext) == false) {
				Log.i(TAG, "doInBackground::isConnected==false");
				return gImageDefault;
			}

			String tmpUrlimagen = BackupCommonUtils.dameURLConsultaImagenProducto(fuc,idProducto);

			HttpGet httpget = new HttpGet(tmpUrlimagen);
			DefaultHttpClient httpclient = RedCLSHttpPetition.getClienteHttp();

			HttpResponse response;
			try {
				response = httpclient.execute(httpget);
			} catch (ClientProtocolException e1) {
				Log.i(TAG, "doInBackground::" + fuc + "-" + idProducto + "::" + "ClientProtocolException =" + e1.getMessage());
				return gImageDefault;
			} catch (IOException e1) {
				Log.i(TAG, "doInBackground::" + fuc + "-" + idProducto + "::" + "IOException =" + e1.getMessage());
				return gImageDefault;
			}

			ByteArrayOutputStream byteArrayBuffer = new ByteArrayOutputStream();
			int statusHttpCode = response.getStatusLine().getStatusCode();
			// Any status other than 200, redirects included, returns the default without reading
			// the body.
			if (statusHttpCode != 200) {
				Log.i(TAG, "doInBackground::" + fuc + "-" + idProducto + "::" + "statusHttpCode<>200 = " + statusHttpCode);
				return gImageDefault;
			} else {
				try {
					byte[] buff = new byte[1024];

					InputStream is = response.getEntity().getContent();

					int read = 0;
					// The whole body is buffered in 1 KB chunks, because decodeByteArray needs the
					// complete array.
					while ((read = is.read(buff)) != -1) {
						byteArrayBuffer.write(buff, 0, read);
					}

					byte[] b = byteArrayBuffer.toByteArray();
					Bitmap bmpFinal = BitmapFactory.decodeByteArray(b, 0,b.length);


					// decodeByteArray gives null for bytes that are not a decodable image, and
					// that case is neither cached nor shown.
					if (bmpFinal == null) {
						Log.i(TAG, "doInBackground::" + fuc + "-" + idProducto + "::" + "bmpFinal==null::DesdeDEFAULT");
						return gImageDefault;
					}
                    String encoded = BackupCommonUtils.encodeToBase64(bmpFinal, Bitmap.CompressFormat.PNG, 100);

                    // The new copy replaces any earlier one under the same key. apply() writes
                    // asynchronously, so the bitmap is returned without waiting for disk.
                    SharedPreferences.Editor editor = settings.edit();
                    editor.remove(clave_cache);
                    editor.putString(clave_cache,encoded);
                    editor.apply();

					Log.i(TAG, "doInBackground::" + fuc + "-" + idProducto + "::" + "DesdeURL");
					return bmpFinal;

				} catch (IOException ioe) {
					Log.i(TAG, "doInBackground::" + fuc + "-" + idProducto + "::" + "ioexcep01 = " + ioe.getMessage());
					return gImageDefault;
				}

			}

		}
	}
	
	@Override
	protected void onPostExecute(Bitmap result){
		// This runs on the UI thread. A null result, from a null view or a null default, leaves
		// the view unchanged.
		if (result!=null) {
			gImageview.setImageBitmap(result);
		}
	}
}
