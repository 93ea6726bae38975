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
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.DataCategoria;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.RespuestaGestionCategoriasDTO;
import es.lorlavan.paysys.clientServicesSSM.Sync.SyncDB.DataCategoriasDAO;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

/**
 * Uploads pending category operations one at a time on a background thread and reports the
 * combined answer through the callback. The first failing operation stops the rest.
 */
public class BackupCategoriasNextUpload extends AsyncTask<Context, Void, RespuestaGestionCategoriasDTO> {

	public static final String TAG = "BackupCategoriasNextUpload";

	/************************************************/
	/** ATRIBUTOS GLOBALES AL INVOCADOR DE GESTION **/
	/************************************************/
	private RedCLSTerminalData gTerminalData;
	private RespuestaGestionCategoriasDTO gContestacionFinal;
	private RedCLSBackupProductsCallback.UploadLocalCategoriasForMerchan gReturn;
	private List<DataCategoria> glist_nextGestiones;

	public void ejecutar(Context c, RedCLSTerminalData terminalData, RespuestaGestionCategoriasDTO contestacionFinal, List<DataCategoria> list_nextGestiones, RedCLSBackupProductsCallback.UploadLocalCategoriasForMerchan returnWithBlock){

		/**********************************/
		/** DATOS DE ENTRADA PARA GESTION */
		/**********************************/
		gTerminalData = terminalData;
		gContestacionFinal = contestacionFinal;
		gReturn = returnWithBlock;
		// The caller's list is copied, so later changes to it do not affect this run. A null or
		// empty list means nothing is sent.
		glist_nextGestiones = new ArrayList<DataCategoria>();
		if(list_nextGestiones != null && !list_nextGestiones.isEmpty()) {
			glist_nextGestiones.addAll(list_nextGestiones);
		}

		// An AsyncTask instance runs only once, so calling ejecutar again on the same object
		// throws IllegalStateException.
		this.execute(c);
	}

	@Override
	protected RespuestaGestionCategoriasDTO doInBackground(Context... cont) {
		Log.i(TAG, "doInBackground");

		/****************************************************/
		/** OBJETO CONTESTACION PARA GESTION DE CATEGORIAS **/
		/****************************************************/
		RespuestaGestionCategoriasDTO contestationFinal = new RespuestaGestionCategoriasDTO();
		// gTerminalData must be set. Its fuc tags the answer and every request.
		contestationFinal.fuc = gTerminalData.getFuc();
		// The code, description and registered operations of a previous answer become the start of
		// this one.
		if(gContestacionFinal != null) {
			//Si exite objeto contestación al proceso de operaciones pendientes
			contestationFinal.setRespCode(gContestacionFinal.getRespCode());
			contestationFinal.setRespDesc(gContestacionFinal.getRespDesc());
			List<DataCategoria> operacionesRegistradas = gContestacionFinal.getOperacionesCategorias();
			if(operacionesRegistradas == null) {
				contestationFinal.setOperacionesCategorias(new ArrayList<DataCategoria>());
			} else {
				if(operacionesRegistradas.isEmpty()) {
					// An empty list is stored as the same object, not copied.
					contestationFinal.setOperacionesCategorias(operacionesRegistradas);
				} else {
					for(int i=0; i<operacionesRegistradas.size(); i++) {
						contestationFinal.registrarOperacionCategoria(operacionesRegistradas.get(i));
					}
				}
			}
		} else {
			//Si NO exite objeto contestación al proceso de operaciones pendientes
			contestationFinal.setRespCode(0);
			contestationFinal.setRespDesc("Cloud-GestiónCategorías:Procesamiento de operaciones pendientes completado");
			contestationFinal.setOperacionesCategorias(new ArrayList<DataCategoria>());
		}
		// With no pending operations, the answer returns without opening the DAO or calling the
		// server.
		if(glist_nextGestiones.isEmpty()) {
			return contestationFinal;
		}

		/*************************************************/
		/** PROCESAR OPERACIÓN A OPERACIÓN              **/
		/*************************************************/
		DataCategoriasDAO clsCategoriaDAO = new DataCategoriasDAO(cont[0]);
		RedCLSGestionCategoriasDTO nextGestion;
		DataCategoria nextCategory;
		RedCLSRespuestaGestionCategoriasDTO respuestaGestionCategoria;
		DataCategoria respuestaCategory;
		// Strictly sequential: each operation waits for the previous server reply.
		for(int i=0; i<glist_nextGestiones.size(); i++) {

			/***************************************/
			/** PREPARACION DE PETICION           **/
			/***************************************/
			nextCategory = glist_nextGestiones.get(i);
			Log.i(TAG, "nextGestion.daoid = "+nextCategory.daoid);
			nextGestion = new RedCLSGestionCategoriasDTO(
					cont[0], gTerminalData,
					gTerminalData.getFuc(),
					nextCategory.getBajaLogica(),
					nextCategory.getIdCategoria(),
					nextCategory.getCatPadre(),
					nextCategory.getNombre(),
					nextCategory.getDescripcion(),
					nextCategory.getIvaDef(),
					nextCategory.getCodIdioma(),
					nextCategory.getCatDef()
			);

			/*********************************************/
			/** COMPROBACION DE PARÁMETROS DE ENTRADA   **/
			/*********************************************/
			BackupException eParams = nextGestion.errorIsParametersValid();
			// Invalid parameters delete the local record and stop, so later operations stay
			// pending.
			if(eParams != null) {
				//Forzar el borrado porque el registro no debe de estar en BBDD interna
				if(clsCategoriaDAO.deleteRecordWithIndauto(nextCategory.daoid) == null) Log.i(TAG, "Operación-"+(i+1)+": Se ha forzado el borrado en DAO del registro de gestión con daoid = "+nextCategory.daoid);
				//Rellenar contestación y salir
				contestationFinal.setRespCode(eParams.getErrorCode());
				contestationFinal.setRespDesc("Operación-"+(i+1)+": "+eParams.getMsgReturn());
				return contestationFinal;
			}

			/*******************************************/
			/** GENERACION DE REQUEST PETITION US     **/
			/** & INVOCACION DE PETICION AL WEBSERVER **/
			/*******************************************/
			Log.i(TAG, "BackupHttpPetition().ejecutar(GESTION_CATEGORIAS)");
			HttpResponse response = null;
			Gson gson = new Gson();
			String mensajeAEnviar = null;
			try {
				RedCLSMerchantConfigurationManager.context = nextGestion.getContext();
				mensajeAEnviar = gson.toJson(nextGestion.getGestionCategoriasDTO());
				Log.i(TAG, "GESTION_CATEGORIAS::"+mensajeAEnviar);
				Log.i(TAG, "GESTION_CATEGORIAS::"+nextGestion.generateJSON(mensajeAEnviar));
				response = RedCLSHttpPetition.sendHttps(
						nextGestion.getContext(),
						RedCLSClientServicesSSMUtils.dameURLGestionCategorias(),
						null,
						"datoEntrada",
						nextGestion.generateJSON(mensajeAEnviar),
						null);

			} catch (RedCLSServerInaccesibleException s) {
				Log.i(TAG, "doInBackground::RedCLSServerInaccesibleException");
				// Transport errors return before any delete, so the pending record stays in the
				// DAO. 1010 is the unreachable server, 1004 no connection, 1008 anything else.
				contestationFinal.setRespCode(1010);
				contestationFinal.setRespDesc("Operación-"+(i+1)+": "+"ERROR: Inaccesible server");
				return contestationFinal;//No continuamos con la ejecución de operaciones pendientes

			} catch (RedCLSNoConnectionException e) {
				Log.i(TAG, "doInBackground::RedCLSNoConnectionException");
				contestationFinal.setRespCode(1004);
				contestationFinal.setRespDesc("Operación-"+(i+1)+": "+"ERROR: No Connection");
				return contestationFinal;//No continuamos con la ejecución de operaciones pendientes

			} catch (Exception e) {
				Log.i(TAG, "doInBackground::Exception");
				contestationFinal.setRespCode(1008);
				contestationFinal.setRespDesc("Operación-"+(i+1)+": "+"ERROR: "+e.getMessage());
				return contestationFinal;//No continuamos con la ejecución de operaciones pendientes
			}

			if(response == null){
				Log.i(TAG, "doInBackground::response == null");
				contestationFinal.setRespCode(1008);
				contestationFinal.setRespDesc("Operación-"+(i+1)+": "+"ERROR: Response from server = null");
				// break reaches the final return, so the effect matches returning here, and the
				// record is kept.
				break;//SALIR DEL BUCLE
			}

			Header[] headers = response.getAllHeaders();
			// Only the first Set-Cookie header is stored, in a static session shared by every
			// task.
			for(Header h :  headers){
				if(h.getName().equals("Set-Cookie")){
					BackupCommonUtils.setSession(h.getValue());
					break;
				}
			}

			int statusCode = response.getStatusLine().getStatusCode();
			// Any status but 200, other 2xx codes included, stops the run with 1008 and keeps the
			// record.
			if (statusCode != 200) {
				Log.i(TAG, "doInBackground::response.getStatusLine().getStatusCode() <> 200");
				contestationFinal.setRespCode(1008);//MEJORABLE --> SOLO 200 --> IF !=200
				contestationFinal.setRespDesc("Operación-"+(i+1)+": "+"ERROR: HTTP:statusLine:statusCode="+statusCode);
				return contestationFinal;//SALIR DEL BUCLE
			}
			Log.i(TAG, "doInBackground::response.getStatusLine().getStatusCode() == 200");

			/**************************************************/
			/** FIN INVOCACION WEBSERVER & RESPUESTA HTTP    **/
			/**************************************************/

			/**************************************************/
			/** RECEPCION DE RESPUESTA DEL WEBSERVER         **/
			/**************************************************/
			ByteBuffer dataBytes = null;
			InputStream in = null;
			try {
				ByteArrayOutputStream output = new ByteArrayOutputStream();
				// The whole body is read into memory in 1024-byte chunks.
				byte[] buffer = new byte[1024]; //size buffer
				in = response.getEntity().getContent();
				int n; //read bytes
				while((n = in.read(buffer))!=-1){ //no more bytes
					output.write(buffer, 0, n);
				}
				dataBytes = ByteBuffer.wrap(output.toByteArray());
			} catch (IOException ex) {
				// dataBytes stays null here, so the branch below deletes the record and replaces
				// this code and description with the indeterminate error.
				contestationFinal.setRespCode(1008);
				contestationFinal.setRespDesc("Operación-"+(i+1)+": "+"ERROR: Response from server = null.");
			} finally {
				if(in != null) {
					try {
						in.close();
					} catch (IOException ignored) {
					}
				}
			}
			if(dataBytes == null) {
				//Forzar el borrado porque se considera que una operación debe de tener respuesta del Webserver
				if(clsCategoriaDAO.deleteRecordWithIndauto(nextCategory.daoid) == null) Log.i(TAG, "Operación-"+(i+1)+": Se ha forzado el borrado en DAO del registro de gestión con daoid = "+nextCategory.daoid);
				//Rellenar contestación y salir
				contestationFinal.setRespCode(BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
				contestationFinal.setRespDesc("Operación-"+(i+1)+": "+"Error procesando datos del servidor");
				return contestationFinal;//SALIR DEL BUCLE
			}

			respuestaGestionCategoria = new RedCLSRespuestaGestionCategoriasDTO();
			BackupException eRespuesta = respuestaGestionCategoria.setupFromServerResponse(dataBytes);
			// A parse failure deletes the record and returns the code and message from that
			// failure unchanged.
			if(eRespuesta != null) {
				//Forzar el borrado porque la operación es inválida en el Webserver y la respuesta del Webserver indica el motivo de inconsistencia.
				if(clsCategoriaDAO.deleteRecordWithIndauto(nextCategory.daoid) == null) Log.i(TAG, "Operación-"+(i+1)+": Se ha forzado el borrado en DAO del registro de gestión con daoid = "+nextCategory.daoid);
				//Rellenar contestación y salir
				contestationFinal.setRespCode(eRespuesta.getErrorCode());
				contestationFinal.setRespDesc(eRespuesta.getMsgReturn());
				return contestationFinal;
			}

			/********************************************************/
			/** PREPARACION DE LA RESPUESTA SISTEMA-WEBSERVER //   **/
			/** PREPARACION DE LA OPERACION REGISTRADA EN CONTESTA **/
			/** SYNCHRONIZACION CON DAO ANTES DE SEGUIR EJECUTANDO **/
			/********************************************************/
			//Información sobre la categoria procesada en el Webserver
			respuestaCategory = respuestaGestionCategoria.getCategoria();
			if(respuestaCategory == null) {
				//Forzar el borrado porque no se ha indicado que categoria se ha procesado en el Webserver.
				if(clsCategoriaDAO.deleteRecordWithIndauto(nextCategory.daoid) == null) Log.i(TAG, "Operación-"+(i+1)+": Se ha forzado el borrado en DAO del registro de gestión con daoid = "+nextCategory.daoid);
				//Rellenar contestación y salir
				contestationFinal.setRespCode(BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
				contestationFinal.setRespDesc("Cloud-GestiónCategorías:Procesamiento de operaciones pendientes no completado");
				return contestationFinal;
			}

			//Impacto de la tipología de la operación en la respuesta que devuelve el Webserver.
			if(nextCategory.getBajaLogica() == BackupCommonUtils.ACTIONFLAG_ALTA || nextCategory.getBajaLogica() == BackupCommonUtils.ACTIONFLAG_MODIF) {
				respuestaCategory.setBajaLogica(nextCategory.getBajaLogica());
				respuestaCategory.setCatDef(nextCategory.getCatDef());
			} else if (nextCategory.getBajaLogica() == BackupCommonUtils.ACTIONFLAG_BAJA) {
				respuestaCategory.setCatPadre(nextCategory.getCatPadre());
				respuestaCategory.setCodIdioma(nextCategory.getCodIdioma());
				respuestaCategory.setDescripcion(nextCategory.getDescripcion());
				respuestaCategory.setIvaDef(nextCategory.getIvaDef());
				respuestaCategory.setNombre(nextCategory.getNombre());
				respuestaCategory.setIdCategoria(nextCategory.getIdCategoria());
				respuestaCategory.setBajaLogica(nextCategory.getBajaLogica());
			}

			//Borrar de DAO la gestion de categoria (ya procesada por el Webserver)
			if(clsCategoriaDAO.deleteRecordWithIndauto(nextCategory.daoid) == null) Log.i(TAG, "Operación-"+(i+1)+": Se ha forzado el borrado en DAO del registro de gestión con daoid = "+nextCategory.daoid);

			//Sincronizar en DAO los datos de la categoria que se acaban de procesar en el Webserver
			if(respuestaCategory.getBajaLogica() == BackupCommonUtils.ACTIONFLAG_ALTA || respuestaCategory.getBajaLogica() == BackupCommonUtils.ACTIONFLAG_MODIF) {
				//Registrado en el webserver un alta o modificación
				respuestaCategory.daoid = 0;
				// daoid 0 and a flag of 0, which matches none of the ACTIONFLAG values, are what
				// gets written to the DAO for an add or modify.
				respuestaCategory.setBajaLogica(0);
				if(clsCategoriaDAO.syncToDaoWithCategoria(respuestaCategory, gTerminalData.getFuc()) == null) Log.i(TAG, "Operación-"+(i+1)+": Se ha sincronizado en DAO con el nuevo registro de alta/modificación");
			} else if (respuestaCategory.getBajaLogica() == BackupCommonUtils.ACTIONFLAG_BAJA) {
				//Registrado en el webserver una baja
				if(clsCategoriaDAO.deleteRecordWithIdcategoria(respuestaCategory.getIdCategoria(), gTerminalData.getFuc()) == null) Log.i(TAG, "Operación-"+(i+1)+": Se ha sincronizado en DAO con el nuevo registro de baja");
			}

			//Recuperar el daoid del registro en la base de datos interna
			respuestaCategory.daoid = nextCategory.daoid;
			// The original flag is restored after the DAO sync, so the reported operation shows
			// the requested action rather than the 0 just written. The DAO already reflects the
			// server's answer at this point, so a nonzero server code below stops the run after
			// the local change.
			respuestaCategory.setBajaLogica(nextCategory.getBajaLogica());

			/*********************************************************/
			/** SUMAR OPERACIÓN EN OBJETO CONTESTACION              **/
			/*********************************************************/
			if(respuestaGestionCategoria.getRespCode() != 0) {
				//Hay posibles problemas en el webserver que han denegado la operación
				contestationFinal.setRespCode(respuestaGestionCategoria.getRespCode());
				contestationFinal.setRespDesc("Cloud-GestiónCategorías:Procesamiento de operaciones pendientes no completado");
				return contestationFinal;
			}

			/*****************************************************/
			/** EL PROCESAMIENTO DE LA OPERACION ES CORRECTO    **/
			/*****************************************************/
			contestationFinal.registrarOperacionCategoria(respuestaCategory);

		}

		// Reached when every operation succeeded or after a null response.
		return contestationFinal;
	}

	@Override
	protected void onPostExecute(RespuestaGestionCategoriasDTO ret) {

		Log.i(TAG, "onPostExecute");

		// Runs on the main thread. The callback receives the answer built above and a null second
		// argument.
		gReturn.withBlock(ret, null);
	}

}
