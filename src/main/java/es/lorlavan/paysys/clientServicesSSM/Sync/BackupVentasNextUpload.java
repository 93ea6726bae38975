/*
 * Uploads locally stored pending sales one at a time to a remote sale-registration endpoint on a
 * background thread, then passes one combined result to a callback. ejecutar copies its inputs
 * into fields and starts the task. doInBackground first builds the result from any earlier result.
 * For each pending sale it then validates the sale, posts it as JSON, reads and parses the reply,
 * replaces the local DAO record with the server's sale and adds that sale to the result. Every
 * failure path stops the loop and leaves its code and description on the result, which
 * onPostExecute hands to the callback.
 */
package es.lorlavan.paysys.clientServicesSSM.Sync;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;

import es.lorlavan.paysys.Exceptions.RedCLSNoConnectionException;
import es.lorlavan.paysys.Exceptions.RedCLSServerInaccesibleException;
import es.lorlavan.paysys.Operative.Managers.RedCLSMerchantConfigurationManager;
import es.lorlavan.paysys.Operative.Managers.RedCLSTerminalData;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSHttpPetition;
import es.lorlavan.paysys.clientServicesSSM.RedCLSBackupProductsCallback;
import es.lorlavan.paysys.clientServicesSSM.RedCLSClientServicesSSMUtils;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.BackupException;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.RespuestaAltaVentaDTO;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.Ventas;
import es.lorlavan.paysys.clientServicesSSM.Sync.SyncDB.VentasDAO;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

/**
 * The single task parameter is the Context used for the DAO and the sale DTOs; as an AsyncTask,
 * each instance can be executed only once.
 */
public class BackupVentasNextUpload extends AsyncTask<Context, Void, RespuestaAltaVentaDTO> {
	
	public static final String TAG = "BackupVentasNextUpload";
    private RedCLSTerminalData gTerminalData;
    /**
     * Private copy of the pending sales, never null once ejecutar has run.
     */
    private List<Ventas> glist_nextGestiones;
    /**
     * Earlier result whose sale id, code, description and operations are carried into the new
     * result; may be null.
     */
    private RespuestaAltaVentaDTO gContestacionFinal;
    private RedCLSBackupProductsCallback.UploadLocalVentasForMerchan gReturn;
	
	public BackupVentasNextUpload () { }
	
	/**
	 * Copies the caller's list, so later changes by the caller do not affect the upload; a null or
	 * empty list makes doInBackground return the initial result without any network call.
	 */
	public void ejecutar(Context pContext, RedCLSTerminalData pTerminalData, RespuestaAltaVentaDTO pContestacionFinal, List<Ventas> nextGestiones, RedCLSBackupProductsCallback.UploadLocalVentasForMerchan anObject) {
		this.gTerminalData = pTerminalData;
		this.gContestacionFinal = pContestacionFinal;
		this.gReturn = anObject;
		this.glist_nextGestiones = new ArrayList<Ventas>();
		if (nextGestiones != null && !nextGestiones.isEmpty()) {
			this.glist_nextGestiones.addAll(nextGestiones);
		}
		
		this.execute(pContext);
	}
	
	@Override
	protected RespuestaAltaVentaDTO doInBackground(Context... params) {
		Log.i(TAG, "doInBackground");
		List operacionesVentas = null;
		Ventas operacionVenta = null;
		int i;
		
		RespuestaAltaVentaDTO contestacionFinal = new RespuestaAltaVentaDTO();
		contestacionFinal.fuc = this.gTerminalData.getFuc();
		// With an earlier result, an empty operations list is reused as is, while a non-empty one
		// is re-registered item by item into the new result.
		if (this.gContestacionFinal != null) {
			contestacionFinal.setIdVenta(this.gContestacionFinal.getIdVenta());
			contestacionFinal.setRespCode(this.gContestacionFinal.getRespCode());
			contestacionFinal.setRespDesc(this.gContestacionFinal.getRespDesc());
			operacionesVentas = this.gContestacionFinal.getOperacionesVentas();
			if (operacionesVentas == null) {
				contestacionFinal.setOperacionesVentas(new ArrayList());
			} else if (operacionesVentas.isEmpty()) {
				contestacionFinal.setOperacionesVentas(operacionesVentas);
			} else {
				for (i = 0; i < operacionesVentas.size(); i++) {
					operacionVenta = (Ventas) operacionesVentas.get(i);
					contestacionFinal.registrarOperacionVenta(operacionVenta);
				}
			}
		} else {
			// With no earlier result and nothing pending, the callback receives code 0 and the
			// "completed" description.
			contestacionFinal.setRespCode(0);
			contestacionFinal.setRespDesc("Cloud-AltaVentas:Procesamiento de operaciones pendientes completado");
			contestacionFinal.setOperacionesVentas(new ArrayList());
		}
		
		if (this.glist_nextGestiones.isEmpty()) {
			return contestacionFinal;
		}
		
		// The DAO and every DTO use the first Context passed to execute.
		VentasDAO myDAO = new VentasDAO(params[0]);
		BackupException backupException = null;
		RedCLSAltaVentaDTO ventaDTO = null;
		Ventas nextGestion = null;
		Date fechaVenta = null;
		String estadoNextGestion;
		String sistemaProcesaNextGestion;
		List productsToAdd = null;
		List products = null;
		for (i = 0; i < this.glist_nextGestiones.size(); i++) {
			nextGestion = this.glist_nextGestiones.get(i);
			Log.i(TAG, "nextGestion.daoid = " + nextGestion.daoid);
			fechaVenta = nextGestion.dateFechaVenta;
			estadoNextGestion = nextGestion.getEstado();
			sistemaProcesaNextGestion = nextGestion.getSistema_procesa();
			
			productsToAdd = new ArrayList();
			products = nextGestion.getProductos();
			if (products != null && !products.isEmpty()) {
				productsToAdd.addAll(products);
			}
			
			// Estado and sistema_procesa are sent as their first character only, so both must be
			// non-empty and dateFechaVenta must be non-null; this call sits outside any try block.
			ventaDTO = new RedCLSAltaVentaDTO(params[0], this.gTerminalData, this.gTerminalData.getFuc(), nextGestion.getTerminal(),
					nextGestion.getOrder(), nextGestion.getTipo(), fechaVenta.getTime(), estadoNextGestion.charAt(0), 
					sistemaProcesaNextGestion.charAt(0), nextGestion.getMoneda(), nextGestion.getImporte_inicial(), 
					nextGestion.getImporte_sinIva(), nextGestion.getDescuento(), nextGestion.getImporte_propina(), 
					nextGestion.getImporte_final(), nextGestion.getLatitud(), nextGestion.getLongitud(), productsToAdd);
			// A sale that fails validation is deleted locally so it is not sent again, and the
			// loop stops with the validation code; sales after it stay pending.
			backupException = ventaDTO.errorIsParametersValid();
			if (backupException != null) {
				// The log line is written only when the delete call returns null; the same check
				// is used at every other delete below.
				if (myDAO.deleteRecordWithIndauto(nextGestion.daoid) == null) {
					Log.i(TAG, "Operación-"+(i+1)+": " + "Se ha forzado el borrado en DAO del registro de gestión con daoid = " + nextGestion.daoid);
				}
				contestacionFinal.setRespCode(backupException.getErrorCode());
				contestacionFinal.setRespDesc("Operación-"+(i+1)+": " + backupException.getMsgReturn());
				break;
			}
			Log.i(TAG, "BackupHttpPetition().ejecutar(ALTA_VENTA)");
			
			HttpResponse response = null;
			Gson gson = new Gson();
			try {
				// Sets a static context on the merchant configuration manager before sending, so
				// this task changes shared state.
				RedCLSMerchantConfigurationManager.context = ventaDTO.getContext();
				String json = gson.toJson(ventaDTO.getAltaVentaDTO());
				Log.i(TAG, "ALTA_VENTA::" + json);
				Log.i(TAG, "ALTA_VENTA::" + ventaDTO.generateJSON(json));
				// The DTO's JSON is wrapped by generateJSON and sent as the "datoEntrada"
				// parameter to the sale-registration URL.
				response = RedCLSHttpPetition.sendHttps(ventaDTO.getContext(), RedCLSClientServicesSSMUtils.dameURLAltaVenta(), null, "datoEntrada", ventaDTO.generateJSON(json), null);
			} catch (final RedCLSServerInaccesibleException e) {
				Log.i(TAG, "doInBackground::RedCLSServerInaccesibleException");
				contestacionFinal.setRespCode(1010);
				contestacionFinal.setRespDesc("Operación-"+(i+1)+": " + "ERROR: Inaccesible server");
				return contestacionFinal;
			} catch (final RedCLSNoConnectionException e) {
				Log.i(TAG, "doInBackground::RedCLSNoConnectionException");
				contestacionFinal.setRespCode(1004);
				contestacionFinal.setRespDesc("Operación-"+(i+1)+": " + "ERROR: No Connection");
				return contestacionFinal;
			} catch (final Exception e) {
				Log.i(TAG, "doInBackground::Exception");
				contestacionFinal.setRespCode(1008);
				contestacionFinal.setRespDesc("Operación-"+(i+1)+": " + "ERROR: " + e.getMessage());
				return contestacionFinal;
			}
			
			// A null response stops the loop with 1008 and keeps the local record.
			if (response == null) {
				Log.i(TAG, "doInBackground::response == null");
				contestacionFinal.setRespCode(1008);
				contestacionFinal.setRespDesc("Operación-"+(i+1)+": " + "ERROR: Response from server = null");
				break;
			}
			
			// Only the first Set-Cookie header is stored as the session; responses without one
			// leave the stored session unchanged.
			Header[] allHeaders = response.getAllHeaders();
			for (Header header:allHeaders) {
				if (header.getName().equals("Set-Cookie")) {
					BackupCommonUtils.setSession(header.getValue());
					break;
				}				
			}
			
			int response_statusCode = response.getStatusLine().getStatusCode();
			// Any status other than 200 returns 1008 with the status in the description, for
			// example "ERROR: HTTP:statusLine:statusCode=500", and keeps the record.
			if (response_statusCode != HttpStatus.SC_OK) {
				Log.i(TAG, "doInBackground::response.getStatusLine().getStatusCode() <> 200");
				contestacionFinal.setRespCode(1008);
				contestacionFinal.setRespDesc("Operación-"+(i+1)+": " + "ERROR: HTTP:statusLine:statusCode="+response_statusCode);
				return contestacionFinal;
			}
			Log.i(TAG, "doInBackground::response.getStatusLine().getStatusCode() == 200");
			
	        ByteBuffer byteBuffDatosDeServidor = null;
	        InputStream is = null;
	        // Reads the whole body in 1024-byte chunks; wrap is the last statement, so an
	        // IOException always leaves the buffer null.
	        try {
		        ByteArrayOutputStream output = new ByteArrayOutputStream();
		        byte[] buffer = new byte[1024];
	
		        is = response.getEntity().getContent();
		        for (int length; (length = is.read(buffer)) != -1;) {
		            output.write(buffer, 0, length);
		        }
				byteBuffDatosDeServidor = ByteBuffer.wrap(output.toByteArray());

	        } 
	        catch (IOException ex) {
				contestacionFinal.setRespCode(1008);
				contestacionFinal.setRespDesc("Operación-"+(i+1)+": " + "ERROR: Response from server = null.");
	        }
	        finally {
	        	if (is != null) {
	        		try {
	        			is.close();
	        		} catch (IOException closeEx) {
	        		}
	        	}
	        }
			
			// After a read failure, the 1008 set in the catch block is overwritten here with the
			// undetermined-error code, and the local record is deleted.
			if (byteBuffDatosDeServidor == null) {
				if (myDAO.deleteRecordWithIndauto(nextGestion.daoid) == null) {
					Log.i(TAG, "Operación-"+(i+1)+": " + "Se ha forzado el borrado en DAO del registro de gestión con daoid = " + nextGestion.daoid);
				}
				contestacionFinal.setRespCode(BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
				contestacionFinal.setRespDesc("Operación-"+(i+1)+": " + "Error procesando datos del servidor");
				return contestacionFinal;				
			}
			
			RedCLSRespuestaAltaVentaDTO anObject = new RedCLSRespuestaAltaVentaDTO();
			// A reply that cannot be parsed deletes the local record; here the description has no
			// "Operación-n" prefix.
			backupException = anObject.setupFromServerResponse(byteBuffDatosDeServidor);
			if (backupException != null) {
				if (myDAO.deleteRecordWithIndauto(nextGestion.daoid) == null) {
					Log.i(TAG, "Operación-"+(i+1)+": " + "Se ha forzado el borrado en DAO del registro de gestión con daoid = " + nextGestion.daoid);
				}
				contestacionFinal.setRespCode(backupException.getErrorCode());
				contestacionFinal.setRespDesc(backupException.getMsgReturn());
				return contestacionFinal;
			}
			
			operacionVenta = anObject.getVenta();
			// A parsed reply without a sale also deletes the record and reports the
			// undetermined-error code.
			if (operacionVenta == null) {
				if (myDAO.deleteRecordWithIndauto(nextGestion.daoid) == null) {
					Log.i(TAG, "Operación-"+(i+1)+": " + "Se ha forzado el borrado en DAO del registro de gestión con daoid = " + nextGestion.daoid);
				}
				
				contestacionFinal.setRespCode(BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
				contestacionFinal.setRespDesc("Cloud-AltaVentas:Procesamiento de operaciones pendientes no completado");
				return contestacionFinal;				
				
			}
			
			// Overwritten for each sale, so after several uploads the result holds the id of the
			// last sale returned by the server.
			contestacionFinal.setIdVenta(operacionVenta.getIdVenta());
			
			// The server's sale object keeps what the reply set, but each field copied here is
			// replaced with the local value; the date is copied into a new Date so the two sales
			// do not share one instance.
			operacionVenta.setFuc(nextGestion.getFuc());
			operacionVenta.setPart(nextGestion.getPart());
			operacionVenta.setTerminal(nextGestion.getTerminal());
			operacionVenta.setOrder(nextGestion.getOrder());
			operacionVenta.setTipo(nextGestion.getTipo());
			operacionVenta.setFechaVenta(nextGestion.getFechaVenta());
			operacionVenta.setEstado(nextGestion.getEstado());
			operacionVenta.setSistema_procesa(nextGestion.getSistema_procesa());
			operacionVenta.setMoneda(nextGestion.getMoneda());
			operacionVenta.setImporte_inicial(nextGestion.getImporte_inicial());
			operacionVenta.setImporte_sinIva(nextGestion.getImporte_sinIva());
			operacionVenta.setDescuento(nextGestion.getDescuento());
			operacionVenta.setImporte_propina(nextGestion.getImporte_propina());
			operacionVenta.setImporte_final(nextGestion.getImporte_final());
			operacionVenta.setIpOperacion(nextGestion.getIpOperacion());
			operacionVenta.setLatitud(nextGestion.getLatitud());
			operacionVenta.setLongitud(nextGestion.getLongitud());
			operacionVenta.dateFechaVenta = new Date(nextGestion.dateFechaVenta.getTime());
			operacionVenta.serialProductosventa = nextGestion.serialProductosventa;
			operacionVenta.setProductos(nextGestion.getProductos());
			
			// The old local record is removed before the server's version is written, so the sale
			// is stored once.
			if (myDAO.deleteRecordWithIndauto(nextGestion.daoid) == null) {
				Log.i(TAG, "Operación-"+(i+1)+": " + "Se ha forzado el borrado en DAO del registro de gestión con daoid = " + nextGestion.daoid);
			}
			// The sale is written with daoid 0 and flagLogica 0. The two lines after the sync then
			// give the object placed in the result the original daoid and flagLogica 1.
			operacionVenta.daoid = 0;
			operacionVenta.flagLogica = 0;
			
			if (myDAO.syncToDaoWithVenta(operacionVenta, this.gTerminalData.getFuc()) == null) {
				Log.i(TAG, "Operación-"+(i+1)+": " + "Se ha sincronizado en DAO con el nuevo registro de alta");
			}
			operacionVenta.daoid = nextGestion.daoid;
			operacionVenta.flagLogica = 1;			

			// A non-zero server code stops processing after the local record has already been
			// replaced, and this sale is not added to the result.
			if (anObject.getRespCode() != 0) {
				contestacionFinal.setRespCode(anObject.getRespCode());
				contestacionFinal.setRespDesc("Cloud-AltaVentas:Procesamiento de operaciones pendientes no completado");
				return contestacionFinal;
			}
			// Only sales that passed every step are added; a failure at sale 3 of 5 leaves the
			// first two in the result.
			contestacionFinal.registrarOperacionVenta(operacionVenta);
		}
		
		return contestacionFinal;
	}
	
	@Override
	protected void onPostExecute(RespuestaAltaVentaDTO result) {
		Log.i(TAG, "onPostExecute");
		this.gReturn.withBlock(result, null);

	}

}
