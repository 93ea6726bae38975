/*
 * Runs one backup web-service call off the main thread. ejecutar stores the operation flag and the
 * callback, then execute passes the request DTO to doInBackground. That method casts the DTO to
 * the type for the flag, serialises it with Gson, wraps it through generateJSON and posts it as
 * the "datoEntrada" parameter to the operation's URL. It then stores any Set-Cookie header as the
 * session and reads a 200 body into a ByteBuffer, recording every failure in gException with a
 * numeric code. onPostExecute hands either the data or that exception to the callback, and since
 * an AsyncTask executes once, each call needs a new instance.
 */
package es.lorlavan.paysys.clientServicesSSM.Sync;

import android.os.AsyncTask;

import com.google.gson.Gson;

import es.lorlavan.paysys.Exceptions.RedCLSNoConnectionException;
import es.lorlavan.paysys.Exceptions.RedCLSServerInaccesibleException;
import es.lorlavan.paysys.Operative.Managers.RedCLSMerchantConfigurationManager;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSHttpPetition;
import es.lorlavan.paysys.clientServicesSSM.RedCLSClientServicesSSMUtils;
import es.lorlavan.paysys.clientServicesSSM.RedCLSGenericLibraryData;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.BackupException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

public class BackupHttpPetition extends AsyncTask<RedCLSGenericLibraryData, Void, ByteBuffer> {

    public static final String TAG = "BackupHttpPetition";

    /**
     * These flags select the request branch in doInBackground. A flag outside 5–12 matches no
     * case, leaves response null and ends as the "Response from server = null" error with code
     * 1008.
     */
    public static final int CONSULTA_PRODUCTOS = 5;
    public static final int GESTION_PRODUCTOS = 6;
    public static final int CONSULTA_CATEGORIAS = 7;
    public static final int GESTION_CATEGORIAS = 8;
    public static final int ALTA_VENTA = 9;
    public static final int CONSULTA_VENTA = 10;
    public static final int CONSULTA_IVA = 11;
    public static final int CONSULTA_UNIDADES_MEDIDA = 12;

    /**
     * Written by ejecutar and read in onPostExecute, so ejecutar must have run before the task
     * completes.
     */
    private ReturnBackupHttpPetition returnInterface;

    private int gFlag;
    /**
     * Set on the worker thread by every failing path and read on the UI thread in onPostExecute;
     * it is the only signal that separates failure from success.
     */
    private BackupException gException;

    /**
     * Each completed run gives exactly one non-null argument: every path that returns null sets
     * gException first, and the success path returns a non-null buffer.
     */
    public interface ReturnBackupHttpPetition {
        public void withBlock(ByteBuffer data, BackupException exceptionSCR);
    }

    public void ejecutar(final int flag, RedCLSGenericLibraryData genericBackupData, ReturnBackupHttpPetition interfaz) {
        this.gFlag = flag;
        returnInterface = interfaz;
        // Cleared so that onPostExecute reports only this run's outcome.
        gException = null;
        // Starts doInBackground on a worker thread. Calling ejecutar a second time on the same
        // instance makes execute throw IllegalStateException.
        execute(genericBackupData);
    }

    @Override
    protected ByteBuffer doInBackground(RedCLSGenericLibraryData... genericBackupData) {

        Log.i(TAG,"doInBackground::"+gFlag);

        HttpResponse response = null;
        Gson gson = new Gson();

        String jsonToSend = "";
        try {
            switch (gFlag) {
                case BackupHttpPetition.CONSULTA_PRODUCTOS:{
                    // The cast relies on the flag matching the DTO's class. A mismatch throws
                    // ClassCastException, which the generic handler reports as code 1008 with the
                    // exception's message.
                    RedCLSConsultaProductosDTO requestData = (RedCLSConsultaProductosDTO) genericBackupData[0];
                    // A static context is assigned in every branch before the HTTP call, so
                    // concurrent tasks overwrite one another's value.
                    RedCLSMerchantConfigurationManager.context=requestData.getContext();
                    jsonToSend = gson.toJson(requestData.getConsultaProductosDTO());
                    Log.i(TAG,"CONSULTA_PRODUCTOS::" + jsonToSend);
                    // generateJSON is evaluated twice, once for this log line and again for the
                    // request argument.
                    Log.i(TAG,"CONSULTA_PRODUCTOS::" + requestData.generateJSON(jsonToSend));
                    // Posts the wrapped payload under the parameter name "datoEntrada" to the
                    // consulta-productos URL. The other branches follow the same pattern and
                    // differ only in DTO type, getter and URL.
                    response = RedCLSHttpPetition.sendHttps(requestData.getContext(),
                            RedCLSClientServicesSSMUtils.dameURLConsultaProductos(),
                            null,
                            "datoEntrada",
                            requestData.generateJSON(jsonToSend), null);
                    break;
                }
                case BackupHttpPetition.GESTION_PRODUCTOS:{
                    RedCLSGestionProductosDTO requestData = (RedCLSGestionProductosDTO) genericBackupData[0];
                    RedCLSMerchantConfigurationManager.context=requestData.getContext();
                    jsonToSend = gson.toJson(requestData.getGestionProductosDTO());
                    Log.i(TAG,"GESTION_PRODUCTOS::" + jsonToSend);
                    Log.i(TAG,"GESTION_PRODUCTOS::" + requestData.generateJSON(jsonToSend));
                    response = RedCLSHttpPetition.sendHttps(requestData.getContext(),RedCLSClientServicesSSMUtils.dameURLGestionProductos(),null,"datoEntrada",requestData.generateJSON(jsonToSend), null);
                    break;
                }
                case BackupHttpPetition.CONSULTA_CATEGORIAS:{
                    RedCLSConsultaCategoriasDTO requestData = (RedCLSConsultaCategoriasDTO) genericBackupData[0];
                    RedCLSMerchantConfigurationManager.context=requestData.getContext();
                    jsonToSend = gson.toJson(requestData.getConsultaCategoriaDTO());
                    Log.i(TAG,"CONSULTA_CATEGORIAS::" + jsonToSend);
                    Log.i(TAG,"CONSULTA_CATEGORIAS::" + requestData.generateJSON(jsonToSend));
                    response = RedCLSHttpPetition.sendHttps(requestData.getContext(),
                            RedCLSClientServicesSSMUtils.dameURLConsultaCategorias(),
                            null,
                            "datoEntrada",
                            requestData.generateJSON(jsonToSend), null);
                    break;
                }
                case BackupHttpPetition.GESTION_CATEGORIAS:{
                    RedCLSGestionCategoriasDTO requestData = (RedCLSGestionCategoriasDTO) genericBackupData[0];
                    RedCLSMerchantConfigurationManager.context=requestData.getContext();
                    jsonToSend = gson.toJson(requestData.getGestionCategoriasDTO());
                    Log.i(TAG,"GESTION_CATEGORIAS::" + jsonToSend);
                    Log.i(TAG,"GESTION_CATEGORIAS::" + requestData.generateJSON(jsonToSend));
                    response = RedCLSHttpPetition.sendHttps(requestData.getContext(),
                            RedCLSClientServicesSSMUtils.dameURLGestionCategorias(),
                            null,
                            "datoEntrada",
                            requestData.generateJSON(jsonToSend), null);                    
                    break;
                }
                case BackupHttpPetition.ALTA_VENTA: {
                    RedCLSAltaVentaDTO requestData = (RedCLSAltaVentaDTO) genericBackupData[0];
                    RedCLSMerchantConfigurationManager.context=requestData.getContext();
                    jsonToSend = gson.toJson(requestData.getAltaVentaDTO());
                    Log.i(TAG,"ALTA_VENTA::" + jsonToSend);
                    Log.i(TAG,"ALTA_VENTA::" + requestData.generateJSON(jsonToSend));
                    response = RedCLSHttpPetition.sendHttps(requestData.getContext(),
                            RedCLSClientServicesSSMUtils.dameURLAltaVenta(),
                            null,
                            "datoEntrada",
                            requestData.generateJSON(jsonToSend), null);                     
                    break;
                }
                case BackupHttpPetition.CONSULTA_VENTA: {
                    RedCLSConsultaVentasDTO requestData = (RedCLSConsultaVentasDTO) genericBackupData[0];
                    RedCLSMerchantConfigurationManager.context=requestData.getContext();
                    jsonToSend = gson.toJson(requestData.getConsultaVentasDTO());
                    Log.i(TAG,"CONSULTA_VENTA::" + jsonToSend);
                    Log.i(TAG,"CONSULTA_VENTA::" + requestData.generateJSON(jsonToSend));
                    response = RedCLSHttpPetition.sendHttps(requestData.getContext(),
                            RedCLSClientServicesSSMUtils.dameURLConsultaVenta(),
                            null,
                            "datoEntrada",
                            requestData.generateJSON(jsonToSend), null);
                    break;
                }                
                case BackupHttpPetition.CONSULTA_IVA: {
                    RedCLSConsultaIvaDTO requestData = (RedCLSConsultaIvaDTO) genericBackupData[0];
                    RedCLSMerchantConfigurationManager.context=requestData.getContext();
                    jsonToSend = gson.toJson(requestData.getConsultaIvaDTO());
                    Log.i(TAG,"CONSULTA_IVA::" + jsonToSend);
                    Log.i(TAG,"CONSULTA_IVA::" + requestData.generateJSON(jsonToSend));
                    response = RedCLSHttpPetition.sendHttps(requestData.getContext(),
                            RedCLSClientServicesSSMUtils.dameURLConsultaIva(),
                            null,
                            "datoEntrada",
                            requestData.generateJSON(jsonToSend), null);
                    break;
                }
                case BackupHttpPetition.CONSULTA_UNIDADES_MEDIDA: {
                    RedCLSConsultaUnidadesMedidasDTO requestData = (RedCLSConsultaUnidadesMedidasDTO) genericBackupData[0];
                    RedCLSMerchantConfigurationManager.context=requestData.getContext();
                    // This branch's getter name lacks the DTO suffix that the other branches use.
                    jsonToSend = gson.toJson(requestData.getConsultaUnidadesMedida());
                    Log.i(TAG,"CONSULTA_UNIDADES_MEDIDA::" + jsonToSend);
                    Log.i(TAG,"CONSULTA_UNIDADES_MEDIDA::" + requestData.generateJSON(jsonToSend));
                    response = RedCLSHttpPetition.sendHttps(requestData.getContext(),
                            RedCLSClientServicesSSMUtils.dameURLConsultaUdsMedida(),
                            null,
                            "datoEntrada",
                            requestData.generateJSON(jsonToSend), null);
                    break;
                }                
            }
        }
        catch (RedCLSServerInaccesibleException ex) {
            Log.i(TAG,"doInBackground::RedCLSServerInaccesibleException");
            gException=new BackupException("ERROR: Inaccesible server",1010);
            return null;
        } 
        catch (RedCLSNoConnectionException ex) {
            Log.i(TAG,"doInBackground::RedCLSNoConnectionException");
            gException=new BackupException("ERROR: No Connection",1004);
            return null;
        }
        catch (Exception ex) {
            Log.i(TAG,"doInBackground::Exception");
            gException=new BackupException("ERROR: "+ex.getMessage(),1008);
            return null;
        }
        
        // Reached when no case matched the flag or when sendHttps returned null.
        if (response==null) {
            Log.i(TAG,"doInBackground::response == null");            
            gException=new BackupException("Response from server = null",1008);
            return null;
        }

        // Only the first Set-Cookie header is stored, because of the break. It is stored before
        // the status check, so even a non-200 response updates the session.
        Header[] headers = response.getAllHeaders();
        for (Header header : headers) {
            if (header.getName().equals("Set-Cookie")) {
                String cookie = header.getValue();
                BackupCommonUtils.setSession(cookie);
                break;
            }
        }

        int codigoCOMP = response.getStatusLine().getStatusCode();
        // Only 200 counts as success; any other status, including other 2xx codes, goes to the
        // error branch.
        if (codigoCOMP == 200) {
            Log.i(TAG,"doInBackground::response.getStatusLine().getStatusCode() == 200");                  
            try {
                // Reads the entity in 1024-byte chunks until read returns -1. For example, a
                // 2500-byte body arrives as 1024, 1024 and 452 bytes.
                ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int len = 0;
                InputStream is = response.getEntity().getContent();
                while ((len = is.read(buffer)) != -1) {
                    byteBuffer.write(buffer, 0, len);
                }
                // wrap shares the collected array, leaving position 0 and limit equal to the body
                // length.
                ByteBuffer buff = ByteBuffer.wrap(byteBuffer.toByteArray());
                return buff;
            } catch (IOException e) {
                // A read failure part-way through reports the same message and code as a null
                // response.
                gException=new BackupException("Response from server = null",1008);
                return null;
            }

        }
        else {
            Log.i(TAG,"doInBackground::response.getStatusLine().getStatusCode() <> 200");                         
            // For example, a 500 reply yields "HTTP:statusLine:statusCode=500" with code 1008.
            gException=new BackupException("HTTP:statusLine:statusCode="+codigoCOMP,1008);
            return null;
        }
    }

    @Override
    protected void onPostExecute(ByteBuffer result) {        
        // Runs on the UI thread after doInBackground; whether it failed is decided from
        // gException, not from whether result is null.
        if (gException!=null) {            
            returnInterface.withBlock(null, gException); 
        }
        else {            
            returnInterface.withBlock(result, null);
        }        
    }
}
