/*
 * Loads a product image stored as a Base64 string in the "BkpImagenes" SharedPreferences, under a
 * key built from fuc and product id. The decoding runs off the UI thread, and onPostExecute sets
 * the result on the ImageView. ejecutar stores every input in fields and starts the task, so each
 * instance serves a single load. Missing inputs, a missing entry or a failed decode all fall back
 * to the supplied default; when that default is null the view keeps its current image.
 */
package es.lorlavan.paysys.clientServicesSSM.Sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import es.lorlavan.paysys.Utils.Log;

/**
 * Carga la imagen del producto desde la cache. Si no existe se devuelve la imagen por defecto.
 * 
 * */
public class BackupImagenCache extends AsyncTask<Void, Void, Bitmap> {

	public static final String TAG = "BackupImagenCache";
	
	private Context gContext;
	private String gFuc;
	private Integer gIdproducto;
	private ImageView gImageview;
        private Bitmap gImageDefault;
	
	private Exception theException;
	
	//Si no queremos imagen por defecto poner null en imageDefault
	public void ejecutar(final Context cntx, final String fuc, final Integer idproducto,final ImageView imgView, final Bitmap imageDefault) 
	{
		gContext=cntx;
		gFuc=fuc;
		gIdproducto=idproducto;
		
		gImageview=imgView;
                gImageDefault=imageDefault;
		
		this.execute();
	}

	@Override
	protected Bitmap doInBackground(Void... param) {
		
		// Checked first: with no view there is nothing to update, and the null result makes
		// onPostExecute skip the view.
		if (gImageview==null) {
			Log.i(TAG,"doInBackground::gImageview==null");
			return null;
		}
                
                if (gFuc==null) {
			Log.i(TAG,"doInBackground::gFuc==null");
			return gImageDefault;
		}
                
                if (gIdproducto==null) {
			Log.i(TAG,"doInBackground::gIdproducto==null");
			return gImageDefault;
		}
                
                // An id below 1, such as 0 or a negative value, is treated as having no stored
                // image.
                if (gIdproducto.intValue()<1) {
			Log.i(TAG,"doInBackground::gIdproducto.intValue()<1");
			return gImageDefault;
		}
                
                int prod=(int) gIdproducto;
                // Key layout is "bkpimagen#<fuc>#<id>", e.g. fuc F and product 42 give
                // "bkpimagen#F#42".
                StringBuilder sbClave = new StringBuilder();
		sbClave.append("bkpimagen").append("#");
                sbClave.append(gFuc).append("#");
                sbClave.append(prod);
                String key = sbClave.toString();
                
                SharedPreferences preferences = gContext.getSharedPreferences("BkpImagenes", Context.MODE_PRIVATE);
                String sImageBase64=null;
                // An absent key leaves sImageBase64 null, which selects the default below.
                if(preferences.contains(key)){
                    sImageBase64=preferences.getString(key, null);
                }
                
                if (sImageBase64==null) {
                    Log.i(TAG,"doInBackground::"+gFuc+"-"+prod+"::sImageBase64==null::DesdeDEFAULT");
                    return gImageDefault;
                }
                else {
                    Bitmap bmp=null;
                    // A null from decodeBase64 counts as an undecodable entry and also falls back
                    // to the default.
                    bmp = BackupCommonUtils.decodeBase64(sImageBase64);
                    if (bmp==null) {
                        Log.i(TAG,"doInBackground::"+gFuc+"-"+prod+"::bmpFinal==null::DesdeDEFAULT");
                        return gImageDefault;
                    }                    
                    else {
                        Log.i(TAG,"doInBackground::"+gFuc+"-"+prod+"::OK::DesdeCACHE");
                        return bmp;
                    }
                }
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		// A null result, from a missing view or a null default, leaves the ImageView unchanged.
		if (result!=null) {
			//refrescamos el imageview
			gImageview.setImageBitmap(result);
		}
	}

}
