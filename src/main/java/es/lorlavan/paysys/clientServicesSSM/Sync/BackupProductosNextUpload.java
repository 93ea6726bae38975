/*
 * Sends queued product operations to the product-management server one at a time in the
 * background, and mirrors each reply into the local product store. ejecutar copies the earlier
 * result and the pending list, then starts the task with the Context as its only parameter.
 * doInBackground seeds a response from the earlier result. For each pending DataProducto it
 * validates the operation, posts it as JSON, parses the reply, deletes the pending record by
 * daoid, and applies the add, change or removal locally. Any error stops the loop with a code and
 * a description. onPostExecute hands the accumulated response to the callback.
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
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.DataProducto;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.RespuestaGestionProductosDTO;
import es.lorlavan.paysys.clientServicesSSM.Sync.SyncDB.DataProductosDAO;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

public class BackupProductosNextUpload extends
		AsyncTask<Context, Void, RespuestaGestionProductosDTO> {
	public static final String TAG = "BackupProductosNextUpload";
	
	private RedCLSTerminalData gTerminalData;
	private RespuestaGestionProductosDTO gContestacionFinal;
	/**
	 * This callback is invoked exactly once, from onPostExecute, always with null as its second
	 * argument.
	 */
	private RedCLSBackupProductsCallback.UploadLocalProductosForMerchan gReturn;
	private List<DataProducto> glist_nextGestiones;

	public BackupProductosNextUpload() {
	}

	public void ejecutar(Context context,
			RedCLSTerminalData terminalData,
			RespuestaGestionProductosDTO contestacionFinal,
			List<DataProducto> list_nextGestiones,
			RedCLSBackupProductsCallback.UploadLocalProductosForMerchan ret) {

		gTerminalData = terminalData;
		gContestacionFinal = contestacionFinal;
		gReturn = ret;
		// The pending list is copied into a new list, so later changes to the caller's list do not
		// affect the loop. A null or empty argument becomes an empty list.
		glist_nextGestiones = new ArrayList<DataProducto>();
		if (list_nextGestiones != null && !list_nextGestiones.isEmpty())
			glist_nextGestiones.addAll(list_nextGestiones);

		// The Context travels as the task parameter and is read back as params[0], both for the
		// DAO and for the request.
		execute(context);
	}

	@Override
	protected RespuestaGestionProductosDTO doInBackground(Context... params) {
		Log.i(TAG, "doInBackground");

		RespuestaGestionProductosDTO response = new RespuestaGestionProductosDTO();
		response.fuc = gTerminalData.getFuc();
		// Results of an earlier run are carried forward. Their code and description are kept, and
		// each of their products is registered again, so the callback receives the whole batch.
		if (gContestacionFinal != null) {
			response.setRespCode(gContestacionFinal.getRespCode());
			response.setRespDesc(gContestacionFinal.getRespDesc());
			List<DataProducto> productos = gContestacionFinal
					.getOperacionesProductos();
			if (productos == null)
				response.setOperacionesProductos(new ArrayList<DataProducto>());
			else if (productos.isEmpty())
				response.setOperacionesProductos(productos);
			else {
				for (int i = 0; i < productos.size(); i++) {
					response.registrarOperacionProducto(productos.get(i));
				}
			}
		} else {
			// With no earlier result, the response starts as code 0 with a "completed"
			// description. A successful loop leaves that as is.
			response.setRespCode(0);
			response.setRespDesc("Cloud-Gesti\u00f3nProductos:Procesamiento de operaciones pendientes completado");
			response.setOperacionesProductos(new ArrayList<DataProducto>());
		}

		// With nothing pending, the seeded response is returned without opening the DAO.
		if (glist_nextGestiones.isEmpty())
			return response;

		DataProductosDAO dao_productos = new DataProductosDAO(params[0]);
		for (int p = 0; p < glist_nextGestiones.size(); p++) {
			DataProducto nextGestion = glist_nextGestiones.get(p);
			
			Log.i(TAG, "nextGestion.daoid = " +nextGestion.daoid);

			RedCLSGestionProductosDTO gestionProductos = null;

			// Only the first category id is sent as the old category, and a null or empty list
			// sends 0. The new category travels separately as idCategoriaNew.
			int idcategoria_old = 0;
			List<Integer> list_idCategoria = nextGestion.getIdCategoria();
			if (null != list_idCategoria && !list_idCategoria.isEmpty())
				idcategoria_old = list_idCategoria.get(0);

			gestionProductos = new RedCLSGestionProductosDTO(params[0],
					gTerminalData.getFuc(), nextGestion.getBajaLogica(),
					gTerminalData, null, nextGestion.getIdProducto(),
					nextGestion.getNombre(), nextGestion.getDescripcion(),
					idcategoria_old, nextGestion.getRefProducto(),
					nextGestion.getIdTipoMedida(), nextGestion.getImporte(),
					nextGestion.getCodMoneda(), nextGestion.getCodIdioma(),
					nextGestion.getImpOferta(),
					nextGestion.getPorcentDescuento(), nextGestion.getPais(),
					nextGestion.getIva(), nextGestion.idCategoriaNew,
					nextGestion.getImg64());

			BackupException errorParamsValidos = gestionProductos
					.errorIsParametersValid();
			// An invalid operation has its pending record deleted, so it is not retried. The
			// validation code and message are reported, and the loop stops, which leaves later
			// operations queued.
			if (errorParamsValidos != null) {
				BackupException result = dao_productos
						.deleteRecordWithIndauto(nextGestion.daoid);
				// A null result from the delete is treated as success and logged. A non-null
				// result is not logged, and processing continues.
				if (result == null)
					Log.i(TAG, "Operación-" + (p + 1)
							+ ": Se ha forzado el borrado en DAO del registro de gestión con daoid = "
							+ nextGestion.daoid);

				response.setRespCode(errorParamsValidos.getErrorCode());
				response.setRespDesc("Operación-" + (p + 1) + ": "
						+ errorParamsValidos.getMsgReturn());

				break;
			}

			HttpResponse httpResponse;
			Log.i(TAG, "BackupHttpPetition().ejecutar(GESTION_PRODUCTOS)");
			Gson gson = new Gson();
			try {
				// Stores the request's Context in a static field of
				// RedCLSMerchantConfigurationManager before sending. That field is shared across
				// the process.
				RedCLSMerchantConfigurationManager.context = gestionProductos
						.getContext();

				// The DTO is serialized with Gson and wrapped by generateJSON. The wrapped text is
				// posted as the form field "datoEntrada".
				String jsonquery = gson.toJson(gestionProductos
						.getGestionProductosDTO());
				Log.i(TAG, "GESTION_PRODUCTOS::" + jsonquery);
				Log.i(TAG, "GESTION_PRODUCTOS::" + gestionProductos.generateJSON(jsonquery));

				// Enviamos la petición al interfaz
				httpResponse = RedCLSHttpPetition.sendHttps(
						gestionProductos.getContext(),
						RedCLSClientServicesSSMUtils
								.dameURLGestionProductos(), null, "datoEntrada",
						gestionProductos.generateJSON(jsonquery), null);
				

			} catch (RedCLSServerInaccesibleException e2) {
				// Connection failures return 1010 for an inaccessible server, 1004 for no
				// connection and 1008 for anything else. Unlike validation or parse failures,
				// these keep the pending record, so it is sent again on a later run.
				Log.i(TAG, "doInBackground::RedCLSServerInaccesibleException");
				response.setRespCode(1010);
				response.setRespDesc("Operación-" + (p + 1)
						+ ": ERROR: Inaccesible server");
				return response;
			} catch (RedCLSNoConnectionException e2) {
				Log.i(TAG, "doInBackground::RedCLSNoConnectionException");
				response.setRespCode(1004);
				response.setRespDesc("Operación-" + (p + 1)
						+ ": ERROR: No Connection");
				return response;
			} catch (Exception e1) {
				Log.i(TAG, "doInBackground::Exception");
				response.setRespCode(1008);
				response.setRespDesc("Operación-" + (p + 1) + ": ERROR: "
						+ e1.getMessage());
				return response;
			}

			// A null response also keeps the pending record and stops the loop.
			if (httpResponse == null) {
				Log.i(TAG, "doInBackground::response == null");
				response.setRespCode(1008);
				response.setRespDesc("Operación-" + (p + 1)
						+ ": ERROR: Response from server = null");

				break;
			}

			// Only the first Set-Cookie header is kept as the session.
			Header[] headers = httpResponse.getAllHeaders();
			for (Header header : headers) {
				if (header.getName().equals("Set-Cookie")) {
					// Se guarda la sesión
					BackupCommonUtils.setSession(header.getValue());
					break;
				}
			}

			ByteBuffer bb = null;

			int statusHttpCode = httpResponse.getStatusLine().getStatusCode();
			// A non-200 status returns 1008 and keeps the pending record.
			if (statusHttpCode != 200) {
				Log.i(TAG,
						"doInBackground::response.getStatusLine().getStatusCode() <> 200");
				response.setRespCode(1008);
				response.setRespDesc("Operación-" + (p + 1)
						+ ": ERROR: HTTP:statusLine:statusCode="
						+ statusHttpCode);

				return response;
			} else {
				Log.i(TAG,
						"doInBackground::response.getStatusLine().getStatusCode() == 200");
				try {
					ByteArrayOutputStream bufferA = new ByteArrayOutputStream();
					byte[] buffer = new byte[1024];

					InputStream is = httpResponse.getEntity().getContent();

					int read = 0;
					while ((read = is.read(buffer)) != -1) {
						bufferA.write(buffer, 0, read);
					}

					bb = ByteBuffer.wrap(bufferA.toByteArray());

				} catch (IOException ioe) {
					response.setRespCode(1008);
					response.setRespDesc("Operación-" + (p + 1)
							+ ": ERROR: Response from server = null.");
				}
			}

			// Reached only when reading the body failed. The record is deleted, and an
			// indeterminate error is reported.
			if (bb == null) {
				BackupException result = dao_productos
						.deleteRecordWithIndauto(nextGestion.daoid);
				if (result == null)
					Log.i(TAG, "Operación-" + (p + 1)
							+ ": Se ha forzado el borrado en DAO del registro de gestión con daoid = "
							+ nextGestion.daoid);

				response.setRespCode(BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
				response.setRespDesc("Operación-" + (p + 1)
						+ ": Error procesando datos del servidor");

				return response;
			}

			RedCLSRespuestaGestionProductoDTO respuestaDTO = new RedCLSRespuestaGestionProductoDTO();
			BackupException errorProcesarRespuesta = respuestaDTO
					.setupFromServerResponse(bb);

			// A parse error is reported with its own code and message, without the "Operación-n"
			// prefix, after the pending record is deleted.
			if (errorProcesarRespuesta != null) {
				BackupException result = dao_productos
						.deleteRecordWithIndauto(nextGestion.daoid);
				if (result == null)
					Log.i(TAG, "Operación-" + (p + 1)
							+ ": Se ha forzado el borrado en DAO del registro de gestión con daoid = "
							+ nextGestion.daoid);

				response.setRespCode(errorProcesarRespuesta.getErrorCode());
				response.setRespDesc(errorProcesarRespuesta.getMsgReturn());

				return response;
			}

			DataProducto producto = respuestaDTO.getProducto();
			if (producto == null) {
				BackupException result = dao_productos
						.deleteRecordWithIndauto(nextGestion.daoid);
				if (result == null)
					Log.i(TAG, "Operación-" + (p + 1)
							+ ": Se ha forzado el borrado en DAO del registro de gestión con daoid = "
							+ nextGestion.daoid);

				response.setRespCode(BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
				response.setRespDesc("Cloud-Gesti\u00f3nProductos:Procesamiento de operaciones pendientes no completado");

				return response;
			} else {
				// En el mensaje de vuelta no tenemos aduires sobre el producto
				// si se ha venido de una acción de baja o modificación
				if (nextGestion.getBajaLogica() == 1
						|| nextGestion.getBajaLogica() == 3) {
					producto.setBajaLogica(nextGestion.getBajaLogica());
					producto.idCategoriaNew = nextGestion.idCategoriaNew;
				} else if (nextGestion.getBajaLogica() == 2) {
					// Se copian los datos de la gestión de entrada
					producto.setFuc(nextGestion.getFuc());
					producto.setIdProducto(nextGestion.getIdProducto());
					producto.setNombre(nextGestion.getNombre());
					producto.setDescripcion(nextGestion.getDescripcion());
					producto.setIdCategoria(nextGestion.getIdCategoria());
					producto.setRefProducto(nextGestion.getRefProducto());
					producto.setIdTipoMedida(nextGestion.getIdTipoMedida());
					producto.setImporte(nextGestion.getImporte());
					producto.setCodMoneda(nextGestion.getCodMoneda());
					producto.setCodIdioma(nextGestion.getCodIdioma());
					producto.setImpOferta(nextGestion.getImpOferta());
					producto.setPorcentDescuento(nextGestion
							.getPorcentDescuento());
					producto.setPais(nextGestion.getPais());
					producto.setIva(nextGestion.getIva());
					producto.setUrlImagen("");
					producto.setBajaLogica(nextGestion.getBajaLogica());
					producto.idCategoriaNew = nextGestion.idCategoriaNew;
				}
			}

			// Ahora debemos borrar en el dao
			// el registro en el cliente si todo ha ido ok

			BackupException result = dao_productos
					.deleteRecordWithIndauto(nextGestion.daoid);
			if (result == null)
				Log.i(TAG, "Operación-" + (p + 1)
						+ ": Se ha forzado el borrado en DAO del registro de gestión con daoid = "
						+ nextGestion.daoid);

			// Ahora sincronizamos el producto
			if (producto.getBajaLogica() == 1
					|| producto.getBajaLogica() == 3) {
				producto.daoid = 0;
				producto.setBajaLogica(0);
				// Actualizamos en el DAO el nuevo producto (normalmente el alta
				// o la modificación
				BackupException result1 = dao_productos.syncToDaoWithProducto(
						producto, gTerminalData.getFuc());
				if (result1 == null)
					Log.i(TAG, "Operación-" + (p + 1)
							+ ": Se ha sincronizado en DAO con el nuevo registro de alta/modificación");
			} else if (producto.getBajaLogica() == 2) {
				// Actualizamos en el DAO el producto dado de baja
				BackupException result1 = dao_productos
						.deleteRecordWithIdproducto(producto.getIdProducto(),
								gTerminalData.getFuc());
				if (result1 == null)
					Log.i(TAG, "Operación-" + (p + 1)
							+ ": Se ha sincronizado en DAO con el nuevo registro de baja");
			}
			
			// The queued daoid and operation type are restored after the DAO write, so the
			// callback sees which record and action produced each product.
			producto.daoid = nextGestion.daoid;
			producto.setBajaLogica(nextGestion.getBajaLogica());
			// A nonzero server code stops the loop even though the local changes above were
			// already applied. Code 0 adds the product to the response and moves on.
			if (respuestaDTO.getRespCode() != 0) {
				response.setRespCode(respuestaDTO.getRespCode());
				response.setRespDesc("Cloud-Gesti\u00f3nProductos:Procesamiento de operaciones pendientes no completado");

				return response;
			} else
				response.registrarOperacionProducto(producto);
		}

		// Reached when every pending operation succeeded, or after a break for invalid parameters
		// or a null response.
		return response;
	}

	@Override
	protected void onPostExecute(RespuestaGestionProductosDTO result) {
		Log.i(TAG, "onPostExecute");

		// onPostExecute runs on the UI thread, so the callback receives the final response there.
		gReturn.withBlock(result, null);
	}
}
