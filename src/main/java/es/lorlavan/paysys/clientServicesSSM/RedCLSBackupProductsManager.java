/*
 * Static operations that keep a merchant's categories, products and sales in step between a local
 * SQLite store and a remote backup service, and keep VAT types and units of measure in
 * SharedPreferences. The local methods copy the caller's DTO and fill in defaults, load it into
 * DataCategoriasDAO, DataProductosDAO or VentasDAO, validate it, and then either read data or
 * record a pending operation, answering synchronously. The cloud methods pass a connectivity gate
 * and a merchant-permission gate, build a request for the first terminal, send it through
 * BackupHttpPetition and, in its callback, parse the reply and write it locally. The upload
 * methods drain pending operations in FIFO order: the head is sent here and, once its reply is
 * handled, BackupCategoriasNextUpload, BackupProductosNextUpload or BackupVentasNextUpload
 * continue with the same list and the same result accumulator. Results reach callers through
 * withBlock(result, exception), and every call made here passes null for one of the two.
 */
package es.lorlavan.paysys.clientServicesSSM;

import es.lorlavan.paysys.clientServicesSSM.Sync.BackupCommonUtils;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.ImageView;

import es.lorlavan.paysys.Operative.Managers.RedCLSMerchantConfigurationManager;
import es.lorlavan.paysys.Operative.Managers.RedCLSTerminalData;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.clientServicesSSM.Sync.BackupCategoriasNextUpload;
import es.lorlavan.paysys.clientServicesSSM.Sync.BackupErrorType;
import es.lorlavan.paysys.clientServicesSSM.Sync.BackupHttpPetition;
import es.lorlavan.paysys.clientServicesSSM.Sync.BackupImagenCache;
import es.lorlavan.paysys.clientServicesSSM.Sync.BackupImagenCloud;
import es.lorlavan.paysys.clientServicesSSM.Sync.BackupProductosNextUpload;
import es.lorlavan.paysys.clientServicesSSM.Sync.BackupVentasNextUpload;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.AltaVentaDTO;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.BackupException;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.ConsultaCategoriaDTO;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.ConsultaIvaDTO;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.ConsultaProductosDTO;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.ConsultaUnidadesMedida;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.ConsultaVentasDTO;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.DataCategoria;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.DataProducto;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.DataProductoVenta;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.GestionCategoriasDTO;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.GestionProductosDTO;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.RespuestaAltaVentaDTO;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.RespuestaConsultaCategoriaDTO;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.RespuestaConsultaProductosDTO;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.RespuestaConsultaVentasDTO;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.RespuestaGestionCategoriasDTO;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.RespuestaGestionProductosDTO;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.RespuestaIVADTO;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.RespuestaUnidadesMedidaDTO;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.TiposIva;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.TiposMedida;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.Ventas;
import es.lorlavan.paysys.clientServicesSSM.Sync.RedCLSAltaVentaDTO;
import es.lorlavan.paysys.clientServicesSSM.Sync.RedCLSConsultaCategoriasDTO;
import es.lorlavan.paysys.clientServicesSSM.Sync.RedCLSConsultaIvaDTO;
import es.lorlavan.paysys.clientServicesSSM.Sync.RedCLSConsultaProductosDTO;
import es.lorlavan.paysys.clientServicesSSM.Sync.RedCLSConsultaUnidadesMedidasDTO;
import es.lorlavan.paysys.clientServicesSSM.Sync.RedCLSConsultaVentasDTO;
import es.lorlavan.paysys.clientServicesSSM.Sync.RedCLSGestionCategoriasDTO;
import es.lorlavan.paysys.clientServicesSSM.Sync.RedCLSGestionProductosDTO;
import es.lorlavan.paysys.clientServicesSSM.Sync.RedCLSRespuestaAltaVentaDTO;
import es.lorlavan.paysys.clientServicesSSM.Sync.RedCLSRespuestaConsultaCategoriasDTO;
import es.lorlavan.paysys.clientServicesSSM.Sync.RedCLSRespuestaConsultaIvaDTO;
import es.lorlavan.paysys.clientServicesSSM.Sync.RedCLSRespuestaConsultaProductoDTO;
import es.lorlavan.paysys.clientServicesSSM.Sync.RedCLSRespuestaConsultaUnidadesMedidaDTO;
import es.lorlavan.paysys.clientServicesSSM.Sync.RedCLSRespuestaConsultaVentasDTO;
import es.lorlavan.paysys.clientServicesSSM.Sync.RedCLSRespuestaGestionCategoriasDTO;
import es.lorlavan.paysys.clientServicesSSM.Sync.RedCLSRespuestaGestionProductoDTO;
import es.lorlavan.paysys.clientServicesSSM.Sync.SyncDB.DataCategoriasDAO;
import es.lorlavan.paysys.clientServicesSSM.Sync.SyncDB.DataProductosDAO;
import es.lorlavan.paysys.clientServicesSSM.Sync.SyncDB.SyncDBHelper;
import es.lorlavan.paysys.clientServicesSSM.Sync.SyncDB.VentasDAO;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Nothing is kept between calls: the only static field is the log tag, and each method builds its
 * own DAO and request objects. Calls made from different places therefore share state only through
 * the database and SharedPreferences they write.
 */
public class RedCLSBackupProductsManager 
{
	/**
	 * Log tag for the lines written by the cloud methods; the pending-operation helpers pass the
	 * same text as a literal rather than this constant.
	 */
	static private final String TAG = "RedCLSBackupProductsManager";
	
	/**
	 * Returns true only if an active network exists, is of the mobile type and reports itself
	 * connected. When Wi-Fi is the active network this gives false even if mobile data is also up.
	 * With no active network, for example in airplane mode, getActiveNetworkInfo returns null and
	 * the result is false.
	 */
	public static boolean isConnectedToNetworkMobile(Context ctx) {
		boolean connected = false;
		ConnectivityManager connManager = (ConnectivityManager)ctx.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
		if ((networkInfo != null) 
			&& (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
			&& networkInfo.isConnected())
			connected = true;
		return connected;
	}

	/**
	 * Looks at the Wi-Fi radio rather than the active network: the result is true when Wi-Fi is
	 * switched on and the device is associated with a network. Neither check in this class tests
	 * whether the internet can actually be reached, so a Wi-Fi link with no route out still counts
	 * as connected.
	 */
	public static boolean isConnectedToWifi(Context ctx) {
		boolean connected = false;
		WifiManager wifiManager = (WifiManager)ctx.getSystemService(android.content.Context.WIFI_SERVICE);
		if (wifiManager.isWifiEnabled())
		{
			// Wifi is enabled
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			// getNetworkId returns -1 when the device is not associated with any network, so Wi-Fi
			// that is switched on but has not joined a network gives false.
			if (wifiInfo.getNetworkId() != -1)
				connected = true;
				
		}
		return connected;
	}
	
	/**
	 * Returns null when either mobile or Wi-Fi reports a connection, and otherwise an exception
	 * with code 1004. Callers treat null as permission to continue, so this is the first gate of
	 * every cloud query, download and upload below. For example, with Wi-Fi off and mobile
	 * connected, isMobile is true and no error is returned.
	 */
	static private BackupException errorForConectividad(final Context ctx) {
		BackupException exc = null;
		boolean isMobile = isConnectedToNetworkMobile(ctx);
		boolean isWifi = isConnectedToWifi(ctx);
		if (!isMobile && !isWifi)
		{
			exc = new BackupException(
						"No se detecta conexión a internet",
						1004);
		}
		return exc;
	}

	/**
	 * Checks the merchant data in a fixed order and returns the first failure, or null when the
	 * merchant may use the cloud operations. No merchant data gives 517 and a null or empty
	 * terminal list gives 1022. A login state of CODIGO_ACTIVADO then passes without further
	 * checks. Otherwise an empty service list gives 517, and a list without service 100701 gives
	 * 518.
	 */
	static private BackupException errorForComercio(final Context ctx, final RedCLSMerchantData pData) {
		BackupException exc = null;
		List<RedCLSTerminalData> aterm = null;
		
		if (pData == null) {
			exc = new BackupException("El comercio no dispone de permisos", 517);
			return exc;
		}
		// The terminal check runs before the login-state shortcut, so even an activated code needs
		// at least one terminal. The cloud methods rely on this when they take the first terminal
		// from the list.
		aterm = (pData.getTerminalList());
		if ((aterm == null) || aterm.isEmpty()) {
			exc = new BackupException("Terminales no válidos para la operación", 1022);
			return exc;
		}
		
		// Con el código activado no se controlan los permisos del comercio
		LoginTransState theLoginStateCurrently = RedCLSMerchantConfigurationManager.getCurrentLoginTransState(ctx);
		if (theLoginStateCurrently == LoginTransState.CODIGO_ACTIVADO)
			return null;
		
		List<String> aservicescomercio = pData.getServices();
		if ((aservicescomercio == null) || aservicescomercio.isEmpty()) {
			return new BackupException(
							"El comercio no dispone de permisos",
							517);
		}
		// Comprobamos si entre los servicios del comercio está el 100701
		boolean gestionProductos = false;
		// Wrapping every entry in '#' and searching for the code wrapped the same way matches
		// whole entries only. For example, services ["1007010", "100701"] give "#1007010#100701#",
		// which contains "#100701#" because of the second entry. The list ["1007010"] alone gives
		// "#1007010#", which does not match, even though the bare digits appear inside it.
		StringBuilder strb = new StringBuilder("#");
		for (int srvidx = 0 ; srvidx < aservicescomercio.size() ; srvidx++) {
			strb.append((aservicescomercio.get(srvidx))).append("#");
		}
		if (strb.toString().contains("#100701#"))
		{
			gestionProductos = true;
		}
		if (!gestionProductos) {
			exc = new BackupException(
					"El comercio no dispone de permiso para esa operación",
					518);
		}
		
		return exc;
	}

	// ---------------------------------------------------------------- static PRODUCTS MANAGER
	// Comprobar si existe la DB local
	static public boolean existeBaseLocal(Context ctx) {
		// Only checks that the file exists in the app's database directory; it does not open the
		// file or look at its tables, so a true result says nothing about whether the schema is
		// present.
		boolean exists = false;
		File dbfile = ctx.getDatabasePath("bkproductosredsys");
		if (dbfile.exists()) {
			exists = true;
		}
		return exists;
	}

	// Crear el DAO vacío sin informar del FUC
	// Devolvemos la excepción de error o null si todo es correcto
	// Se asegura de la existencia de la db local, y se crean todas las tablas correspondientes
	static public BackupException createLocalDAO(Context ctx) {
		// Opening the database in writable mode through SyncDBHelper makes the Android open-helper
		// create the file and run its creation step when needed; that is how the tables come to
		// exist. Nothing else is written here. Returns null on success, or an exception with the
		// indeterminate error code when the open fails.
		BackupException exc = null;
		SyncDBHelper dbHelper = new SyncDBHelper(ctx);
		SQLiteDatabase theDb = null;
		try {
			// A SQLiteException here, such as a file that cannot be opened or created, is turned
			// into the null database checked below, so the caller gets a BackupException instead
			// of a thrown error. Other runtime exceptions still propagate.
			theDb = dbHelper.getWritableDatabase();
		} catch (SQLiteException e) {
			theDb = null;
		}
		if (theDb == null) {
			exc = new BackupException(
					"Error al crear la BBDD Local",
					BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
		} else {
			// The connection is closed at once, because this method only has to make sure that the
			// database and its tables exist.
			if (theDb.isOpen()) {
				theDb.close();
			}
		}
		return exc;
	}

	// Devolvemos los datos locales de las categorías de un comercio determinado.
	static public void localConsultarCategoria(final Context ctx,
			final String hostfuc, 
			final ConsultaCategoriaDTO paramsConsulta,
			final RedCLSBackupProductsCallback.LocalConsultarCategoria theReturn) {

		// Runs synchronously: theReturn is called exactly once before the method returns. It
		// receives an exception for bad input or a failed read, and otherwise the DAO's answer.
		if (hostfuc == null) {
			theReturn.withBlock(null,
							new BackupException(
									"FUC no puede ser null",
									BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode()));
			return;
		}
		if (paramsConsulta == null) {
			theReturn.withBlock(null,
							new BackupException(
									"ConsultaCategoriaDTO no puede ser null",
									BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode()));
			return;
		}

		// Rellenamos los parametros de filtro
		ConsultaCategoriaDTO params = new ConsultaCategoriaDTO();
		// A new DTO is filled instead of editing the caller's, so the caller's object stays as it
		// was, and the fuc is always hostfuc whatever the caller set. Negative category and parent
		// ids become 0, and a language code of 0 or less becomes 2. For example, idCategoria -5,
		// codIdioma 0 and catPadre 3 give 0, 2 and 3.
		params.setFuc(hostfuc);// No se permite filtrara que dependa del fuc.
		if (paramsConsulta.getIdCategoria() < 0)
			params.setIdCategoria(0);
		else
			params.setIdCategoria(paramsConsulta.getIdCategoria());
		if (paramsConsulta.getCodIdioma() <= 0)
			params.setCodIdioma(2);
		else
			params.setCodIdioma(paramsConsulta.getCodIdioma());
		if (paramsConsulta.getCatPadre() < 0)
			params.setCatPadre(0);
		else
			params.setCatPadre(paramsConsulta.getCatPadre());
		
		// The DAO keeps the filter as its own state. refreshWithDataConsulta must therefore run
		// before errorIsConsultaValid and getFromDao, because both read what it loads.
		DataCategoriasDAO daodatacategorias = new DataCategoriasDAO(ctx);
		// Nos aseguramos de tener definidos los datos a buscar
		daodatacategorias.refreshWithDataConsulta(params);
		BackupException exc = daodatacategorias.errorIsConsultaValid();
		if (exc != null) {
			theReturn.withBlock(null, exc);
			return;
		}

		RespuestaConsultaCategoriaDTO respuesta = null;
		respuesta = daodatacategorias.getFromDao(hostfuc); // El hostfuc, no el de particion.
		// A zero code means the read worked. An empty list is still delivered as a result rather
		// than an exception, but with its code changed to STATUS_KO_BKP_CATEGORIA_NO_EXISTE, so
		// callers must test the result's code as well as the exception. A non-zero code from the
		// DAO becomes an exception that keeps that code.
		int rescode = respuesta.getRespCode();
		if (rescode == 0) {
			if (respuesta.getCategorias().isEmpty())
			{
				respuesta.setRespCode(BackupErrorType.STATUS_KO_BKP_CATEGORIA_NO_EXISTE.getErrCode());
				respuesta.setRespDesc(
						"Local-Consulta-Categorías: No hay para los criterios de selección especificados");
				theReturn.withBlock(respuesta, null);
			}
			else
				theReturn.withBlock(respuesta, null);
		} else {
			exc = new BackupException(
					"Error en la recuperación local de categorías",
					respuesta.getRespCode());
			theReturn.withBlock(null, exc);
		}
	}

	// Devolvemos los datos locales de las Operaciones pendientes de las categorías de un comercio determinado.
	static public List<DataCategoria> localPendientesGestionesCategoriasForfuc(final Context ctx, final String hostfuc)
	{
		// Returns the pending category operations stored for hostfuc. Null means hostfuc was null
		// or the DAO read failed, and an empty list means nothing is pending. In each record,
		// daoid identifies the stored row and getBajaLogica holds the action that the upload code
		// reads as 1 add, 2 delete or 3 modify.
		List<DataCategoria> listGestionCategorias = null;
		
		if (hostfuc == null) {
			return listGestionCategorias;
		}
		
		DataCategoriasDAO daodatacategorias = new DataCategoriasDAO(ctx);

		RespuestaConsultaCategoriaDTO respuesta = null;
		
		respuesta = daodatacategorias.getFromDaoForGestiones(hostfuc); // El hostfuc, no el de particion.

		int rescode = respuesta.getRespCode();
		
		if (rescode != 0) {
			return listGestionCategorias;
		} else {
			listGestionCategorias = respuesta.getCategorias();
		}
		
		if (listGestionCategorias.isEmpty())
			return listGestionCategorias; // no hay pendientes.
		
		// The loop only logs each pending operation; the list is returned unchanged.
		for (int i = 0 ; i < listGestionCategorias.size() ; i++) {
			DataCategoria operaciongestioncategoria = listGestionCategorias.get(i);
			Log.i("RedCLSBackupProductsManager",
					"Operación (daoid="+operaciongestioncategoria.daoid+
					",accion="+operaciongestioncategoria.getBajaLogica()+")"+
					" para gestión de categoría pendiente de upload Cloud");
		}
		
		return listGestionCategorias;
	}
	
	// Borrado forzado de los registros de las gestiones pendientes de categorías
	static public BackupException localDescartarGestionesCategoriasForfuc(final Context ctx, final String hostfuc)
	{
		// Deletes every pending category operation for hostfuc and returns null on success,
		// including when nothing is pending. A null list from
		// localPendientesGestionesCategoriasForfuc is treated as a failed read. Rows are deleted
		// one at a time by daoid, and the loop stops at the first failure; rows already deleted
		// stay deleted. For example, with three pending rows where the second fails, the first is
		// gone, the other two remain, and the exception names the second daoid.
		BackupException exc = null;
		List<DataCategoria> listGestionCategorias = null;
		
		if (hostfuc == null) {
			exc = new BackupException(
							"FUC no puede ser null",
							BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
			return exc;
		}
		
		listGestionCategorias = localPendientesGestionesCategoriasForfuc(ctx, hostfuc);
		
		if (listGestionCategorias == null) {
			exc = new BackupException(
					"Error en la recuperación local de gestiones de categoría pendientes",
					BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
			return exc;
		}
		
		if (listGestionCategorias.isEmpty())
			return exc;
		
		// Creamos el DAO
		DataCategoriasDAO daodatacat = new DataCategoriasDAO(ctx);
		// Borrado forzado de todas las gestiones pendientes
		for (int i = 0 ; i < listGestionCategorias.size() ; i++) {
			DataCategoria operaciongestioncategoria = listGestionCategorias.get(i);
			Log.i("RedCLSBackupProductsManager",
					"Descartando Operación (daoid="+operaciongestioncategoria.daoid+
					",accion="+operaciongestioncategoria.getBajaLogica()+")"+
					" para gestión de categoría pendiente");
			// deleteRecordWithIndauto returns null on success and an exception on failure, which
			// is how every caller in this class reads it.
			if (daodatacat.deleteRecordWithIndauto(operaciongestioncategoria.daoid) != null) { 
				String msg = "Error en el forzado de borrado en DAO del registro daoid = "+
						operaciongestioncategoria.daoid;
				Log.i("RedCLSBackupProductsManager", msg);
				exc = new BackupException(msg,
						BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
				break;
			} else {
				Log.i("RedCLSBackupProductsManager", "Se ha forzado OK el borrado en DAO del registro daoid = "+
						operaciongestioncategoria.daoid);
			}
		}
		return exc;
	}

	// Guardamos los datos de una categoría como NUEVA de un comercio determinado en el DAO.
	static public void localAltaCategoria(final Context ctx,
			final String hostfuc, 
			final GestionCategoriasDTO paramsGestion,
			final RedCLSBackupProductsCallback.LocalAltaCategoria theReturn) {

		// Only records an add operation in the local store; nothing goes to the cloud until
		// uploadLocalCategoriasForMerchan sends it. Runs synchronously and calls theReturn once,
		// with the DAO answer on success or an exception otherwise.
		if (hostfuc == null) {
			theReturn.withBlock(null,
							new BackupException(
									"FUC no puede ser null",
									BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode()));
			return;
		}
		if (paramsGestion == null) {
			theReturn.withBlock(null,
							new BackupException(
									"GestionCategoriasDTO no puede ser null",
									BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode()));
			return;
		}

		// Rellenamos los parametros de gestion
		GestionCategoriasDTO params = new GestionCategoriasDTO();
		// The caller's DTO is copied field by field into a new one, so neither the forced action
		// nor the defaults below change the caller's object.
		RespuestaGestionCategoriasDTO respuesta = null;

		// La accion se fuerza siempre a ALTA (1). Una copia.
		params.setAccion(1);
		params.setFuc(hostfuc);

		// Defaults for the copy: negative ids and a negative default-category flag become 0, a
		// null name or description becomes an empty string, a negative default VAT becomes -1, and
		// a language of 0 or less becomes 2. For example, idCategoria -1, nombre null, ivaDefecto
		// -7 and codIdioma 0 are stored as 0, "", -1 and 2. A VAT of 0 stays 0, because only
		// negative values are replaced.
		if (paramsGestion.getIdCategoria() < 0)
			params.setIdCategoria(0);
		else	
		params.setIdCategoria(paramsGestion.getIdCategoria());

		if (paramsGestion.getIdCategoriaPadre() < 0)
			params.setIdCategoriaPadre(0);		
		else		
		params.setIdCategoriaPadre(paramsGestion.getIdCategoriaPadre());

		if (paramsGestion.getNombre() == null)		
		params.setNombre("");		
		else		
		params.setNombre(paramsGestion.getNombre());

		if (paramsGestion.getDescripcion() == null)		
		params.setDescripcion("");		
		else		
		params.setDescripcion(paramsGestion.getDescripcion());

		if (paramsGestion.getIvaDefecto() < 0)
			params.setIvaDefecto(-1);
		else		
		params.setIvaDefecto(paramsGestion.getIvaDefecto());

		if (paramsGestion.getCodIdioma() <= 0)
			params.setCodIdioma(2);
		else
		params.setCodIdioma(paramsGestion.getCodIdioma());

		if (paramsGestion.getCategoriaDef() < 0)
			params.setCategoriaDef(0);		
		else		
		params.setCategoriaDef(paramsGestion.getCategoriaDef());

		// Escribimos la gestion
		DataCategoriasDAO daodatacat = new DataCategoriasDAO(ctx);
		// refreshWithDataGestion loads the copy into the DAO. errorIsGestionValid then checks it,
		// and gestionFromDao writes it as a pending row for hostfuc. The order is required because
		// the DAO holds the data between these calls.
		daodatacat.refreshWithDataGestion(params);
		BackupException exc = daodatacat.errorIsGestionValid();
		if (exc != null) {
			theReturn.withBlock(null, exc);
			return;
		}
		respuesta = daodatacat.gestionFromDao(hostfuc);
		// A non-zero DAO code becomes an exception carrying that code, and the result passed back
		// is null.
		if (respuesta.getRespCode() == 0) {
			theReturn.withBlock(respuesta, null);
		} else {
			exc = new BackupException(
					"Error en el registro de operación alta sobre categorías locales",
					respuesta.getRespCode());
			theReturn.withBlock(null, exc);
		}
	}

	// Guardamos los datos de una categoría como MODIFICADA de un comercio determinado en el DAO.
	static public void localModificarCategoria(final Context ctx,
			final String hostfuc, 
			final GestionCategoriasDTO paramsGestion,
			final RedCLSBackupProductsCallback.LocalModificarCategoria theReturn) {

		// Same flow and defaults as localAltaCategoria; only the forced action (3) and the error
		// text differ. A change to the defaults must be made in all three category methods to keep
		// them alike.
		if (hostfuc == null) {
			theReturn.withBlock(null,
							new BackupException(
									"FUC no puede ser null",
									BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode()));
			return;
		}
		if (paramsGestion == null) {
			theReturn.withBlock(null,
							new BackupException(
									"GestionCategoriasDTO no puede ser null",
									BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode()));
			return;
		}

		// Rellenamos los parametros de gestion
		GestionCategoriasDTO params = new GestionCategoriasDTO();
		RespuestaGestionCategoriasDTO respuesta = null;

		// Forzamos que la accion sea modificación (3)
		params.setAccion(3);
		params.setFuc(hostfuc);

		if (paramsGestion.getIdCategoria() < 0)
			params.setIdCategoria(0);
		else	
		params.setIdCategoria(paramsGestion.getIdCategoria());

		if (paramsGestion.getIdCategoriaPadre() < 0)
			params.setIdCategoriaPadre(0);		
		else		
		params.setIdCategoriaPadre(paramsGestion.getIdCategoriaPadre());

		if (paramsGestion.getNombre() == null)		
		params.setNombre("");		
		else		
		params.setNombre(paramsGestion.getNombre());

		if (paramsGestion.getDescripcion() == null)		
		params.setDescripcion("");		
		else		
		params.setDescripcion(paramsGestion.getDescripcion());

		if (paramsGestion.getIvaDefecto() < 0)
			params.setIvaDefecto(-1);
		else		
		params.setIvaDefecto(paramsGestion.getIvaDefecto());

		if (paramsGestion.getCodIdioma() <= 0)
			params.setCodIdioma(2);
		else
		params.setCodIdioma(paramsGestion.getCodIdioma());

		if (paramsGestion.getCategoriaDef() < 0)
			params.setCategoriaDef(0);		
		else		
		params.setCategoriaDef(paramsGestion.getCategoriaDef());

		// Escribimos la gestion
		DataCategoriasDAO daodatacat = new DataCategoriasDAO(ctx);
		daodatacat.refreshWithDataGestion(params);
		BackupException exc = daodatacat.errorIsGestionValid();
		if (exc != null) {
			theReturn.withBlock(null, exc);
			return;
		}
		respuesta = daodatacat.gestionFromDao(hostfuc);
		if (respuesta.getRespCode() == 0) {
			theReturn.withBlock(respuesta, null);
		} else {
			exc = new BackupException(
					"Error en el registro de operación modificación sobre categorías locales",
					respuesta.getRespCode());
			theReturn.withBlock(null, exc);
		}
	}

	// Guardamos los datos de una categoría como DADA DE BAJA de un comercio determinado en el DAO.
	static public void localBajaCategoria(final Context ctx,
			final String hostfuc, 
			final GestionCategoriasDTO paramsGestion,
			final RedCLSBackupProductsCallback.LocalBajaCategoria theReturn) {

		// Same flow as localAltaCategoria, with action 2. Every field is still copied and stored,
		// because for a delete the upload copies these stored local fields over the category the
		// server returns.
		if (hostfuc == null) {
			theReturn.withBlock(null,
							new BackupException(
									"FUC no puede ser null",
									BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode()));
			return;
		}
		if (paramsGestion == null) {
			theReturn.withBlock(null,
							new BackupException(
									"GestionCategoriasDTO no puede ser null",
									BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode()));
			return;
		}

		// Rellenamos los parametros de gestion
		GestionCategoriasDTO params = new GestionCategoriasDTO();
		RespuestaGestionCategoriasDTO respuesta = null;

		// Forzamos que la accion sea baja (2)
		params.setAccion(2);
		params.setFuc(hostfuc);

		if (paramsGestion.getIdCategoria() < 0)
			params.setIdCategoria(0);
		else	
		params.setIdCategoria(paramsGestion.getIdCategoria());

		if (paramsGestion.getIdCategoriaPadre() < 0)
			params.setIdCategoriaPadre(0);		
		else		
		params.setIdCategoriaPadre(paramsGestion.getIdCategoriaPadre());

		if (paramsGestion.getNombre() == null)		
		params.setNombre("");		
		else		
		params.setNombre(paramsGestion.getNombre());

		if (paramsGestion.getDescripcion() == null)		
		params.setDescripcion("");		
		else		
		params.setDescripcion(paramsGestion.getDescripcion());

		if (paramsGestion.getIvaDefecto() < 0)
			params.setIvaDefecto(-1);
		else		
		params.setIvaDefecto(paramsGestion.getIvaDefecto());

		if (paramsGestion.getCodIdioma() <= 0)
			params.setCodIdioma(2);
		else
		params.setCodIdioma(paramsGestion.getCodIdioma());

		if (paramsGestion.getCategoriaDef() < 0)
			params.setCategoriaDef(0);		
		else		
		params.setCategoriaDef(paramsGestion.getCategoriaDef());

		// Escribimos la gestion
		DataCategoriasDAO daodatacat = new DataCategoriasDAO(ctx);
		daodatacat.refreshWithDataGestion(params);
		BackupException exc = daodatacat.errorIsGestionValid();
		if (exc != null) {
			theReturn.withBlock(null, exc);
			return;
		}
		respuesta = daodatacat.gestionFromDao(hostfuc);
		if (respuesta.getRespCode() == 0) {
			theReturn.withBlock(respuesta, null);
		} else {
			exc = new BackupException(
					"Error en el registro de operación baja sobre categorías locales",
					respuesta.getRespCode());
			theReturn.withBlock(null, exc);
		}

	}
	
	// Nos descargamos todas las categorías y reemplazamos con ellas la BD local
	static public void downloadCategoriasForMerchan(final Context ctx,
			final RedCLSMerchantData pData,
			final RedCLSBackupProductsCallback.DownloadCategoriasForMerchan theReturn) {
		// Replaces the whole local category set for the first terminal's fuc with what the cloud
		// returns. The query is fixed (category 0, parent 0, language 2) and takes no caller
		// filter. theReturn is called directly when a check fails, and otherwise from the HTTP
		// callback.
		BackupException exc = null;
		// El Fuc es el del terminal seleccionado. Con lo cual Validamos lo que tenemos
		exc = errorForConectividad(ctx);
		if (exc != null) {
			theReturn.withBlock(null, exc);
			return;
		}
		exc = errorForComercio(ctx, pData);
		if (exc != null) {
			theReturn.withBlock(null, exc);
			return;
		}

		// Ahora ya pedimos los datos al cloud
		ArrayList<RedCLSTerminalData> aterm = new ArrayList<RedCLSTerminalData>();
		// errorForComercio has already rejected a null or empty terminal list, so index 0 exists.
		// Only the first terminal's fuc is used; any other terminals are ignored.
		aterm.addAll((pData.getTerminalList()));
		final RedCLSTerminalData theTerminalData = aterm.get(0);
		
		final Context theContext = ctx;

		ConsultaCategoriaDTO params = new ConsultaCategoriaDTO();
		params.setFuc(theTerminalData.getFuc());
		params.setIdCategoria(0);
		params.setCodIdioma(2); // Español
		params.setCatPadre(0);
		
		// The request DTO validates its own fields, and a failure is reported before anything is
		// sent.
		RedCLSConsultaCategoriasDTO xmlParams =
				new RedCLSConsultaCategoriasDTO(
						theContext,
						theTerminalData,
						params.getFuc(),
						params.getIdCategoria(),
						params.getCodIdioma(),
						params.getCatPadre());

		exc = xmlParams.errorIsParametersValid();
		if (exc != null) {
			theReturn.withBlock(null, exc);
			return;
		}

		Log.i(TAG, "BackupHttpPetition().ejecutar(CONSULTA_CATEGORIAS)");
		// Request type 7, logged above as CONSULTA_CATEGORIAS, is also the type
		// cloudConsultarCategoria uses. Everything in the anonymous callback runs when the HTTP
		// layer answers, which is why it works from the captured finals theTerminalData and
		// theContext.
		new BackupHttpPetition().ejecutar(7,
				xmlParams,
				new BackupHttpPetition.ReturnBackupHttpPetition() {
					@Override
					public void withBlock(ByteBuffer xmlRespuesta,
							BackupException exception) {

						BackupException exc = null;
						
						// A transport error is passed on unchanged, and no local data is touched.
						if (exception != null) {
							theReturn.withBlock(null, exception);
							return;
						}

						ByteBuffer rawResponse = xmlRespuesta;
						
						RedCLSRespuestaConsultaCategoriasDTO respuestaServer =
								new RedCLSRespuestaConsultaCategoriasDTO();
						// Any parse error, including a no-categories code, ends here as an
						// exception. cloudConsultarCategoria is the variant that turns that code
						// into an empty result instead.
						exc = respuestaServer.setupFromServerResponse(rawResponse);
						if (exc != null) {
							theReturn.withBlock(null, exc);
							return;
						}

						RespuestaConsultaCategoriaDTO paramsresp =
								new RespuestaConsultaCategoriaDTO();
						paramsresp.fuc = theTerminalData.getFuc();
						paramsresp.setRespCode(respuestaServer.getRespCode());
						paramsresp.setRespDesc(respuestaServer.getRespDesc());
						paramsresp.setCategorias(respuestaServer.getCategorias());

						// On a zero server code the DAO replaces the stored categories in one
						// call; a null list from the server is replaced by an empty list so the
						// replace still runs. The description is extended with the local outcome:
						// for example, server text "OK" becomes "OK  Local-Grabar-Datos:Categorías
						// reemplazadas correctamente". A failed replace becomes an exception with
						// the indeterminate code, whose text carries the error wording as its
						// suffix.
						if (paramsresp.getRespCode() == 0) {
							Log.i(TAG, "Begin intento de sincronizar la BD-local de categorias");
							StringBuilder strb = new StringBuilder(paramsresp.getRespDesc());
							DataCategoriasDAO daodatacategorias = new DataCategoriasDAO(theContext);
							List<DataCategoria> categorias = paramsresp.getCategorias();
							if (categorias == null) {
								categorias = new ArrayList<DataCategoria>();
							}
							exc = daodatacategorias.syncToDaoWithCategorias(categorias, theTerminalData.getFuc());
							if (exc != null) {
								Log.i(TAG, "Error al reemplazar la BD-local de categorias");
								strb.append("  Local-Grabar-Datos:").append("Error al reemplazar categorías");
								exc = new BackupException(
										strb.toString(),
										BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
							} else {
								Log.i(TAG, "Reemplazada correctamente la BD-local de categorias");
								strb.append("  Local-Grabar-Datos:").append("Categorías reemplazadas correctamente");
								paramsresp.setRespDesc(strb.toString());
							}
						} else {
							// A non-zero server code becomes an exception with the server's own
							// code and text, and the local data is left alone.
							exc =  new BackupException(
									paramsresp.getRespDesc(),
									paramsresp.getRespCode());
						}
						
						if (exc != null) {
							theReturn.withBlock(null, exc);
						} else {
							theReturn.withBlock(paramsresp, null);
						}
					}
				});
	}

	// Sincronizamos en la BD local las categorias desde el Cloud
	static public void cloudConsultarCategoria(final Context ctx,
			final RedCLSMerchantData pData,
			final ConsultaCategoriaDTO params,
			final RedCLSBackupProductsCallback.CloudConsultarCategoria theReturn) {
		// Unlike downloadCategoriasForMerchan, this applies the caller's filter and writes each
		// returned category with syncToDaoWithCategoria instead of replacing the whole set, so
		// local categories missing from the answer are kept. The null check on params comes after
		// the connectivity and merchant checks, so with no network a null params is reported as
		// code 1004.
		BackupException exc = null;
		
		// El Fuc es el del terminal seleccionado. Con lo cual Validamos lo que tenemos
		exc = errorForConectividad(ctx);
		if (exc != null) {
			theReturn.withBlock(null, exc);
			return;
		}
		exc = errorForComercio(ctx, pData);
		if (exc != null) {
			theReturn.withBlock(null, exc);
			return;
		}

		if (params == null) {
			theReturn.withBlock(null,
							new BackupException(
									"ConsultaCategoriaDTO no puede ser null",
									BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode()));
			return;
		}

		// Ahora ya pedimos los datos al cloud
		ArrayList<RedCLSTerminalData> aterm = new ArrayList<RedCLSTerminalData>();
		aterm.addAll((pData.getTerminalList()));
		final RedCLSTerminalData theTerminalData = aterm.get(0);
		
		final Context theContext = ctx;

		// Same defaults as localConsultarCategoria: negative ids and parent become 0, and a
		// language of 0 or less becomes 2. The fuc is the first terminal's, never the caller's.
		ConsultaCategoriaDTO xmlParams =
				new ConsultaCategoriaDTO();
		xmlParams.setFuc(theTerminalData.getFuc());
		if (params.getIdCategoria() < 0)
			xmlParams.setIdCategoria(0);
		else
			xmlParams.setIdCategoria(params.getIdCategoria());
		if (params.getCodIdioma() <= 0)
			xmlParams.setCodIdioma(2);
		else
			xmlParams.setCodIdioma(params.getCodIdioma());
		if (params.getCatPadre() < 0)
			xmlParams.setCatPadre(0);
		else
			xmlParams.setCatPadre(params.getCatPadre());
		
		RedCLSConsultaCategoriasDTO xmlConsulta =
				new RedCLSConsultaCategoriasDTO(
						theContext,
						theTerminalData,
						xmlParams.getFuc(),
						xmlParams.getIdCategoria(),
						xmlParams.getCodIdioma(),
						xmlParams.getCatPadre());

		exc = xmlConsulta.errorIsParametersValid();
		if (exc != null) {
			theReturn.withBlock(null, exc);
			return;
		}

		Log.i(TAG, "BackupHttpPetition().ejecutar(CONSULTA_CATEGORIAS)");
		new BackupHttpPetition().ejecutar(7,
				xmlConsulta,
				new BackupHttpPetition.ReturnBackupHttpPetition() {
					@Override
					public void withBlock(ByteBuffer xmlRespuesta,
							BackupException exception) {

						BackupException exc = null;
						
						if (exception != null) {
							theReturn.withBlock(null, exception);
							return;
						}

						ByteBuffer rawResponse = xmlRespuesta;
						
						RedCLSRespuestaConsultaCategoriasDTO respuestaServer =
								new RedCLSRespuestaConsultaCategoriasDTO();
						exc = respuestaServer.setupFromServerResponse(rawResponse);
						if (exc != null) {
							// A parse error carrying STATUS_KO_BKP_CATEGORIA_NO_EXISTE is not
							// passed on as an exception. The reply is reset to code 0 with no
							// categories, and it then falls into the empty branch below, which
							// hands the caller a result with that same code. Any other parse error
							// is returned as an exception.
							if (exc.getErrorCode() != BackupErrorType.STATUS_KO_BKP_CATEGORIA_NO_EXISTE.getErrCode()) {
								theReturn.withBlock(null, exc);
								return;
							}
							// Que no haya categorías no es error: se procesa como respuesta válida sin datos
							exc = null;
							respuestaServer.setRespCode(0);
							respuestaServer.setRespDesc(
									"Cloud-Consulta-Categorías: No hay para los criterios de selección especificados");
							respuestaServer.setCategorias(null);
						}

						RespuestaConsultaCategoriaDTO paramsresp =
								new RespuestaConsultaCategoriaDTO();
						paramsresp.fuc = theTerminalData.getFuc();
						paramsresp.setRespCode(respuestaServer.getRespCode());
						paramsresp.setRespDesc(respuestaServer.getRespDesc());
						paramsresp.setCategorias(respuestaServer.getCategorias());

						if (paramsresp.getRespCode() == 0) { 
							Log.i(TAG, "Begin intento de sincronizar la BD-local de categorias");
							StringBuilder strb = new StringBuilder(paramsresp.getRespDesc());
							
							// Obtenemos los resultados recibidos
							List<DataCategoria> categorias = paramsresp.getCategorias();
							// Categories are written one at a time, and the loop stops at the
							// first failure; those written before it stay written. A write failure
							// is reported inside the result with the indeterminate code, not as an
							// exception. For example, with five categories where the third fails,
							// two are stored and the result carries the error code.
							if (categorias != null && !categorias.isEmpty()) {
								DataCategoriasDAO daodatacategorias = new DataCategoriasDAO(theContext);
								BackupException excSync = null;
								for (int idx = 0 ; idx < categorias.size() ; idx++) {
									DataCategoria relacionCategoria = categorias.get(idx);
									excSync = daodatacategorias.syncToDaoWithCategoria(relacionCategoria, theTerminalData.getFuc());
									if (excSync != null) {
										Log.i(TAG, "Record: Error al sincronizar la BD-local de categorias");
										break;
									}
									Log.i(TAG, "Record: Sincronizada correctamente la BD-local de categorias");
								}
								if (excSync != null) {
									strb.append("  Local-Grabar-Datos:").append("Error al reemplazar categorías");
									paramsresp.setRespDesc(strb.toString());
									paramsresp.setRespCode(BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
								} else {
									strb.append("  Local-Grabar-Datos:").append("Categorías reemplazadas correctamente");
									paramsresp.setRespDesc(strb.toString());
								}
							} else {
								// An empty answer, whether it came from the server or from the
								// converted no-categories error, is returned as a result with code
								// STATUS_KO_BKP_CATEGORIA_NO_EXISTE, and nothing is written.
								Log.i(TAG, "No hay categorías para sincronizar la BD-local de categorias");
								paramsresp.setRespCode(BackupErrorType.STATUS_KO_BKP_CATEGORIA_NO_EXISTE.getErrCode());
								paramsresp.setRespDesc("Cloud-Consulta-Categorías: No hay para los criterios de selección especificados");
							}
						} else {
							// En cualquier error
							exc =  new BackupException(
									paramsresp.getRespDesc(),
									paramsresp.getRespCode());
						}
						
						if (exc != null) {
							theReturn.withBlock(null, exc);
						} else {
							theReturn.withBlock(paramsresp, null);
						}
					}
				});		
	}

	// Subimos las gestiones pendientes hacia el Cloud
	static public void uploadLocalCategoriasForMerchan(final Context ctx,
			final RedCLSMerchantData pData,
			final RedCLSBackupProductsCallback.UploadLocalCategoriasForMerchan theReturn) {
		// El Fuc es el del terminal seleccionado. Con lo cual Validamos lo que tenemos
		BackupException exc = null;
		// Pending category operations are uploaded in FIFO order, one HTTP request at a time. This
		// method sends only the head of the queue; BackupCategoriasNextUpload continues with the
		// rest and shares the same contestacionFinal accumulator. If any step fails, the chain
		// stops; the failing pending record is deleted unless the request itself failed. Later
		// operations stay pending in the DAO for the next upload.
		exc = errorForConectividad(ctx);
		if (exc != null) {
			theReturn.withBlock(null, exc);
			return;
		}
		exc = errorForComercio(ctx, pData);
		if (exc != null) {
			theReturn.withBlock(null, exc);
			return;
		}

		ArrayList<RedCLSTerminalData> aterm = new ArrayList<RedCLSTerminalData>();
		aterm.addAll((pData.getTerminalList()));
		final RedCLSTerminalData theTerminalData = aterm.get(0);
		final Context theContext = ctx;
		// contestacionFinal is the single accumulator for the whole run. It starts as a success,
		// each processed operation is registered in it, and the same object is handed to
		// BackupCategoriasNextUpload, so the final answer covers every operation sent.
		final RespuestaGestionCategoriasDTO contestacionFinal = new RespuestaGestionCategoriasDTO();
		contestacionFinal.setRespCode(0);
		contestacionFinal.setRespDesc(
				"Cloud-GestiónDeCategorías:Procesamiento de operaciones pendientes completado");
		contestacionFinal.fuc = theTerminalData.getFuc();
		
		// Obtenemos las gestiones pendientes
		final DataCategoriasDAO daoDataCategorias = new DataCategoriasDAO(ctx);
		RespuestaConsultaCategoriaDTO respuesta = null;
		// A failed read of the pending operations is reported with the indeterminate code and the
		// DAO's description, and nothing is sent.
		respuesta = daoDataCategorias.getFromDaoForGestiones(theTerminalData.getFuc());
		if (respuesta.getRespCode() != 0) {
			exc = new BackupException(
					respuesta.getRespDesc(),
					BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
			
			theReturn.withBlock(null, exc);
			return;
		}
		// Procesamos en FIFO las gestiones pendientes que nos devuelve.
		final List<DataCategoria> list_pendingGestiones = respuesta.getCategorias();
		// With nothing pending, the accumulator is returned as a result rather than an exception.
		// Its code is set to the indeterminate error code and its text to the DAO's, so callers
		// must read the code to tell this case apart from a completed run.
		if (list_pendingGestiones.isEmpty()) {
			// Sin gestiones pendientes devolvemos la respuesta del DAO
			contestacionFinal.setRespCode(BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
			contestacionFinal.setRespDesc(respuesta.getRespDesc());
			contestacionFinal.setOperacionesCategorias(list_pendingGestiones);
			theReturn.withBlock(contestacionFinal, null);
			return;
		}
		// PROCESAMOS:
		final DataCategoria firstGestion = list_pendingGestiones.get(0);
		// Only the head of the FIFO list is sent here; the other operations wait until this answer
		// has been handled.
		Log.i(TAG, "firstGestion.daoid = "+firstGestion.daoid);
		
		// Ahora ya pedimos los datos al cloud
		// Rellenamos los argumentos para el xml.
		RedCLSGestionCategoriasDTO xmlParams =
				new RedCLSGestionCategoriasDTO(
						theContext,
						theTerminalData,
						theTerminalData.getFuc(),
						firstGestion.getBajaLogica(),
						firstGestion.getIdCategoria(),
						firstGestion.getCatPadre(),
						firstGestion.getNombre(),
						firstGestion.getDescripcion(),
						firstGestion.getIvaDef(),
						firstGestion.getCodIdioma(),
						firstGestion.getCatDef());

		// The stored action from getBajaLogica is passed as the request action, so one record type
		// carries adds, deletes and modifications alike.
		exc = xmlParams.errorIsParametersValid();
		// An operation that fails its own validation is deleted from the pending table before the
		// error is returned, so a later upload will not meet it again. The operations behind it
		// are not tried in this run.
		if (exc != null) { // Forzamos el borrado del registro de gestión y devolvemos el error.
			if (daoDataCategorias.deleteRecordWithIndauto(firstGestion.daoid) == null)
			{
				// Ok borrado
				Log.i(TAG,
						"Operación-0: Se ha forzado el borrado en DAO del registro de gestión con daoid = "+
						firstGestion.daoid);
			}
			theReturn.withBlock(null, exc);
			return;
		}

		Log.i(TAG, "BackupHttpPetition().ejecutar(GESTION_CATEGORIAS)");
		// Request type 8, logged above as GESTION_CATEGORIAS. The callback below decides, for the
		// head operation, whether its pending row is kept, deleted or turned into a catalogue
		// change.
		new BackupHttpPetition().ejecutar(8,
				xmlParams,
				new BackupHttpPetition.ReturnBackupHttpPetition() {
					@Override
					public void withBlock(ByteBuffer xmlRespuesta, BackupException exception) {
						BackupException exc = null;
						
						// Tratamos el error de la petición
						DataCategoria firstGestion = list_pendingGestiones.get(0);
						// This reads index 0 again inside the callback. The list is not changed
						// until remove(0) below, so it is the same operation that was sent. A
						// transport error keeps the pending record for a later upload and ends the
						// chain, and the remaining operations are not attempted in this run.
						if (exception != null) {
							// Conservamos el registro de gestión para un envío posterior
							Log.i(TAG,
									"Operación-0: Se conserva en DAO el registro de gestión con daoid = "+
									firstGestion.daoid);
							theReturn.withBlock(null, exception);
							return;
						}

						ByteBuffer rawResponse = xmlRespuesta;
						RedCLSRespuestaGestionCategoriasDTO respuestaServer =
								new RedCLSRespuestaGestionCategoriasDTO();
						// A reply that cannot be parsed deletes the pending record, unlike a
						// transport error, and ends the chain with the parse exception.
						exc = respuestaServer.setupFromServerResponse(rawResponse);
						if (exc != null) {
							// Forzamos el borrado del registro de gestión
							if (daoDataCategorias.deleteRecordWithIndauto(firstGestion.daoid) == null)
							{
								// Ok; borrado
								Log.i(TAG,
										"Operación-0: Se ha forzado el borrado en DAO del registro de gestión con daoid = "+
										firstGestion.daoid);
							}
							
							theReturn.withBlock(null, exc);
							return;
						}

						// La petición fue bien: el servidor nos devuelve la categoría asignada.
						DataCategoria bytesCategoriaSaved = respuestaServer.getCategoria();
						// A parsed reply that carries no category is handled the same way: the
						// record is deleted, the chain ends, and an indeterminate error is
						// returned.
						if (bytesCategoriaSaved == null) {
							// Algo fallo. Forzamos el borrado del registro de gestión
							if (daoDataCategorias.deleteRecordWithIndauto(firstGestion.daoid) == null)
							{
								// Ok; borrado
								Log.i(TAG,
										"Operación-0: Se ha forzado el borrado en DAO del registro de gestión con daoid = "+
										firstGestion.daoid);
							}
							
							exc = new BackupException(
											"Operación-0: Error procesando datos del Servidor",
											BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
							theReturn.withBlock(null, exc);
							return;
						}

						// Acciones: 1 alta, 2 baja, 3 modificación.
						// En alta y modificación se conserva la acción local; en baja se copian los datos locales.
						if ((firstGestion.getBajaLogica() == 1) ||
							(firstGestion.getBajaLogica() == 3))
						{
							bytesCategoriaSaved.setBajaLogica(firstGestion.getBajaLogica());
							bytesCategoriaSaved.setCatDef(firstGestion.getCatDef());
						}
						else if (firstGestion.getBajaLogica() == 2)
						{
							// The local delete further down looks the category up by
							// getIdCategoria. Copying the local id here makes it remove the row
							// the merchant chose, whatever id the reply carries.
							bytesCategoriaSaved.setCatPadre(firstGestion.getCatPadre());
							bytesCategoriaSaved.setCodIdioma(firstGestion.getCodIdioma());
							bytesCategoriaSaved.setDescripcion(firstGestion.getDescripcion());
							bytesCategoriaSaved.setIvaDef(firstGestion.getIvaDef());
							bytesCategoriaSaved.setNombre(firstGestion.getNombre());
							bytesCategoriaSaved.setIdCategoria(firstGestion.getIdCategoria());
							bytesCategoriaSaved.setBajaLogica(firstGestion.getBajaLogica());
						}

						// Forzamos el borrado del registro de gestión
						if (daoDataCategorias.deleteRecordWithIndauto(firstGestion.daoid) == null)
						{
							// Ok; borrado
							Log.i(TAG,
									"Operación-0: Se ha forzado el borrado en DAO del registro de gestión con daoid = "+
									firstGestion.daoid);
						}
						
						// Alta/modificación: guardamos la categoría; baja: la borramos de la BD local.
						if ((bytesCategoriaSaved.getBajaLogica() == 1) ||
							(bytesCategoriaSaved.getBajaLogica() == 3))
						{
							// The pending row has already been removed just above, before this
							// table update; the update's result only decides whether a log line is
							// written, and the run continues either way. daoid and the action are
							// cleared so the row is written as an ordinary category rather than as
							// a pending operation. Both are restored after the write so that the
							// report shows which pending record was handled.
							bytesCategoriaSaved.daoid = 0;
							bytesCategoriaSaved.setBajaLogica(0); // Normalizamos la operación.
							if (daoDataCategorias.syncToDaoWithCategoria(bytesCategoriaSaved, theTerminalData.getFuc()) == null) {
								Log.i(TAG,
									"Operación-0: Se ha sincronizado en DAO con el nuevo registro de alta/modificación");
							}
						}
						else if (bytesCategoriaSaved.getBajaLogica() == 2)
						{
							// For a delete, the category is removed from the local table by its id
							// together with the fuc.
							if (daoDataCategorias.deleteRecordWithIdcategoria(bytesCategoriaSaved.getIdCategoria(), theTerminalData.getFuc()) == null) {
								Log.i(TAG,
									"Operación-0: Se ha sincronizado en DAO con el nuevo registro de baja");
							}
						}
						// Recuperamos el daoid original
						bytesCategoriaSaved.daoid = firstGestion.daoid;
						bytesCategoriaSaved.setBajaLogica(firstGestion.getBajaLogica());

						// Registramos el resultado de la operación
						contestacionFinal.registrarOperacionCategoria(bytesCategoriaSaved);

						// Reanudamos el siguiente o devolvemos el estado si es el ultimo
						if (list_pendingGestiones.size() == 1)
						{
							// Reached only on the last operation. A non-zero code in the parsed
							// reply marks the whole run as not completed, and that is still
							// delivered as a result, not an exception. For example, one pending
							// operation with a reply code of 9 gives a result whose code is 9.
							if (respuestaServer.getRespCode() != 0) {
								contestacionFinal.setRespCode(respuestaServer.getRespCode());
								contestacionFinal.setRespDesc(
										"Cloud-GestiónDeCategorías:"+
										"Procesamiento de operaciones pendientes no completado");
							}
							theReturn.withBlock(contestacionFinal, null);
						}
						else
						{
							// remove(0) drops the handled head, so the next class starts from the
							// following operation with the same list and accumulator. For example,
							// three pending operations leave two for BackupCategoriasNextUpload.
							list_pendingGestiones.remove(0);
							new BackupCategoriasNextUpload()
								.ejecutar(
									theContext,
									theTerminalData,
									contestacionFinal,
									list_pendingGestiones,
									theReturn);
						}
					}
				});
	}
	
	// Rellena el ImageView con la imagen obtenida del Cloud
	static public void cloudFillImageview(final Context ctx,
			final RedCLSMerchantData pData, 
			final Integer idcatprod,
			final ImageView imgview,
			final Bitmap bm,
			final boolean assistEnable) {
		// Hands everything to BackupImagenCloud. No connectivity or merchant check is made at this
		// level, and nothing is returned to the caller.
		new BackupImagenCloud()
		.ejecutar(
				ctx,
				pData,
				idcatprod,
				imgview,
				bm,
				assistEnable);
	}

	// Rellena el ImageView con la imagen de la caché local
	static public void localFillImageview(final Context ctx,
			final String hostfuc,
			final Integer idcatprod,
			final ImageView imgview,
			final Bitmap bm) {
		// Hands everything to BackupImagenCache, which works from hostfuc instead of merchant
		// data; nothing is returned to the caller.
		new BackupImagenCache()
		.ejecutar(
				ctx,
				hostfuc,
				idcatprod,
				imgview,
				bm);
	}
	
	// Devolvemos los datos locales de los productos de un comercio determinado.
	static public void localConsultarProducto(final Context ctx,
			final String hostfuc, 
			final ConsultaProductosDTO paramsConsulta,
			final RedCLSBackupProductsCallback.LocalConsultarProducto theReturn) {
	
		// Synchronous, with the same structure as localConsultarCategoria: theReturn is called
		// once before the method returns.
		if (hostfuc == null) {
			theReturn.withBlock(null,
							new BackupException(
									"FUC no puede ser null",
									BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode()));
			return;
		}
		if (paramsConsulta == null) {
			theReturn.withBlock(null,
							new BackupException(
									"ConsultaProductosDTO no puede ser null",
									BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode()));
			return;
		}
	
		// Rellenamos los parametros de filtro
		ConsultaProductosDTO params = new ConsultaProductosDTO();
		// The fuc is forced to hostfuc. Negative category and product ids become 0, and a language
		// of 0 or less becomes 2. For example, idCategoria 4, idProducto -2 and codIdioma -1 give
		// 4, 0 and 2.
		params.setFuc(hostfuc);// No se permite filtrara que dependa del fuc.
		if (paramsConsulta.getIdCategoria() < 0)
			params.setIdCategoria(0);
		else
			params.setIdCategoria(paramsConsulta.getIdCategoria());
		if (paramsConsulta.getIdProducto() < 0)
			params.setIdProducto(0);
		else
			params.setIdProducto(paramsConsulta.getIdProducto());
		if (paramsConsulta.getCodIdioma() <= 0)
			params.setCodIdioma(2);
		else
			params.setCodIdioma(paramsConsulta.getCodIdioma());
		DataProductosDAO daodataproductos = new DataProductosDAO(ctx);
		// The filter must be loaded into the DAO before it is checked and read, because the DAO
		// keeps it as state.
		daodataproductos.refreshWithDataConsulta(params);
		BackupException exc = daodataproductos.errorIsConsultaValid();
		if (exc != null) {
			theReturn.withBlock(null, exc);
			return;
		}
	
		RespuestaConsultaProductosDTO respuesta = null;
		respuesta = daodataproductos.getFromDao(hostfuc); // El hostfuc, no el de particion.
		int rescode = respuesta.getRespCode();
		// An empty list is returned as a result with code STATUS_KO_BKP_PRODUCTO_NO_EXISTE, while
		// a non-zero DAO code becomes an exception carrying that code.
		if (rescode == 0) {
			if (respuesta.getProductos().isEmpty())
			{
				respuesta.setRespCode(BackupErrorType.STATUS_KO_BKP_PRODUCTO_NO_EXISTE.getErrCode());
				respuesta.setRespDesc(
						"Local-Consulta-Productos: No hay para los criterios de selección especificados");
				theReturn.withBlock(respuesta, null);
			}
			else
				theReturn.withBlock(respuesta, null);
		} else {
			exc = new BackupException(
					"Error en la recuperación local de productos",
					respuesta.getRespCode());
			theReturn.withBlock(null, exc);
		}
	}
	
	// Devolvemos los datos locales de las Operaciones pendientes de los productos de un comercio determinado.
	static public List<DataProducto> localPendientesGestionesProductosForfuc(final Context ctx, final String hostfuc)
	{
		// Returns the pending product operations for hostfuc. Null stands for a null hostfuc or a
		// failed read, and an empty list for nothing pending, the same contract as the category
		// version.
		List<DataProducto> listGestionProductos = null;
		
		if (hostfuc == null) {
			return listGestionProductos;
		}
		
		DataProductosDAO daodataproductos = new DataProductosDAO(ctx);
	
		RespuestaConsultaProductosDTO respuesta = null;
		
		respuesta = daodataproductos.getFromDaoForGestiones(hostfuc); // El hostfuc, no el de particion.
	
		int rescode = respuesta.getRespCode();
		
		if (rescode != 0) {
			return listGestionProductos;
		} else {
			listGestionProductos = respuesta.getProductos();
		}
		
		if (listGestionProductos.isEmpty())
			return listGestionProductos; // no hay pendientes.
		
		for (int i = 0 ; i < listGestionProductos.size() ; i++) {
			DataProducto operaciongestionproducto = listGestionProductos.get(i);
			Log.i("RedCLSBackupProductsManager",
					"Operación (daoid="+operaciongestionproducto.daoid+
					",accion="+operaciongestionproducto.getBajaLogica()+")"+
					" para gestión de producto pendiente de upload Cloud");
		}
		
		return listGestionProductos;
	}
	
	// Borrado forzado de los registros de las gestiones pendientes de productos
	static public BackupException localDescartarGestionesProductosForfuc(final Context ctx, final String hostfuc)
	{
		// Deletes every pending product operation for hostfuc, one row at a time by daoid,
		// stopping at the first failure. Returns null on success or when nothing is pending.
		BackupException exc = null;
		List<DataProducto> listGestionProductos = null;
		
		if (hostfuc == null) {
			exc = new BackupException(
							"FUC no puede ser null",
							BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
			return exc;
		}
		
		listGestionProductos = localPendientesGestionesProductosForfuc(ctx, hostfuc);
		
		if (listGestionProductos == null) {
			exc = new BackupException(
					"Error en la recuperación local de gestiones de productos pendientes",
					BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
			return exc;
		}
		
		if (listGestionProductos.isEmpty())
			return exc;
		
		// Creamos el DAO
		DataProductosDAO daodatacat = new DataProductosDAO(ctx);
		// Borrado forzado de todas las gestiones pendientes
		for (int i = 0 ; i < listGestionProductos.size() ; i++) {
			DataProducto operaciongestionproducto = listGestionProductos.get(i);
			Log.i("RedCLSBackupProductsManager",
					"Descartando Operación (daoid="+operaciongestionproducto.daoid+
					",accion="+operaciongestionproducto.getBajaLogica()+")"+
					" para gestión de producto pendiente");
			if (daodatacat.deleteRecordWithIndauto(operaciongestionproducto.daoid) != null) { 
				String msg = "Error en el forzado de borrado en DAO del registro daoid = "+
						operaciongestionproducto.daoid;
				Log.i("RedCLSBackupProductsManager", msg);
				exc = new BackupException(msg,
						BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
				break;
			} else {
				Log.i("RedCLSBackupProductsManager", "Se ha forzado OK el borrado en DAO del registro daoid = "+
						operaciongestionproducto.daoid);
			}
		}
		return exc;
	}
	
	// Guardamos los datos de un producto como NUEVO de un comercio determinado en el DAO.
	static public void localAltaProducto(final Context ctx,
			final String hostfuc, 
			final GestionProductosDTO paramsGestion,
			final RedCLSBackupProductsCallback.LocalAltaProducto theReturn) {
	
		// Records a product add as a pending row; nothing is sent to the cloud until
		// uploadLocalProductosForMerchan runs. The caller's DTO is copied into a new one with the
		// action forced to 1.
		if (hostfuc == null) {
			theReturn.withBlock(null,
							new BackupException(
									"FUC no puede ser null",
									BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode()));
			return;
		}
		if (paramsGestion == null) {
			theReturn.withBlock(null,
							new BackupException(
									"GestionProductosDTO no puede ser null",
									BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode()));
			return;
		}
	
		// Rellenamos los parametros de gestion
		GestionProductosDTO params = new GestionProductosDTO();
		RespuestaGestionProductosDTO respuesta = null;
	
		// La accion se fuerza siempre a ALTA (1). Una copia.
		params.setFuc(hostfuc);
		params.setAccion(1);
 
		// Defaults for the copy: negative product, category and new-category ids become 0; a null
		// name, description, reference or image becomes an empty string; and a negative
		// unit-of-measure id becomes -1.
		if (paramsGestion.getIdProducto() < 0)
			params.setIdProducto(0);		
		else		
		params.setIdProducto(paramsGestion.getIdProducto());
	
		if (paramsGestion.getNombre() == null)		
		params.setNombre("");		
		else		
		params.setNombre(paramsGestion.getNombre());
	
		if (paramsGestion.getDescripcion() == null)		
		params.setDescripcion("");		
		else		
		params.setDescripcion(paramsGestion.getDescripcion());
	
		if (paramsGestion.getIdCategoria() < 0)
			params.setIdCategoria(0);
		else		
		params.setIdCategoria(paramsGestion.getIdCategoria());
	
		if (paramsGestion.getRefProducto() == null)		
		params.setRefProducto("");		
		else		
		params.setRefProducto(paramsGestion.getRefProducto());	
	
		if (paramsGestion.getIdTipoMedida() < 0)
			params.setIdTipoMedida(-1);
		else		
		params.setIdTipoMedida(paramsGestion.getIdTipoMedida());
	
		// A price, offer price or discount percentage of zero or less becomes 0.0; for example, a
		// price of -3.5 is stored as 0.0.
		if (paramsGestion.getImporte() <= 0.0)
			params.setImporte(0.0);		
		else		
		params.setImporte(paramsGestion.getImporte());
	
		// Currency and country codes of zero or less take the shared defaults from
		// BackupCommonUtils, and a language of zero or less becomes 2.
		if (paramsGestion.getCodMoneda() <= 0)
			params.setCodMoneda(BackupCommonUtils.DEFAULT_CODE_MONEDA);		
		else
		params.setCodMoneda(paramsGestion.getCodMoneda());
	
		if (paramsGestion.getCodIdioma() <= 0)
			params.setCodIdioma(2);
		else
		params.setCodIdioma(paramsGestion.getCodIdioma());
	
		if (paramsGestion.getImpOferta() <= 0.0)
			params.setImpOferta(0.0);		
		else		
		params.setImpOferta(paramsGestion.getImpOferta());
	
		if (paramsGestion.getPorcentDescuento() <= 0.0)
			params.setPorcentDescuento(0.0);		
		else		
		params.setPorcentDescuento(paramsGestion.getPorcentDescuento());

		if (paramsGestion.getPais() <= 0)
			params.setPais(BackupCommonUtils.DEFAULT_CODE_PAIS); // Por defecto España
		else
		params.setPais(paramsGestion.getPais());
	
		// Only a negative VAT id is replaced. Its replacement, 2, is also the id of the single
		// fallback entry that localConsultarTiposIva builds. A VAT id of 0 is kept as given.
		if (paramsGestion.getIva() < 0)
			params.setIva(2);
		else		
		params.setIva(paramsGestion.getIva());
	
		if (paramsGestion.getIdCategoriaNew() < 0)
			params.setIdCategoriaNew(0);
		else		
		params.setIdCategoriaNew(paramsGestion.getIdCategoriaNew());
	
		if (paramsGestion.getImg64() == null)
			params.setImg64(""); // Sin imagen
		else		
		params.setImg64(paramsGestion.getImg64());
	
		// Escribimos la gestion
		DataProductosDAO daodataprod = new DataProductosDAO(ctx);
		// Load, check, then write: the DAO keeps the data between these three calls, so their
		// order matters.
		daodataprod.refreshWithDataGestion(params);
		BackupException exc = daodataprod.errorIsGestionValid();
		if (exc != null) {
			theReturn.withBlock(null, exc);
			return;
		}
		respuesta = daodataprod.gestionFromDao(hostfuc);
		if (respuesta.getRespCode() == 0) {
			theReturn.withBlock(respuesta, null);
		} else {
			exc = new BackupException(
					"Error en el registro de operación alta sobre productos locales",
					respuesta.getRespCode());
			theReturn.withBlock(null, exc);
		}
	}
	
	// Guardamos los datos de un producto como MODIFICADO de un comercio determinado en el DAO.
	static public void localModificarProducto(final Context ctx,
			final String hostfuc, 
			final GestionProductosDTO paramsGestion,
			final RedCLSBackupProductsCallback.LocalModificarProducto theReturn) {
	
		// Same copy and defaults as localAltaProducto, with action 3. The three product methods
		// must be changed together to keep their defaults alike.
		if (hostfuc == null) {
			theReturn.withBlock(null,
							new BackupException(
									"FUC no puede ser null",
									BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode()));
			return;
		}
		if (paramsGestion == null) {
			theReturn.withBlock(null,
							new BackupException(
									"GestionProductosDTO no puede ser null",
									BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode()));
			return;
		}
	
		// Rellenamos los parametros de gestion
		GestionProductosDTO params = new GestionProductosDTO();
		RespuestaGestionProductosDTO respuesta = null;
	
		// Forzamos que la accion sea modificación (3)
		params.setFuc(hostfuc);
		params.setAccion(3);
 
		if (paramsGestion.getIdProducto() < 0)
			params.setIdProducto(0);		
		else		
		params.setIdProducto(paramsGestion.getIdProducto());
	
		if (paramsGestion.getNombre() == null)		
		params.setNombre("");		
		else		
		params.setNombre(paramsGestion.getNombre());
	
		if (paramsGestion.getDescripcion() == null)		
		params.setDescripcion("");		
		else		
		params.setDescripcion(paramsGestion.getDescripcion());
	
		if (paramsGestion.getIdCategoria() < 0)
			params.setIdCategoria(0);
		else		
		params.setIdCategoria(paramsGestion.getIdCategoria());
	
		if (paramsGestion.getRefProducto() == null)		
		params.setRefProducto("");		
		else		
		params.setRefProducto(paramsGestion.getRefProducto());	
	
		if (paramsGestion.getIdTipoMedida() < 0)
			params.setIdTipoMedida(-1);
		else		
		params.setIdTipoMedida(paramsGestion.getIdTipoMedida());
	
		if (paramsGestion.getImporte() <= 0.0)
			params.setImporte(0.0);		
		else		
		params.setImporte(paramsGestion.getImporte());
	
		if (paramsGestion.getCodMoneda() <= 0)
			params.setCodMoneda(BackupCommonUtils.DEFAULT_CODE_MONEDA);		
		else
		params.setCodMoneda(paramsGestion.getCodMoneda());
	
		if (paramsGestion.getCodIdioma() <= 0)
			params.setCodIdioma(2);
		else
		params.setCodIdioma(paramsGestion.getCodIdioma());
	
		if (paramsGestion.getImpOferta() <= 0.0)
			params.setImpOferta(0.0);		
		else		
		params.setImpOferta(paramsGestion.getImpOferta());
	
		if (paramsGestion.getPorcentDescuento() <= 0.0)
			params.setPorcentDescuento(0.0);		
		else		
		params.setPorcentDescuento(paramsGestion.getPorcentDescuento());

		if (paramsGestion.getPais() <= 0)
			params.setPais(BackupCommonUtils.DEFAULT_CODE_PAIS); // Por defecto España
		else
		params.setPais(paramsGestion.getPais());
	
		if (paramsGestion.getIva() < 0)
			params.setIva(2);
		else		
		params.setIva(paramsGestion.getIva());
	
		if (paramsGestion.getIdCategoriaNew() < 0)
			params.setIdCategoriaNew(0);
		else		
		params.setIdCategoriaNew(paramsGestion.getIdCategoriaNew());
	
		if (paramsGestion.getImg64() == null)
			params.setImg64(""); // Sin imagen
		else		
		params.setImg64(paramsGestion.getImg64());
	
		// Escribimos la gestion
		DataProductosDAO daodataprod = new DataProductosDAO(ctx);
		daodataprod.refreshWithDataGestion(params);
		BackupException exc = daodataprod.errorIsGestionValid();
		if (exc != null) {
			theReturn.withBlock(null, exc);
			return;
		}
		respuesta = daodataprod.gestionFromDao(hostfuc);
		if (respuesta.getRespCode() == 0) {
			theReturn.withBlock(respuesta, null);
		} else {
			exc = new BackupException(
					"Error en el registro de operación modificación sobre productos locales",
					respuesta.getRespCode());
			theReturn.withBlock(null, exc);
		}
	}
	
	// Guardamos los datos de un producto como DADO DE BAJA de un comercio determinado en el DAO.
	static public void localBajaProducto(final Context ctx,
			final String hostfuc, 
			final GestionProductosDTO paramsGestion,
			final RedCLSBackupProductsCallback.LocalBajaProducto theReturn) {
	
		// Same as localAltaProducto, with action 2. All fields are stored, because for a delete
		// the upload copies them over the server's answer.
		if (hostfuc == null) {
			theReturn.withBlock(null,
							new BackupException(
									"FUC no puede ser null",
									BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode()));
			return;
		}
		if (paramsGestion == null) {
			theReturn.withBlock(null,
							new BackupException(
									"GestionProductosDTO no puede ser null",
									BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode()));
			return;
		}
	
		// Rellenamos los parametros de gestion
		GestionProductosDTO params = new GestionProductosDTO();
		RespuestaGestionProductosDTO respuesta = null;
	
		// Forzamos que la accion sea baja (2)
		params.setFuc(hostfuc);
		params.setAccion(2);
 
		if (paramsGestion.getIdProducto() < 0)
			params.setIdProducto(0);		
		else		
		params.setIdProducto(paramsGestion.getIdProducto());
	
		if (paramsGestion.getNombre() == null)		
		params.setNombre("");		
		else		
		params.setNombre(paramsGestion.getNombre());
	
		if (paramsGestion.getDescripcion() == null)		
		params.setDescripcion("");		
		else		
		params.setDescripcion(paramsGestion.getDescripcion());
	
		if (paramsGestion.getIdCategoria() < 0)
			params.setIdCategoria(0);
		else		
		params.setIdCategoria(paramsGestion.getIdCategoria());
	
		if (paramsGestion.getRefProducto() == null)		
		params.setRefProducto("");		
		else		
		params.setRefProducto(paramsGestion.getRefProducto());	
	
		if (paramsGestion.getIdTipoMedida() < 0)
			params.setIdTipoMedida(-1);
		else		
		params.setIdTipoMedida(paramsGestion.getIdTipoMedida());
	
		if (paramsGestion.getImporte() <= 0.0)
			params.setImporte(0.0);		
		else		
		params.setImporte(paramsGestion.getImporte());
	
		if (paramsGestion.getCodMoneda() <= 0)
			params.setCodMoneda(BackupCommonUtils.DEFAULT_CODE_MONEDA);		
		else
		params.setCodMoneda(paramsGestion.getCodMoneda());
	
		if (paramsGestion.getCodIdioma() <= 0)
			params.setCodIdioma(2);
		else
		params.setCodIdioma(paramsGestion.getCodIdioma());
	
		if (paramsGestion.getImpOferta() <= 0.0)
			params.setImpOferta(0.0);		
		else		
		params.setImpOferta(paramsGestion.getImpOferta());
	
		if (paramsGestion.getPorcentDescuento() <= 0.0)
			params.setPorcentDescuento(0.0);		
		else		
		params.setPorcentDescuento(paramsGestion.getPorcentDescuento());

		if (paramsGestion.getPais() <= 0)
			params.setPais(BackupCommonUtils.DEFAULT_CODE_PAIS); // Por defecto España
		else
		params.setPais(paramsGestion.getPais());
	
		if (paramsGestion.getIva() < 0)
			params.setIva(2);
		else		
		params.setIva(paramsGestion.getIva());
	
		if (paramsGestion.getIdCategoriaNew() < 0)
			params.setIdCategoriaNew(0);
		else		
		params.setIdCategoriaNew(paramsGestion.getIdCategoriaNew());
	
		if (paramsGestion.getImg64() == null)
			params.setImg64(""); // Sin imagen
		else		
		params.setImg64(paramsGestion.getImg64());
	
		// Escribimos la gestion
		DataProductosDAO daodataprod = new DataProductosDAO(ctx);
		daodataprod.refreshWithDataGestion(params);
		BackupException exc = daodataprod.errorIsGestionValid();
		if (exc != null) {
			theReturn.withBlock(null, exc);
			return;
		}
		respuesta = daodataprod.gestionFromDao(hostfuc);
		if (respuesta.getRespCode() == 0) {
			theReturn.withBlock(respuesta, null);
		} else {
			exc = new BackupException(
					"Error en el registro de operación baja sobre productos locales",
					respuesta.getRespCode());
			theReturn.withBlock(null, exc);
		}
	}
	
	// Nos descargamos todos los productos y reemplazamos con ellos la BD local
	static public void downloadProductosForMerchan(final Context ctx,
			final RedCLSMerchantData pData,
			final RedCLSBackupProductsCallback.DownloadProductosForMerchan theReturn) {
		// Replaces the whole local product set for the first terminal's fuc with the cloud's
		// answer. It uses a fixed query (category 0, product 0, language 2) and request type 5.
		// theReturn is called from the HTTP callback, or at once when a check fails.
		BackupException exc = null;
		// El Fuc es el del terminal seleccionado. Con lo cual Validamos lo que tenemos
		exc = errorForConectividad(ctx);
		if (exc != null) {
			theReturn.withBlock(null, exc);
			return;
		}
		exc = errorForComercio(ctx, pData);
		if (exc != null) {
			theReturn.withBlock(null, exc);
			return;
		}
		// Ahora ya pedimos los datos al cloud
		ArrayList<RedCLSTerminalData> aterm = new ArrayList<RedCLSTerminalData>();
		aterm.addAll((pData.getTerminalList()));
		final RedCLSTerminalData theTerminalData = aterm.get(0);
		
		final Context theContext = ctx;

		ConsultaProductosDTO params = new ConsultaProductosDTO();
		params.setFuc(theTerminalData.getFuc());
		params.setIdCategoria(0);
		params.setIdProducto(0);
		params.setCodIdioma(2); // Español

		// The argument order differs from the category request: the terminal comes last, and the
		// product id comes before the category id. Both are numeric ids, so swapping them would
		// still compile.
		RedCLSConsultaProductosDTO xmlParams =
				new RedCLSConsultaProductosDTO(
						theContext,
						params.getFuc(),
						params.getIdProducto(),
						params.getIdCategoria(),
						params.getCodIdioma(),
						theTerminalData);
		exc = xmlParams.errorIsParametersValid();
		if (exc != null) {
			theReturn.withBlock(null, exc);
			return;
		}

		Log.i(TAG, "BackupHttpPetition().ejecutar(CONSULTA_PRODUCTOS)");
		new BackupHttpPetition().ejecutar(5,
				xmlParams,
				new BackupHttpPetition.ReturnBackupHttpPetition() {
					@Override
					public void withBlock(ByteBuffer xmlRespuesta,
							BackupException exception) {
						BackupException exc = null;
						
						if (exception != null) {
							theReturn.withBlock(null, exception);
							return;
						}

						ByteBuffer rawResponse = xmlRespuesta;
						
						RedCLSRespuestaConsultaProductoDTO respuestaServer =
								new RedCLSRespuestaConsultaProductoDTO();
						// Any parse error, including a no-products code, is returned here as an
						// exception.
						exc = respuestaServer.setupFromServerResponse(rawResponse);
						if (exc != null) {
							theReturn.withBlock(null, exc);
							return;
						}

						RespuestaConsultaProductosDTO paramsresp =
								new RespuestaConsultaProductosDTO();
						paramsresp.fuc = theTerminalData.getFuc();
						paramsresp.setRespCode(respuestaServer.getRespCode());
						paramsresp.setRespDesc(respuestaServer.getRespDesc());
						paramsresp.setProductos(respuestaServer.getProductos());

						// On a zero server code the DAO replaces all stored products in one call,
						// with a null list turned into an empty one. The result text gains the
						// local outcome, and a failed replace becomes an exception with the
						// indeterminate code.
						if (paramsresp.getRespCode() == 0) {
							Log.i(TAG, "Begin intento de reemplazar la BD-local de productos");
							StringBuilder strb = new StringBuilder(paramsresp.getRespDesc());
							DataProductosDAO daodataproductos = new DataProductosDAO(theContext);
							List<DataProducto> productos = paramsresp.getProductos();
							if (productos == null) {
								productos = new ArrayList<DataProducto>();
							}
							exc = daodataproductos.syncToDaoWithProductos(productos, theTerminalData.getFuc());
							if (exc != null) {
								Log.i(TAG, "Error al reemplazar la BD-local de productos");
								strb.append("  Local-Grabar-Datos:").append("Error al reemplazar productos");
								exc = new BackupException(
										strb.toString(),
										BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
							} else {
								Log.i(TAG, "Reemplazada correctamente la BD-local de productos");
								strb.append("  Local-Grabar-Datos:").append("Productos reemplazados correctamente");
								paramsresp.setRespDesc(strb.toString());
							}
						} else {
							exc = new BackupException(paramsresp.getRespDesc(), paramsresp.getRespCode());
						}
						
						if (exc != null) {
							theReturn.withBlock(null, exc);
						} else {
							theReturn.withBlock(paramsresp, null);
						}
					}
				});
	}

	// Sincronizamos en la BD local los productos desde el Cloud
	static public void cloudConsultarProducto(final Context ctx,
			final RedCLSMerchantData pData,
			final ConsultaProductosDTO paramsConsulta,
			final RedCLSBackupProductsCallback.CloudConsultarProducto theReturn) {
		// Applies the caller's filter and writes each returned product with syncToDaoWithProducto,
		// so products missing from the answer stay in the local table. As in the category version,
		// a null paramsConsulta is only detected after the connectivity and merchant checks.
		BackupException exc = null;
		// El Fuc es el del terminal seleccionado. Con lo cual Validamos lo que tenemos
		exc = errorForConectividad(ctx);
		if (exc != null) {
			theReturn.withBlock(null, exc);
			return;
		}
		exc = errorForComercio(ctx, pData);
		if (exc != null) {
			theReturn.withBlock(null, exc);
			return;
		}

		if (paramsConsulta == null) {
			theReturn.withBlock(null,
							new BackupException(
									"ConsultaProductosDTO no puede ser null",
									BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode()));
			return;
		}

		// Ahora ya pedimos los datos al cloud
		ArrayList<RedCLSTerminalData> aterm = new ArrayList<RedCLSTerminalData>();
		aterm.addAll((pData.getTerminalList()));
		final RedCLSTerminalData theTerminalData = aterm.get(0);
		
		final Context theContext = ctx;

		// The fuc comes from the first terminal. Negative ids become 0, and a language of 0 or
		// less becomes 2.
		ConsultaProductosDTO params = new ConsultaProductosDTO();
		params.setFuc(theTerminalData.getFuc());
		if (paramsConsulta.getIdCategoria() < 0)
			params.setIdCategoria(0);
		else
			params.setIdCategoria(paramsConsulta.getIdCategoria());
		if (paramsConsulta.getIdProducto() < 0)
			params.setIdProducto(0);
		else
			params.setIdProducto(paramsConsulta.getIdProducto());
		if (paramsConsulta.getCodIdioma() <= 0)
			params.setCodIdioma(2); // Español
		else
			params.setCodIdioma(paramsConsulta.getCodIdioma());

		RedCLSConsultaProductosDTO xmlParams =
				new RedCLSConsultaProductosDTO(
						theContext,
						params.getFuc(),
						params.getIdProducto(),
						params.getIdCategoria(),
						params.getCodIdioma(),
						theTerminalData);

		exc = xmlParams.errorIsParametersValid();
		if (exc != null) {
			theReturn.withBlock(null, exc);
			return;
		}

		Log.i(TAG, "BackupHttpPetition().ejecutar(CONSULTA_PRODUCTOS)");
		new BackupHttpPetition()
		.ejecutar(5,
				xmlParams,
				new BackupHttpPetition.ReturnBackupHttpPetition() {
					@Override
					public void withBlock(ByteBuffer xmlRespuesta,
							BackupException exception) {
						BackupException exc = null;
						
						if (exception != null) {
							theReturn.withBlock(null, exception);
							return;
						}

						ByteBuffer rawResponse = xmlRespuesta;						
						RedCLSRespuestaConsultaProductoDTO
							respuestaServer =
								new RedCLSRespuestaConsultaProductoDTO();
						exc = respuestaServer.setupFromServerResponse(rawResponse);
						if (exc != null) {
							// A parse error with STATUS_KO_BKP_PRODUCTO_NO_EXISTE becomes an empty
							// success here. It then leaves the empty branch below as a result
							// carrying that same code. Other parse errors are returned as
							// exceptions.
							if (exc.getErrorCode() != BackupErrorType.STATUS_KO_BKP_PRODUCTO_NO_EXISTE.getErrCode()) {
								theReturn.withBlock(null, exc);
								return;
							}
							// Que no haya productos no es error: se procesa como respuesta válida sin datos
							exc = null;
							respuestaServer.setRespCode(0);
							respuestaServer.setRespDesc(
									"Cloud-Consulta-Productos: No hay para los criterios de selección especificados");
							respuestaServer.setProductos(null);
						}

						// Ahora es cuando se hará la sincronización en la BD local
						RespuestaConsultaProductosDTO paramsresp =
								new RespuestaConsultaProductosDTO();
						paramsresp.fuc = theTerminalData.getFuc();
						paramsresp.setRespCode(respuestaServer.getRespCode());
						paramsresp.setRespDesc(respuestaServer.getRespDesc());
						paramsresp.setProductos(respuestaServer.getProductos());

						if (paramsresp.getRespCode() == 0) {
							Log.i(TAG, "Begin intento de sincronizar la BD-local de productos");
							StringBuilder strb = new StringBuilder(paramsresp.getRespDesc());
							List<DataProducto> productos = paramsresp.getProductos();
							// Products are stored one at a time, and the loop stops at the first
							// failure, keeping those already written. The failure is reported in
							// the result with the indeterminate code, not as an exception.
							if (productos != null && !productos.isEmpty()) {
								DataProductosDAO daodataproductos = new DataProductosDAO(theContext);
								BackupException excSync = null;
								for (int idx = 0 ; idx < productos.size() ; idx++) {
									DataProducto relacionProductos = productos.get(idx);
									excSync = daodataproductos.syncToDaoWithProducto(relacionProductos, theTerminalData.getFuc());
									if (excSync != null) {
										Log.i(TAG, "Record: Error al sincronizar la BD-local de productos");
										break;
									}
									Log.i(TAG, "Record: Sincronizada correctamente la BD-local de productos");
								}
								if (excSync != null) {
									strb.append("  Local-Grabar-Datos:").append("Error al reemplazar productos");
									paramsresp.setRespDesc(strb.toString());
									paramsresp.setRespCode(BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
								} else {
									strb.append("  Local-Grabar-Datos:").append("Productos reemplazados correctamente");
									paramsresp.setRespDesc(strb.toString());
								}
							} else {
								Log.i(TAG, "No hay productos para sincronizar la BD-local de productos");
								paramsresp.setRespCode(BackupErrorType.STATUS_KO_BKP_PRODUCTO_NO_EXISTE.getErrCode());
								paramsresp.setRespDesc("Cloud-Consulta-Productos: No hay para los criterios de selección especificados");
							}
						} else {
							exc = new BackupException(paramsresp.getRespDesc(), paramsresp.getRespCode());
						}
						
						if (exc != null) {
							theReturn.withBlock(null, exc);
						} else {
							theReturn.withBlock(paramsresp, null);
						}
					}
				});		
	}

	// Subimos las gestiones pendientes hacia el Cloud
	static public void uploadLocalProductosForMerchan(final Context ctx,
			final RedCLSMerchantData pData,
			final RedCLSBackupProductsCallback.UploadLocalProductosForMerchan theReturn) {
		// El Fuc es el del terminal seleccionado. Con lo cual Validamos lo que tenemos
		BackupException exc = null;
		// Pending product operations are uploaded in FIFO order, one request at a time. The head
		// is sent here and BackupProductosNextUpload handles the rest, adding to the same
		// contestacionFinal. If a step fails, the chain stops; the pending record is deleted unless
		// the request itself failed. Later operations stay pending.
		exc = errorForConectividad(ctx);
		if (exc != null) {
			theReturn.withBlock(null, exc);
			return;
		}
		exc = errorForComercio(ctx, pData);
		if (exc != null) {
			theReturn.withBlock(null, exc);
			return;
		}

		// Fijamos todos los parámetros necesarios para permitir procesar todas las peticiones
		// pendientes.
		ArrayList<RedCLSTerminalData> aterm = new ArrayList<RedCLSTerminalData>();
		aterm.addAll((pData.getTerminalList()));
		final RedCLSTerminalData theTerminalData = aterm.get(0);
		final Context theContext = ctx;
		// One accumulator for the whole run. It starts as a success and is passed on to
		// BackupProductosNextUpload, so its final answer covers all the operations sent.
		final RespuestaGestionProductosDTO contestacionFinal = new RespuestaGestionProductosDTO();
		contestacionFinal.setRespCode(0);
		contestacionFinal.setRespDesc(
				"Cloud-GestiónDeProductos:Procesamiento de operaciones pendientes completado");
		contestacionFinal.fuc = theTerminalData.getFuc();
		
		// Obtenemos las gestiones pendientes
		final DataProductosDAO daoDataProductos = new DataProductosDAO(ctx);
		RespuestaConsultaProductosDTO respuesta = null;
		respuesta = daoDataProductos.getFromDaoForGestiones(theTerminalData.getFuc());
		if (respuesta.getRespCode() != 0) {
			exc = new BackupException(
					respuesta.getRespDesc(),
					BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
			
			theReturn.withBlock(null, exc);
			return;
		}
		// Procesamos en FIFO las gestiones pendientes que nos devuelve.
		final List<DataProducto> list_pendingGestiones = respuesta.getProductos();
		// Nothing pending: the accumulator comes back as a result, not an exception, carrying the
		// indeterminate code and the DAO's text.
		if (list_pendingGestiones.isEmpty()) {
			// Sin gestiones pendientes devolvemos la respuesta del DAO
			contestacionFinal.setRespCode(BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
			contestacionFinal.setRespDesc(respuesta.getRespDesc());
			contestacionFinal.setOperacionesProductos(list_pendingGestiones);
			theReturn.withBlock(contestacionFinal, null);
			return;
		}

		// PROCESAMOS:
		final DataProducto firstGestion = list_pendingGestiones.get(0);
		Log.i(TAG, "firstGestion.daoid = "+firstGestion.daoid);
		
		// Ahora ya pedimos los datos al cloud
		// Rellenamos los argumentos para el xml.
		List<Integer> catsarray = firstGestion.getIdCategoria();
		// A pending product holds a list of category ids, but the request takes only one. The
		// first id is sent, and a null or empty list sends 0. For example, [4, 9] sends 4.
		int catid = 0;
		if (catsarray != null && !catsarray.isEmpty())
		{
			catid = catsarray.get(0); // Cogemos la primera
		}

		RedCLSGestionProductosDTO xmlParams =
				new RedCLSGestionProductosDTO(
						theContext,
						theTerminalData.getFuc(),
						firstGestion.getBajaLogica(),
						theTerminalData,
						null,
						firstGestion.getIdProducto(),
						firstGestion.getNombre(),
						firstGestion.getDescripcion(),
						catid,
						firstGestion.getRefProducto(),
						firstGestion.getIdTipoMedida(),
						firstGestion.getImporte(),
						firstGestion.getCodMoneda(),
						firstGestion.getCodIdioma(),
						firstGestion.getImpOferta(),
						firstGestion.getPorcentDescuento(),
						firstGestion.getPais(),
						firstGestion.getIva(),
						firstGestion.idCategoriaNew,
						firstGestion.getImg64());

		exc = xmlParams.errorIsParametersValid();
		// A record that fails request validation is deleted before the error is returned, so later
		// uploads do not meet it again. The remaining operations wait for the next run.
		if (exc != null) { // Forzamos el borrado del registro de gestión y devolvemos el error.
			if (daoDataProductos.deleteRecordWithIndauto(firstGestion.daoid) == null)
			{
				// Ok borrado
				Log.i(TAG,
						"Operación-0: Se ha forzado el borrado en DAO del registro de gestión con daoid = "+
						firstGestion.daoid);
			}
			theReturn.withBlock(null, exc);
			return;
		}

		Log.i(TAG, "BackupHttpPetition().ejecutar(GESTION_PRODUCTOS)");
		// Request type 6, logged above as GESTION_PRODUCTOS. The callback keeps the pending row
		// only on a transport error.
		new BackupHttpPetition().ejecutar(6,
				xmlParams,
				new BackupHttpPetition.ReturnBackupHttpPetition() {
					@Override
					public void withBlock(ByteBuffer xmlRespuesta, BackupException exception) {
						BackupException exc = null;
						
						// Tratamos el error de la petición
						DataProducto firstGestion = list_pendingGestiones.get(0);
						// This is the same head operation that was sent; the list is only
						// shortened further down. A transport error keeps the pending record for a
						// later upload and ends the chain.
						if (exception != null) {
							// Conservamos el registro de gestión para un envío posterior
							Log.i(TAG,
									"Operación-0: Se conserva en DAO el registro de gestión con daoid = "+
									firstGestion.daoid);
							theReturn.withBlock(null, exception);
							return;
						}

						ByteBuffer rawResponse = xmlRespuesta;
						RedCLSRespuestaGestionProductoDTO respuestaServer =
								new RedCLSRespuestaGestionProductoDTO();
						// An unparsable reply deletes the pending record and ends the chain; only
						// the transport error above keeps the record.
						exc = respuestaServer.setupFromServerResponse(rawResponse);
						if (exc != null) {
							// Forzamos el borrado del registro de gestión
							if (daoDataProductos.deleteRecordWithIndauto(firstGestion.daoid) == null)
							{
								// Ok; borrado
								Log.i(TAG,
										"Operación-0: Se ha forzado el borrado en DAO del registro de gestión con daoid = "+
										firstGestion.daoid);
							}
							
							theReturn.withBlock(null, exc);
							return;
						}

						// La petición fue bien: el servidor nos devuelve el producto asignado.
						DataProducto bytesProductoSaved = respuestaServer.getProducto();
						// A parsed reply with no product is handled like a parse failure, with the
						// indeterminate error code.
						if (bytesProductoSaved == null) {
							// Algo fallo. Forzamos el borrado del registro de gestión
							if (daoDataProductos.deleteRecordWithIndauto(firstGestion.daoid) == null)
							{
								// Ok; borrado
								Log.i(TAG,
										"Operación-0: Se ha forzado el borrado en DAO del registro de gestión con daoid = "+
										firstGestion.daoid);
							}
							
							exc = new BackupException(
											"Operación-0: Error procesando datos del Servidor",
											BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
							theReturn.withBlock(null, exc);
							return;
						}

						// Acciones: 1 alta, 2 baja, 3 modificación.
						// En alta y modificación se conserva la acción local; en baja se copian los datos locales.
						if ((firstGestion.getBajaLogica() == 1) ||
							(firstGestion.getBajaLogica() == 3))
						{
							// For add and modify, the server's product is kept, except for the
							// action and idCategoriaNew, which come from the local record.
							bytesProductoSaved.setBajaLogica(firstGestion.getBajaLogica());
							bytesProductoSaved.idCategoriaNew = firstGestion.idCategoriaNew;
						}
						else if (firstGestion.getBajaLogica() == 2)
						{
							// For a delete, every local field replaces the server's and the image
							// URL is cleared. The local product id is then the one the delete
							// below uses.
							bytesProductoSaved.setFuc(firstGestion.getFuc());
							bytesProductoSaved.setIdProducto(firstGestion.getIdProducto());
							bytesProductoSaved.setNombre(firstGestion.getNombre());
							bytesProductoSaved.setDescripcion(firstGestion.getDescripcion());
							bytesProductoSaved.setIdCategoria(firstGestion.getIdCategoria());
							bytesProductoSaved.setRefProducto(firstGestion.getRefProducto());
							bytesProductoSaved.setIdTipoMedida(firstGestion.getIdTipoMedida());
							bytesProductoSaved.setImporte(firstGestion.getImporte());
							bytesProductoSaved.setCodMoneda(firstGestion.getCodMoneda());
							bytesProductoSaved.setCodIdioma(firstGestion.getCodIdioma());
							bytesProductoSaved.setImpOferta(firstGestion.getImpOferta());
							bytesProductoSaved.setPorcentDescuento(firstGestion.getPorcentDescuento());
							bytesProductoSaved.setPais(firstGestion.getPais());
							bytesProductoSaved.setIva(firstGestion.getIva());
							bytesProductoSaved.setUrlImagen("");
							bytesProductoSaved.setBajaLogica(firstGestion.getBajaLogica());
							bytesProductoSaved.idCategoriaNew = firstGestion.idCategoriaNew;
						}

						// Forzamos el borrado del registro de gestión
						if (daoDataProductos.deleteRecordWithIndauto(firstGestion.daoid) == null)
						{
							// Ok; borrado
							Log.i(TAG,
									"Operación-0: Se ha forzado el borrado en DAO del registro de gestión con daoid = "+
									firstGestion.daoid);
						}
						
						// Alta/modificación: guardamos el producto; baja: lo borramos de la BD local.
						if ((bytesProductoSaved.getBajaLogica() == 1) ||
							(bytesProductoSaved.getBajaLogica() == 3))
						{
							// The pending row has just been deleted, before this table update; the
							// update's result only controls logging, and the chain continues
							// either way. daoid and the action are cleared before the write so the
							// product is stored as a plain row, and both are restored afterwards
							// for the report.
							bytesProductoSaved.daoid = 0;
							bytesProductoSaved.setBajaLogica(0); // Normalizamos
							if (daoDataProductos.syncToDaoWithProducto(bytesProductoSaved, theTerminalData.getFuc()) == null) {
								Log.i(TAG,
									"Operación-0: Se ha sincronizado en DAO con el nuevo registro de alta/modificación");
							}
						}
						else if (bytesProductoSaved.getBajaLogica() == 2)
						{
							// A delete removes the product from the local table by product id and
							// fuc.
							if (daoDataProductos.deleteRecordWithIdproducto(bytesProductoSaved.getIdProducto(), theTerminalData.getFuc()) == null) {
								Log.i(TAG,
									"Operación-0: Se ha sincronizado en DAO con el nuevo registro de baja");
							}
						}
						// Recuperamos el daoid original
						bytesProductoSaved.daoid = firstGestion.daoid;
						bytesProductoSaved.setBajaLogica(firstGestion.getBajaLogica());

						// Registramos el resultado de la operación
						contestacionFinal.registrarOperacionProducto(bytesProductoSaved);

						// Reanudamos el siguiente o devolvemos el estado si es el ultimo
						if (list_pendingGestiones.size() == 1)
						{
							// On the last operation, a non-zero code in the parsed reply marks the
							// run as not completed, which is still delivered as a result.
							if (respuestaServer.getRespCode() != 0) {
								contestacionFinal.setRespCode(respuestaServer.getRespCode());
								contestacionFinal.setRespDesc(
										"Cloud-GestiónDeProductos:"+
										"Procesamiento de operaciones pendientes no completado");
							}
							theReturn.withBlock(contestacionFinal, null);
						}
						else
						{
							// The handled head is dropped, so BackupProductosNextUpload starts
							// with the next operation and shares the list and accumulator.
							list_pendingGestiones.remove(0);
							new BackupProductosNextUpload()
								.ejecutar(
									theContext,
									theTerminalData,
									contestacionFinal,
									list_pendingGestiones,
									theReturn);
						}
					}
				});
	}
	
	// ----------------------------------------- VENTAS
	// Devolvemos los datos locales de las ventas de un comercio determinado.
	static public void localConsultarVentas(final Context ctx,
			final String hostfuc, 
			final ConsultaVentasDTO paramsConsulta,
			final RedCLSBackupProductsCallback.LocalConsultarVentas theReturn) {
	
		// Synchronous read of the local sales for hostfuc, with paging; theReturn is called once
		// before the method returns.
		if (hostfuc == null) {
			theReturn.withBlock(null,
							new BackupException(
									"FUC no puede ser null",
									BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode()));
			return;
		}
		if (paramsConsulta == null) {
			theReturn.withBlock(null,
							new BackupException(
									"ConsultaVentasDTO no puede ser null",
									BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode()));
			return;
		}
	
		// Rellenamos los parametros de filtro
		ConsultaVentasDTO params = new ConsultaVentasDTO();
		// The fuc is forced to hostfuc. Negative start and end dates become 0, a negative page
		// number becomes -1, and a page size of 0 or less becomes 0. For example, fechaInicio -1,
		// numPag -3 and elemPag 20 give 0, -1 and 20.
		params.setFuc(hostfuc);// No se permite filtrara que dependa del fuc.
		if (paramsConsulta.getFechaInicio() < 0)
			params.setFechaInicio(0);
		else
			params.setFechaInicio(paramsConsulta.getFechaInicio());
		if (paramsConsulta.getFechaFin() < 0)
			params.setFechaFin(0);
		else
			params.setFechaFin(paramsConsulta.getFechaFin());
		if (paramsConsulta.getNumPag() < 0)
			params.setNumPag(-1);
		else
			params.setNumPag(paramsConsulta.getNumPag());
		if (paramsConsulta.getElemPag() <= 0)
			params.setElemPag(0);
		else
			params.setElemPag(paramsConsulta.getElemPag());
		VentasDAO daodataventas = new VentasDAO(ctx);
		// The filter is loaded into the DAO before it is validated and read.
		daodataventas.refreshWithDataConsulta(params);
		BackupException exc = daodataventas.errorIsConsultaValid();
		if (exc != null) {
			theReturn.withBlock(null, exc);
			return;
		}
	
		RespuestaConsultaVentasDTO respuesta = null;
		respuesta = daodataventas.getFromDao(hostfuc); // El hostfuc, no el de particion.
		int rescode = respuesta.getRespCode();
		
		// An empty page is returned as a result with code STATUS_KO_BKP_ERROR_VENTAS_NO, while a
		// non-zero DAO code becomes an exception.
		if (rescode == 0) {
			if (respuesta.getVentas().isEmpty())
			{
				respuesta.setRespCode(BackupErrorType.STATUS_KO_BKP_ERROR_VENTAS_NO.getErrCode());
				respuesta.setRespDesc(
						"Local-Consulta-Ventas: No hay para los criterios de selección especificados");
				theReturn.withBlock(respuesta, null);
			}
			else
				theReturn.withBlock(respuesta, null);
		} else {
			exc = new BackupException(
					"Error en la recuperación local de ventas",
					respuesta.getRespCode());
			theReturn.withBlock(null, exc);
		}
	}

	// Consultamos las ventas en el Cloud y las sincronizamos en la BD local
	static public void cloudConsultarVentas(final Context ctx,
			final RedCLSMerchantData pData,
			final ConsultaVentasDTO paramsConsulta,
			final RedCLSBackupProductsCallback.CloudConsultarVentas theReturn) {
		// Queries sales in the cloud with the caller's dates and paging, using request type 10,
		// and writes each returned sale with syncToDaoWithVenta. Sales missing from the answer
		// stay in the local table.
		BackupException exc = null;
		// El Fuc es el del terminal seleccionado. Con lo cual Validamos lo que tenemos
		exc = errorForConectividad(ctx);
		if (exc != null) {
			theReturn.withBlock(null, exc);
			return;
		}
		exc = errorForComercio(ctx, pData);
		if (exc != null) {
			theReturn.withBlock(null, exc);
			return;
		}

		if (paramsConsulta == null) {
			theReturn.withBlock(null,
							new BackupException(
									"ConsultaVentasDTO no puede ser null",
									BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode()));
			return;
		}

		// Ahora ya pedimos los datos al cloud
		ArrayList<RedCLSTerminalData> aterm = new ArrayList<RedCLSTerminalData>();
		aterm.addAll((pData.getTerminalList()));
		final RedCLSTerminalData theTerminalData = aterm.get(0);
		
		final Context theContext = ctx;

		// Same defaults as localConsultarVentas, with the first terminal's fuc.
		ConsultaVentasDTO paramsventas = new ConsultaVentasDTO();
		paramsventas.setFuc(theTerminalData.getFuc());
		if (paramsConsulta.getFechaInicio() < 0)
			paramsventas.setFechaInicio(0);
		else
			paramsventas.setFechaInicio(paramsConsulta.getFechaInicio());
		if (paramsConsulta.getFechaFin() < 0)
			paramsventas.setFechaFin(0);
		else
			paramsventas.setFechaFin(paramsConsulta.getFechaFin());
		if (paramsConsulta.getNumPag() < 0)
			paramsventas.setNumPag(-1);
		else
			paramsventas.setNumPag(paramsConsulta.getNumPag());
		if (paramsConsulta.getElemPag() <= 0)
			paramsventas.setElemPag(0);
		else
			paramsventas.setElemPag(paramsConsulta.getElemPag());
		// The sale id argument is null, so the query is by date range and page only.
		RedCLSConsultaVentasDTO xmlParams =
				new RedCLSConsultaVentasDTO(
						theContext,
						paramsventas.getFuc(),
						theTerminalData,
						null, // El Id de la venta
						paramsventas.getFechaInicio(),
						paramsventas.getFechaFin(),
						paramsventas.getNumPag(),
						paramsventas.getElemPag());
	
		exc = xmlParams.errorIsParametersValid();
		if (exc != null) {
			theReturn.withBlock(null, exc);
			return;
		}
	
		Log.i(TAG, "BackupHttpPetition().ejecutar(CONSULTA_VENTA)");
		new BackupHttpPetition()
		.ejecutar(10,
				xmlParams,
				new BackupHttpPetition.ReturnBackupHttpPetition() {
					@Override
					public void withBlock(ByteBuffer xmlRespuesta,
							BackupException exception) {
						BackupException exc = null;
						
						if (exception != null) {
							theReturn.withBlock(null, exception);
							return;
						}
	
						ByteBuffer rawResponse = xmlRespuesta;
						
						RedCLSRespuestaConsultaVentasDTO
							respuestaServer =
								new RedCLSRespuestaConsultaVentasDTO();
						exc = respuestaServer.setupFromServerResponse(rawResponse);
						if (exc != null) {
							// A no-sales parse error becomes an empty success, with page, page
							// count and element count set to 0. It then leaves the empty branch
							// below as a result with code STATUS_KO_BKP_ERROR_VENTAS_NO.
							if (exc.getErrorCode() != BackupErrorType.STATUS_KO_BKP_ERROR_VENTAS_NO.getErrCode()) {
								theReturn.withBlock(null, exc);
								return;
							}
							// Que no haya ventas no es error: se procesa como respuesta válida sin datos
							exc = null;
							respuestaServer.setRespCode(0);
							respuestaServer.setRespDesc(
									"Cloud-Consulta-Ventas: No hay para los criterios de selección especificados");
							respuestaServer.setPaginaActual(0);
							respuestaServer.setTotalPaginas(0);
							respuestaServer.setNumElem(0);
							respuestaServer.setVentas(null);
						}
	
						// Ahora es cuando se hará la sincronización en la BD local
						RespuestaConsultaVentasDTO paramsresp =
								new RespuestaConsultaVentasDTO();
						paramsresp.fuc = theTerminalData.getFuc();
						paramsresp.setRespCode(respuestaServer.getRespCode());
						paramsresp.setRespDesc(respuestaServer.getRespDesc());
						// The paging values come from the server reply and are set before the
						// local write. The caller therefore learns the current page and total
						// pages even when that write fails.
						paramsresp.setPaginaActual(respuestaServer.getPaginaActual());
						paramsresp.setTotalPaginas(respuestaServer.getTotalPaginas());
						paramsresp.setNumElem(respuestaServer.getNumElem());
						paramsresp.setVentas(respuestaServer.getVentas());
	
						if (paramsresp.getRespCode() == 0) {
							Log.i(TAG, "Begin intento de sincronizar la BD-local de ventas");
							StringBuilder strb = new StringBuilder(paramsresp.getRespDesc());
							List<Ventas> ventas = paramsresp.getVentas();
							// Sales are stored one by one, stopping at the first failure. Those
							// stored earlier remain, and the failure is reported in the result
							// with the indeterminate code.
							if (ventas != null && !ventas.isEmpty()) {
								VentasDAO daodataventas = new VentasDAO(theContext);
								BackupException excSync = null;
								for (int idx = 0 ; idx < ventas.size() ; idx++) {
									Ventas relacionVentas = ventas.get(idx);
									//AQUI SE SINCRONIZAN LAS VENTAS
									excSync = daodataventas.syncToDaoWithVenta(relacionVentas, theTerminalData.getFuc());
									if (excSync != null) {
										Log.i(TAG, "Record: Error al sincronizar la BD-local de ventas");
										break;
									}
									Log.i(TAG, "Record: Sincronizada correctamente la BD-local de ventas");
								}
								if (excSync != null) {
									strb.append("  Local-Grabar-Datos:").append("Error al reemplazar ventas");
									paramsresp.setRespDesc(strb.toString());
									paramsresp.setRespCode(BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
								} else {
									strb.append("  Local-Grabar-Datos:").append("Ventas reemplazadas correctamente");
									paramsresp.setRespDesc(strb.toString());
								}
							} else {
								Log.i(TAG, "No hay ventas para sincronizar la BD-local de ventas");
								paramsresp.setRespCode(BackupErrorType.STATUS_KO_BKP_ERROR_VENTAS_NO.getErrCode());
								paramsresp.setRespDesc("Cloud-Consulta-Ventas: No hay para los criterios de selección especificados");
							}
						} else {
							exc = new BackupException(paramsresp.getRespDesc(), paramsresp.getRespCode());
						}
						
						if (exc != null) {
							theReturn.withBlock(null, exc);
						} else {
							theReturn.withBlock(paramsresp, null);
						}
					}
				});		
	}

	// Guardamos los datos de una venta como NUEVA de un comercio determinado en el DAO.
	static public void localAltaVenta(final Context ctx,
			final String hostfuc, 
			final AltaVentaDTO paramsGestion,
			final RedCLSBackupProductsCallback.LocalAltaVenta theReturn) {
	
		// Records a new sale as a pending row. Sales only have this add path, and
		// uploadLocalVentasForMerchan later sends the pending rows one by one. No action is set on
		// the DTO here.
		if (hostfuc == null) {
			theReturn.withBlock(null,
							new BackupException(
									"FUC no puede ser null",
									BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode()));
			return;
		}
		if (paramsGestion == null) {
			theReturn.withBlock(null,
							new BackupException(
									"AltaVentaDTO no puede ser null",
									BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode()));
			return;
		}
	
		// Rellenamos los parametros de gestion
		AltaVentaDTO params = new AltaVentaDTO();
		RespuestaAltaVentaDTO respuesta = null;
	
		// Numeric fields of zero or less become 0, and a null order becomes an empty string. For
		// example, terminal -4 and fechaVenta 0 are both stored as 0.
		params.setFuc(hostfuc);
		if (paramsGestion.getTerminal() <= 0)				
		params.setTerminal(0);
		else
		params.setTerminal(paramsGestion.getTerminal());
		if (paramsGestion.getOrder() == null)		
		params.setOrder("");
		else		
		params.setOrder(paramsGestion.getOrder());
		if (paramsGestion.getTipo() <= 0)				
		params.setTipo(0);
		else
		params.setTipo(paramsGestion.getTipo());
		if (paramsGestion.getFechaVenta() <= 0)				
		params.setFechaVenta(0);
		else
		params.setFechaVenta(paramsGestion.getFechaVenta());
		try {
			// estado is kept only if it is a letter and otherwise becomes '0'; sistema_procesa is
			// kept only if it is a digit and otherwise becomes 'A'. Any exception while reading or
			// testing either value falls back to the same default. For example, estado 'P' is kept
			// and '5' becomes '0'; sistema_procesa '3' is kept and 'X' becomes 'A'.
			if (!Character.isLetter(paramsGestion.getEstado()))
				params.setEstado('0');
			else
				params.setEstado(paramsGestion.getEstado());
		} catch (Exception e) {
			params.setEstado('0');
		}
		try {
			if (!Character.isDigit(paramsGestion.getSistema_procesa()))
				params.setSistema_procesa('A');
			else
				params.setSistema_procesa(paramsGestion.getSistema_procesa());
		} catch (Exception e) {
			params.setSistema_procesa('A');
		}
		// A currency code of zero or less takes the BackupCommonUtils default. Amounts of zero or
		// less, including discount and tip, become 0.
		if (paramsGestion.getMoneda() <= 0)		
		params.setMoneda(BackupCommonUtils.DEFAULT_CODE_MONEDA);
		else
		params.setMoneda(paramsGestion.getMoneda());
		if (paramsGestion.getImporte_inicial() <= 0)				
		params.setImporte_inicial(0);
		else
		params.setImporte_inicial(paramsGestion.getImporte_inicial());
		if (paramsGestion.getImporte_final() <= 0)				
		params.setImporte_final(0);
		else
		params.setImporte_final(paramsGestion.getImporte_final());
		if (paramsGestion.getDescuento() <= 0)				
		params.setDescuento(0);
		else
		params.setDescuento(paramsGestion.getDescuento());
		if (paramsGestion.getImporte_propina() <= 0)				
		params.setImporte_propina(0);
		else
		params.setImporte_propina(paramsGestion.getImporte_propina());
		if (paramsGestion.getImporte_sinIva() <= 0)				
		params.setImporte_sinIva(0);
		else
		params.setImporte_sinIva(paramsGestion.getImporte_sinIva());
		// Latitude and longitude are copied with no check and no default.
		params.setLatitud(paramsGestion.getLatitud());
		params.setLongitud(paramsGestion.getLongitud());
		// A null product list is stored as an empty list, because a sale may carry no products.
		if (paramsGestion.getListaProductos() == null)
			params.setListaProductos(new ArrayList<DataProductoVenta>());
		else		
		params.setListaProductos(paramsGestion.getListaProductos());
	
		// Escribimos la gestion y la BD LOCAL
		VentasDAO daodataventas = new VentasDAO(ctx);
		// Load, check, write: the DAO keeps the data between these three calls.
		daodataventas.refreshWithDataGestion(params);
		BackupException exc = daodataventas.errorIsGestionValid();
		if (exc != null) {
			theReturn.withBlock(null, exc);
			return;
		}
		respuesta = daodataventas.gestionFromDao(hostfuc);
		if (respuesta.getRespCode() == 0) {
			theReturn.withBlock(respuesta, null);
		} else {
			exc = new BackupException(
					"Error en el registro de operación alta sobre ventas locales",
					respuesta.getRespCode());
			theReturn.withBlock(null, exc);
		}
	}

	// Devolvemos los datos locales de las Operaciones pendientes de las altas de venta de un comercio determinado.
	static public List<Ventas> localPendientesAltasVentasForfuc(final Context ctx, final String hostfuc)
	{
		// Returns the pending sales for hostfuc: null on a null hostfuc or a failed read, and an
		// empty list when nothing is pending. For sales, the action is held in flagLogica rather
		// than in getBajaLogica.
		List<Ventas> listGestiongenerales = null;
		
		if (hostfuc == null) {
			return listGestiongenerales;
		}
		
		VentasDAO daodatagen = new VentasDAO(ctx);
	
		RespuestaConsultaVentasDTO respuesta = null;
		
		respuesta = daodatagen.getFromDaoForGestiones(hostfuc); // El hostfuc, no el de particion.
	
		int rescode = respuesta.getRespCode();
		
		if (rescode != 0) {
			return listGestiongenerales;
		} else {
			listGestiongenerales = respuesta.getVentas();
		}
		
		if (listGestiongenerales.isEmpty())
			return listGestiongenerales; // no hay pendientes.
		
		for (int i = 0 ; i < listGestiongenerales.size() ; i++) {
			Ventas operaciongestiongenerales = listGestiongenerales.get(i);
			Log.i("RedCLSBackupProductsManager",
					"Operación (daoid="+operaciongestiongenerales.daoid+
					",accion="+operaciongestiongenerales.flagLogica+")"+
					" para gestión de venta pendiente de upload Cloud");
		}
		
		return listGestiongenerales;
	}
	
	// Borrado forzado de los registros de las altas de venta pendientes
	static public BackupException localDescartarAltasVentasForfuc(final Context ctx, final String hostfuc)
	{
		// Deletes every pending sale for hostfuc, one row at a time, stopping at the first failed
		// delete. Null means success or nothing to delete.
		BackupException exc = null;
		List<Ventas> listGestiongenerales = null;
		
		if (hostfuc == null) {
			exc = new BackupException(
							"FUC no puede ser null",
							BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
			return exc;
		}
		
		listGestiongenerales = localPendientesAltasVentasForfuc(ctx, hostfuc);
		
		if (listGestiongenerales == null) {
			exc = new BackupException(
					"Error en la recuperación local de gestiones de venta pendientes",
					BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
			return exc;
		}
		
		if (listGestiongenerales.isEmpty())
			return exc;
		
		// Creamos el DAO
		VentasDAO daodatagen = new VentasDAO(ctx);
		// Borrado forzado de todas las gestiones pendientes
		for (int i = 0 ; i < listGestiongenerales.size() ; i++) {
			Ventas operaciongestionventa = listGestiongenerales.get(i);
			Log.i("RedCLSBackupProductsManager",
					"Descartando Operación (daoid="+operaciongestionventa.daoid+
					",accion="+operaciongestionventa.flagLogica+")"+
					" para gestión de venta pendiente");
			if (daodatagen.deleteRecordWithIndauto(operaciongestionventa.daoid) != null) { 
				String msg = "Error en el forzado de borrado en DAO del registro daoid = "+
						operaciongestionventa.daoid;
				Log.i("RedCLSBackupProductsManager", msg);
				exc = new BackupException(msg,
						BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
				break;
			} else {
				Log.i("RedCLSBackupProductsManager", "Se ha forzado OK el borrado en DAO del registro daoid = "+
						operaciongestionventa.daoid);
			}
		}
		return exc;
	}
	
	// Subimos las altas pendientes hacia el Cloud... Una por una...
	static public void uploadLocalVentasForMerchan(final Context ctx,
			final RedCLSMerchantData pData,
			final RedCLSBackupProductsCallback.UploadLocalVentasForMerchan theReturn) {
		// El Fuc es el del terminal seleccionado. Con lo cual Validamos lo que tenemos
		BackupException exc = null;
		// Pending sales are uploaded in FIFO order, one request at a time. The head is sent here
		// and BackupVentasNextUpload handles the rest. If a step fails, the chain stops; the pending
		// record is deleted unless the request itself failed. The remaining sales stay pending.
		exc = errorForConectividad(ctx);
		if (exc != null) {
			theReturn.withBlock(null, exc);
			return;
		}
		exc = errorForComercio(ctx, pData);
		if (exc != null) {
			theReturn.withBlock(null, exc);
			return;
		}
	
		// Fijamos todos los parámetros necesarios para permitir procesar todas las peticiones
		// pendientes.
		ArrayList<RedCLSTerminalData> aterm = new ArrayList<RedCLSTerminalData>();
		aterm.addAll((pData.getTerminalList()));
		final RedCLSTerminalData theTerminalData = aterm.get(0);
		final Context theContext = ctx;
		// The accumulator also carries idVenta, which starts at 0 and is set from each sale the
		// server accepts. It is passed on to BackupVentasNextUpload.
		final RespuestaAltaVentaDTO contestacionFinal = new RespuestaAltaVentaDTO();
		contestacionFinal.setRespCode(0);
		contestacionFinal.setRespDesc(
				"Cloud-AltaVentas:Procesamiento de operaciones pendientes completado");
		contestacionFinal.fuc = theTerminalData.getFuc();
		contestacionFinal.setIdVenta(0);
		
		// Obtenemos las gestiones pendientes
		final VentasDAO daoDataVentas = new VentasDAO(ctx);
		RespuestaConsultaVentasDTO respuesta = null;
		respuesta = daoDataVentas.getFromDaoForGestiones(theTerminalData.getFuc());
		if (respuesta.getRespCode() != 0) {
			exc = new BackupException(
					respuesta.getRespDesc(),
					BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
			
			theReturn.withBlock(null, exc);
			return;
		}
		// Procesamos en FIFO las gestiones pendientes que nos devuelve.
		final List<Ventas> list_pendingGestiones = respuesta.getVentas();
		// Nothing pending: the accumulator is returned as a result with the indeterminate code and
		// the DAO's text.
		if (list_pendingGestiones.isEmpty()) {
			// Sin gestiones pendientes devolvemos la respuesta del DAO
			contestacionFinal.setRespCode(BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
			contestacionFinal.setRespDesc(respuesta.getRespDesc());
			contestacionFinal.setOperacionesVentas(list_pendingGestiones);
			theReturn.withBlock(contestacionFinal, null);
			return;
		}
	
		// PROCESAMOS:
		final Ventas firstGestion = list_pendingGestiones.get(0);
		Log.i(TAG, "firstGestion.daoid = "+firstGestion.daoid);
	
		// The request takes the sale date in milliseconds, and estado and sistema_procesa as
		// single characters. Only the first character of each stored string is sent.
		Date theDate = firstGestion.dateFechaVenta;
		String estado = firstGestion.getEstado();
		String sistemaProcesa = firstGestion.getSistema_procesa();
		// Ahora ya pedimos los datos al cloud
		// Rellenamos los argumentos para el xml.
		
		List<DataProductoVenta> productsList = new ArrayList<DataProductoVenta>();
		// The products are copied into a new list for the request, and a sale with none sends an
		// empty list.
		List<DataProductoVenta> productos = firstGestion.getProductos();
		if (productos != null && !productos.isEmpty()) { // puede que la venta no tenga productos adjuntos
			for (int idx = 0 ; idx < productos.size() ; idx++) {
				DataProductoVenta producto = productos.get(idx);
				productsList.add(producto);
			}
		}			
		
		RedCLSAltaVentaDTO xmlParams = null;
		xmlParams = 
			new RedCLSAltaVentaDTO(
					theContext,
					theTerminalData,
					theTerminalData.getFuc(),//fuc
					firstGestion.getTerminal(),
					firstGestion.getOrder(),
					firstGestion.getTipo(),
					theDate.getTime(),
					estado.charAt(0),
					sistemaProcesa.charAt(0),
					firstGestion.getMoneda(),
					firstGestion.getImporte_inicial(),
					firstGestion.getImporte_sinIva(),
					firstGestion.getDescuento(),
					firstGestion.getImporte_propina(),
					firstGestion.getImporte_final(),
					firstGestion.getLatitud(),
					firstGestion.getLongitud(),
					productsList);
		
		exc = xmlParams.errorIsParametersValid();
		// A sale that fails request validation is deleted from the pending table before the error
		// is returned, so it is not retried.
		if (exc != null) { // Forzamos el borrado del registro de gestión y devolvemos el error.
			if (daoDataVentas.deleteRecordWithIndauto(firstGestion.daoid) == null)
			{
				// Ok borrado
				Log.i(TAG,
						"Operación-0: Se ha forzado el borrado en DAO del registro de gestión con daoid = "+
						firstGestion.daoid);
			}
			theReturn.withBlock(null, exc);
			return;
		}
	
		Log.i(TAG, "BackupHttpPetition().ejecutar(ALTA_VENTA)");
		// Request type 9, logged above as ALTA_VENTA. As with the other uploads, only a transport
		// error keeps the pending sale.
		new BackupHttpPetition().ejecutar(9,
				xmlParams,
				new BackupHttpPetition.ReturnBackupHttpPetition() {
					@Override
					public void withBlock(ByteBuffer xmlRespuesta, BackupException exception) {
						BackupException exc = null;
						
						// Tratamos el error de alta
						Ventas firstGestion = list_pendingGestiones.get(0);
						// This is the same head sale that was sent. A transport error keeps the
						// pending record for a later upload and ends the chain.
						if (exception != null) {
							// Conservamos el registro de gestión para un envío posterior
							Log.i(TAG,
									"Operación-0: Se conserva en DAO el registro de gestión con daoid = "+
									firstGestion.daoid);
							theReturn.withBlock(null, exception);
							return;
						}
	
						ByteBuffer rawResponse = xmlRespuesta;
						RedCLSRespuestaAltaVentaDTO respuestaServer = new RedCLSRespuestaAltaVentaDTO();
						// An unparsable reply deletes the pending sale and ends the chain.
						exc = respuestaServer.setupFromServerResponse(rawResponse);
						if (exc != null) {
							// Forzamos el borrado del registro de gestión
							if (daoDataVentas.deleteRecordWithIndauto(firstGestion.daoid) == null)
							{
								// Ok; borrado
								Log.i(TAG,
										"Operación-0: Se ha forzado el borrado en DAO del registro de gestión con daoid = "+
										firstGestion.daoid);
							}
							
							theReturn.withBlock(null, exc);
							return;
						}
	
						// El alta fue bien: el servidor nos devuelve la venta asignada.
						Ventas bytesVentaSaved = respuestaServer.getVenta();
						// A parsed reply without a sale is treated as a failure: the pending row
						// is deleted and the indeterminate error is returned.
						if (bytesVentaSaved == null) {
							// Algo fallo. Forzamos el borrado del registro de gestión
							if (daoDataVentas.deleteRecordWithIndauto(firstGestion.daoid) == null)
							{
								// Ok; borrado
								Log.i(TAG,
										"Operación-0: Se ha forzado el borrado en DAO del registro de gestión con daoid = "+
										firstGestion.daoid);
							}
							
							exc = new BackupException(
											"Operación-0: Error procesando datos del Servidor",
											BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
							theReturn.withBlock(null, exc);
							return;
						}
	
						// idventa viene con datos y lo llevamos.
						contestacionFinal.setIdVenta(bytesVentaSaved.getIdVenta());
						
						// Copiamos a la venta recibida los datos locales de la gestión
						bytesVentaSaved.setFuc(firstGestion.getFuc());
						// The fields copied here, partition included, all come from the pending
						// record. The stored sale thus keeps the merchant's local data next to the
						// id the server assigned.
						bytesVentaSaved.setPart(firstGestion.getPart());
						bytesVentaSaved.setTerminal(firstGestion.getTerminal());
						bytesVentaSaved.setOrder(firstGestion.getOrder());
						bytesVentaSaved.setTipo(firstGestion.getTipo());
						bytesVentaSaved.setFechaVenta(firstGestion.getFechaVenta());
						bytesVentaSaved.setEstado(firstGestion.getEstado());						
						bytesVentaSaved.setSistema_procesa(firstGestion.getSistema_procesa());
						bytesVentaSaved.setMoneda(firstGestion.getMoneda());
						bytesVentaSaved.setImporte_inicial(firstGestion.getImporte_inicial());
						bytesVentaSaved.setImporte_sinIva(firstGestion.getImporte_sinIva());
						bytesVentaSaved.setDescuento(firstGestion.getDescuento());
						bytesVentaSaved.setImporte_propina(firstGestion.getImporte_propina());
						bytesVentaSaved.setImporte_final(firstGestion.getImporte_final());
						bytesVentaSaved.setIpOperacion(firstGestion.getIpOperacion());
						bytesVentaSaved.setLatitud(firstGestion.getLatitud());
						bytesVentaSaved.setLongitud(firstGestion.getLongitud());
						// The date is copied into a new Date object, so the stored sale does not
						// share a mutable Date with the pending record.
						bytesVentaSaved.dateFechaVenta = new Date(firstGestion.dateFechaVenta.getTime());

						// The product data, both the serial string and the list, comes from the
						// local record, not from the reply.
						bytesVentaSaved.serialProductosventa = new String(firstGestion.serialProductosventa);
						bytesVentaSaved.setProductos(firstGestion.getProductos());
						
						// Forzamos el borrado del registro de gestión
						if (daoDataVentas.deleteRecordWithIndauto(firstGestion.daoid) == null)
						{
							// Ok; borrado
							Log.i(TAG,
									"Operación-0: Se ha forzado el borrado en DAO del registro de gestión con daoid = "+
									firstGestion.daoid);
						}
						
						// Guardamos la venta en la BD local
						bytesVentaSaved.daoid = 0;
						// The pending row has just been deleted. flagLogica 0 stores the sale as a
						// plain row, and the write's result only controls logging. Afterwards,
						// daoid and flagLogica 1 are set for the report; 1 always marks an add,
						// since sales have no other action here.
						bytesVentaSaved.flagLogica = 0; // Normalizamos la operación.
						if (daoDataVentas.syncToDaoWithVenta(bytesVentaSaved, theTerminalData.getFuc()) == null) {
							Log.i(TAG,
									"Operación-0: Se ha sincronizado en DAO con el nuevo registro de alta");
						}
						bytesVentaSaved.daoid = firstGestion.daoid; // Recuperamos el registro
						bytesVentaSaved.flagLogica = 1; // Alta

						// Registramos el resultado de la operación
						contestacionFinal.registrarOperacionVenta(bytesVentaSaved);
	
						// Reanudamos el siguiente o devolvemos el estado si es el ultimo
						if (list_pendingGestiones.size() == 1)
						{
							// On the last sale, a non-zero code in the parsed reply marks the run
							// as not completed, which is still delivered as a result.
							if (respuestaServer.getRespCode() != 0) {
								contestacionFinal.setRespCode(respuestaServer.getRespCode());
								contestacionFinal.setRespDesc(
										"Cloud-AltaVentas:"+
										"Procesamiento de operaciones pendientes no completado");
							}
							theReturn.withBlock(contestacionFinal, null);
						}
						else
						{
							// The handled head is dropped, so BackupVentasNextUpload continues
							// from the next sale with the same list and accumulator.
							list_pendingGestiones.remove(0);
							new BackupVentasNextUpload()
								.ejecutar(
									theContext,
									theTerminalData,
									contestacionFinal,
									list_pendingGestiones,
									theReturn);
						}
					}
				});
	}
	
	// ----------------------------------------- TIPOS DE IVA
	// Consultamos los tipos de IVA en el Cloud y los guardamos en las preferencias locales
	static public void cloudConsultarTiposIva(
					final Context ctx,
					final RedCLSMerchantData pData, 
					final ConsultaIvaDTO paramsConsulta,
					final RedCLSBackupProductsCallback.CloudConsultarTiposIva theReturn) {
		// Fetches the VAT types for a country with request type 11 and stores them in
		// SharedPreferences rather than SQLite, where localConsultarTiposIva reads them. The
		// country defaults to BackupCommonUtils.DEFAULT_CODE_PAIS when the caller gives 0 or less.
		BackupException exc = null; 
		
		// El Fuc es el del terminal seleccionado. Con lo cual Validamos lo que tenemos
		exc = errorForConectividad(ctx);
		if (exc != null) {
			theReturn.withBlock(null, exc);
			return;
		}
		exc = errorForComercio(ctx, pData);
		if (exc != null) {
			theReturn.withBlock(null, exc);
			return;
		}

		if (paramsConsulta == null) {
			theReturn.withBlock(null,
							new BackupException(
									"ConsultaIvaDTO no puede ser null",
									BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode()));
			return;
		}

		// Ahora ya pedimos los datos al cloud

		ArrayList<RedCLSTerminalData> aterm = new ArrayList<RedCLSTerminalData>();
		aterm.addAll((pData.getTerminalList()));
		final RedCLSTerminalData theTerminalData = aterm.get(0);
		
		final Context theContext = ctx;

		int codpais = 0;
		if (paramsConsulta.getCodPais() <= 0)
			codpais = BackupCommonUtils.DEFAULT_CODE_PAIS; // Por defecto España
		else
			codpais = paramsConsulta.getCodPais();
		
		RedCLSConsultaIvaDTO xmlParams =
				new RedCLSConsultaIvaDTO(
						codpais,
						theContext);

		exc = xmlParams.errorIsParametersValid();
		if (exc != null) {
			theReturn.withBlock(null, exc);
			return;
		}

		Log.i(TAG, "BackupHttpPetition().ejecutar(CONSULTA_IVA)");
		new BackupHttpPetition().ejecutar(11,
				xmlParams,
				new BackupHttpPetition.ReturnBackupHttpPetition() {
					@Override
					public void withBlock(ByteBuffer xmlRespuesta,
							BackupException exception) {
						BackupException exc = null;
						
						if (exception != null) {
							theReturn.withBlock(null, exception);
							return;
						}

						ByteBuffer rawResponse = xmlRespuesta;
						
						RedCLSRespuestaConsultaIvaDTO respuestaServer = 
								new RedCLSRespuestaConsultaIvaDTO();
						exc = respuestaServer.setupFromServerResponse(rawResponse);
						if (exc != null) {
							theReturn.withBlock(null, exc);
							return;
						}

						// The storage key uses the country code from the reply, not the one
						// requested, so what is later read back depends on the reply naming the
						// same country.
						int codPais = respuestaServer.codPais;
						
						RespuestaIVADTO paramsresp =
								new RespuestaIVADTO();
						paramsresp.setRespCode(respuestaServer.getRespCode());
						paramsresp.setRespDesc(respuestaServer.getRespDesc());
						paramsresp.setTiposIva(respuestaServer.getTiposIva());
						
						if (paramsresp.getRespCode() == 0 ) {
							Log.i(TAG, "Begin intento de sincronizar la BD-local de ivas");
							StringBuilder strb = new StringBuilder(paramsresp.getRespDesc());
							List<TiposIva> tiposIva = paramsresp.getTiposIva();
							// With no VAT types, the stored value is left as it was and the result
							// carries code 155 instead of an exception.
							if (tiposIva != null && !tiposIva.isEmpty()) {
								
								SharedPreferences prefs = null;
					        	SharedPreferences.Editor editor = null;
					        	String key = null;
					        	boolean bOK = false;
					        	StringBuilder strbInput = null;
								TiposIva tipo = null;
								
								// Mode 0 is Context.MODE_PRIVATE. The key is CODPAIS, then the
								// country code, then TIPOSIVA; country 7 gives CODPAIS7TIPOSIVA.
								prefs = theContext.getSharedPreferences("BkpIvas", 0);
								editor = prefs.edit();
								StringBuilder strbKey = new StringBuilder("CODPAIS");
								strbKey.append(codPais).append("TIPOSIVA");
								key = strbKey.toString();
								// The old entry is removed in its own commit, and the new string
								// is written in a second commit. Only the second commit's return
								// value decides whether the result reports success.
								if (prefs.contains(key)) {
									editor.remove(key);
									editor.commit();
								}
								strbInput = new StringBuilder("");
								// Each type is appended as '#', the id, '$', the percentage, so
								// the stored string begins with '#'. For example, id 3 at 10.0 and
								// id 4 at 4.0 give "#3$10.0#4$4.0".
								for (int idx = 0 ; idx < tiposIva.size() ; idx++) {
									tipo = tiposIva.get(idx);
									strbInput.append("#").append(tipo.getIdIva());
									strbInput.append("$").append(tipo.getPorcIva());
								}
								editor.putString(key, strbInput.toString());
								bOK = editor.commit();
								if (!bOK) {
									strb.append("  Local-Grabar-Datos:").append("Error al reemplazar ivas");
									paramsresp.setRespDesc(strb.toString());
									paramsresp.setRespCode(BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
								} else {
									strb.append("  Local-Grabar-Datos:").append("Ivas reemplazados correctamente");
									paramsresp.setRespDesc(strb.toString());
								}
							} else {
								Log.i(TAG, "No hay ivas para sincronizar");
								paramsresp.setRespCode(155);
								paramsresp.setRespDesc("Cloud: Sin tipos de Iva disponibles");
							}
						} else {
							exc = new BackupException(paramsresp.getRespDesc(), paramsresp.getRespCode());
						}
						
						if (exc != null) {
							theReturn.withBlock(null, exc);
						} else {
							theReturn.withBlock(paramsresp, null);
						}
					}
				});		
		
	}

	// Devolvemos los tipos de IVA guardados localmente para un país.
	static public void localConsultarTiposIva(
			final Context ctx,
			final String hostfuc, 
			final ConsultaIvaDTO paramsConsulta,
			final RedCLSBackupProductsCallback.LocalConsultarTiposIva theReturn) {

		// Synchronous: builds the answer from SharedPreferences and calls theReturn once. hostfuc
		// is only checked for null; the stored types are keyed by country alone, so every merchant
		// on the device reads the same values.
		if (hostfuc == null) {
			theReturn.withBlock(null,
							new BackupException(
									"FUC no puede ser null",
									BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode()));
			return;
		}
		if (paramsConsulta == null) {
			theReturn.withBlock(null,
							new BackupException(
									"ConsultaIvaDTO no puede ser null",
									BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode()));
			return;
		}

		int codPais = 0;
		// A country code of 0 or less takes the same default that cloudConsultarTiposIva uses.
		if (paramsConsulta.getCodPais() <= 0)
			codPais = BackupCommonUtils.DEFAULT_CODE_PAIS; // Por defecto España
		else
			codPais = paramsConsulta.getCodPais();

		RespuestaIVADTO respuesta = new RespuestaIVADTO();
		respuesta.setRespCode(0);
		respuesta.setRespDesc("Proceso Ok");
		String key = null;
		String strInput = null;
		SharedPreferences prefs = null;
		String startid = "#1$16.0#2$21.0"; // Valor por defecto
		StringBuilder strb = new StringBuilder("");
		prefs = ctx.getSharedPreferences("BkpIvas", 0);
		strb.append("CODPAIS").append(codPais).append("TIPOSIVA");
		key = strb.toString();
		if (prefs.contains(key))
		{
			strInput = prefs.getString(key, startid);
			// Splitting on '#' leaves an empty first element, because the stored string starts
			// with '#'; that is why the loop starts at 1. Each entry is then split on '$' into id
			// and percentage. For example, "#3$10.0#4$4.0" gives ["", "3$10.0", "4$4.0"] and so
			// the pairs (3, 10.0) and (4, 4.0).
			String [] valores = strInput.split("\\#");
			int tamlista = (valores != null ? valores.length : 0);
			for (int index = 1 ; index < tamlista ; index++) // inicia como 1 porque habia un caracter de separación al principio
			{
				String input = valores[index];
				TiposIva regPais = new TiposIva();
				regPais.setCodPais(codPais);
				String [] valoriva = input.split("\\$");
				int idx = 0, idiva = 0;
				String thestring = valoriva[idx++]; // idiva
				// A part that is not a number becomes 0 instead of ending the parse, so one bad
				// entry does not drop the others.
				try { 
					idiva = Integer.valueOf(thestring);
				} catch (NumberFormatException e) {
					idiva = 0;
				}
				thestring = valoriva[idx++]; // porciva
				double porciva = 0.; 
				try { 
					porciva = Double.valueOf(thestring);
				} catch (NumberFormatException e) { 
					porciva = 0.;
				}

				regPais.setIdIva(idiva);
				regPais.setPorcIva(porciva);

				respuesta.appendTipoIva(regPais);
			}	
		}
		else
		{
			// Por defecto solo el de Espanya
			TiposIva regPais = new TiposIva();
			// With nothing stored for the country, a single fallback type is returned, id 2 at
			// 21.0, with code 0. Callers therefore cannot tell it from stored data by the code.
			regPais.setIdIva(2);
			regPais.setCodPais(codPais);
			regPais.setPorcIva(21.);
			
			respuesta.appendTipoIva(regPais);
		}
		
		theReturn.withBlock(respuesta, null);
	}

	// ----------------------------------------- TIPOS DE MEDIDA
	// Consultamos las unidades de medida en el Cloud y las guardamos en las preferencias locales
	static public void cloudConsultarUnidadesMedida(
					final Context ctx,
					final RedCLSMerchantData pData, 
					final ConsultaUnidadesMedida paramsConsulta,
					final RedCLSBackupProductsCallback.CloudConsultarUnidadesMedida theReturn) {
		// Fetches the units of measure for a language with request type 12, using language 2 when
		// the caller gives 0 or less. They are stored in the BkpMedidas SharedPreferences file,
		// where localConsultarUnidadesMedida reads them.
		BackupException exc = null; 

		// El Fuc es el del terminal seleccionado. Con lo cual Validamos lo que tenemos
		exc = errorForConectividad(ctx);
		if (exc != null) {
			theReturn.withBlock(null, exc);
			return;
		}
		exc = errorForComercio(ctx, pData);
		if (exc != null) {
			theReturn.withBlock(null, exc);
			return;
		}

		if (paramsConsulta == null) {
			theReturn.withBlock(null,
							new BackupException(
									"ConsultaUnidadesMedida no puede ser null",
									BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode()));
			return;
		}

		// Ahora ya pedimos los datos al cloud

		ArrayList<RedCLSTerminalData> aterm = new ArrayList<RedCLSTerminalData>();
		aterm.addAll((pData.getTerminalList()));
		final RedCLSTerminalData theTerminalData = aterm.get(0);
		
		final Context theContext = ctx;

		int codIdioma = 0;
		if (paramsConsulta.getIdioma() <= 0)
			codIdioma = 2; // Castellano por defecto
		else
			codIdioma = paramsConsulta.getIdioma();
		
		RedCLSConsultaUnidadesMedidasDTO xmlParams =
				new RedCLSConsultaUnidadesMedidasDTO(
						codIdioma,
						theContext);
		
		exc = xmlParams.errorIsParametersValid();
		if (exc != null) {
			theReturn.withBlock(null, exc);
			return;
		}

		Log.i(TAG, "BackupHttpPetition().ejecutar(CONSULTA_UNIDADES_MEDIDA)");
		new BackupHttpPetition().ejecutar(12,
				xmlParams,
				new BackupHttpPetition.ReturnBackupHttpPetition() {
					@Override
					public void withBlock(ByteBuffer xmlRespuesta,
							BackupException exception) {
						BackupException exc = null;
						
						if (exception != null) {
							theReturn.withBlock(null, exception);
							return;
						}

						ByteBuffer rawResponse = xmlRespuesta;
						
						RedCLSRespuestaConsultaUnidadesMedidaDTO respuestaServer = 
								new RedCLSRespuestaConsultaUnidadesMedidaDTO();
						exc = respuestaServer.setupFromServerResponse(rawResponse);
						if (exc != null) {
							theReturn.withBlock(null, exc);
							return;
						}

						// The key uses the language from the reply, not the one requested.
						int idioma = respuestaServer.idioma;
						
						RespuestaUnidadesMedidaDTO paramsresp =
								new RespuestaUnidadesMedidaDTO();
						paramsresp.setRespCode(respuestaServer.getRespCode());
						paramsresp.setRespDesc(respuestaServer.getRespDesc());
						paramsresp.setMedidas(respuestaServer.getMedidas());
						
						if (paramsresp.getRespCode() == 0 ) {
							Log.i(TAG, "Begin intento de sincronizar la BD-local de medidas");
							StringBuilder strb = new StringBuilder(paramsresp.getRespDesc());
							List<TiposMedida> medidas = paramsresp.getMedidas();
							// With no units, the stored value is left alone and the result carries
							// code 155.
							if (medidas != null && !medidas.isEmpty()) {
								
								SharedPreferences prefs = null;
					        	SharedPreferences.Editor editor = null;
					        	String key = null;
					        	boolean bOK = false;
					        	StringBuilder strbInput = null;
								TiposMedida tipo = null;
								
								// The key is CODIDIOMA, then the language, then UNIDADESMEDIDA;
								// language 2 gives CODIDIOMA2UNIDADESMEDIDA. The removal and the
								// new value go in separate commits, and only the second decides
								// success.
								prefs = theContext.getSharedPreferences("BkpMedidas", 0);
								editor = prefs.edit();
								StringBuilder strbKey = new StringBuilder("CODIDIOMA");
								strbKey.append(idioma).append("UNIDADESMEDIDA");
								key = strbKey.toString();
								if (prefs.contains(key)) {
									editor.remove(key);
									editor.commit();
								}
								strbInput = new StringBuilder("");
								// Each unit is stored as '#', the id, '$', the name, '$', the
								// description, so names and descriptions must not contain '#' or
								// '$'. For example, id 1, "Metros" and "longitud" give
								// "#1$Metros$longitud".
								for (int idx = 0 ; idx < medidas.size() ; idx++) {
									tipo = medidas.get(idx);
									strbInput.append("#").append(tipo.getIdMedida());
									strbInput.append("$").append(tipo.getNombreMedida());
									strbInput.append("$").append(tipo.getDescripcionMedida());
								}
								editor.putString(key, strbInput.toString());
								bOK = editor.commit();
								if (!bOK) {
									strb.append("  Local-Grabar-Datos:").append("Error al reemplazar medidas");
									paramsresp.setRespDesc(strb.toString());
									paramsresp.setRespCode(BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
								} else {
									strb.append("  Local-Grabar-Datos:").append("Medidas reemplazadas correctamente");
									paramsresp.setRespDesc(strb.toString());
								}
							} else {
								Log.i(TAG, "No hay medidas para sincronizar");
								paramsresp.setRespCode(155);
								paramsresp.setRespDesc("Cloud: Sin tipos de Unidades-Medida disponibles");
							}
						} else {
							exc = new BackupException(paramsresp.getRespDesc(), paramsresp.getRespCode());
						}

						if (exc != null) {
							theReturn.withBlock(null, exc);
						} else {
							theReturn.withBlock(paramsresp, null);
						}
					}
				});		

	}

	// Devolvemos las unidades de medida guardadas localmente para un idioma.
	static public void localConsultarUnidadesMedida(
			final Context ctx,
			final String hostfuc, 
			final ConsultaUnidadesMedida paramsConsulta,
			final RedCLSBackupProductsCallback.LocalConsultarUnidadesMedida theReturn) {

		// Synchronous read from SharedPreferences by language. hostfuc is only checked for null
		// and is not part of the key.
		if (hostfuc == null) {
			theReturn.withBlock(null,
							new BackupException(
									"FUC no puede ser null",
									BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode()));
			return;
		}
		if (paramsConsulta == null) {
			theReturn.withBlock(null,
							new BackupException(
									"ConsultaUnidadesMedida no puede ser null",
									BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode()));
			return;
		}

		int codIdioma = 0;
		if (paramsConsulta.getIdioma() <= 0)
			codIdioma = 2; // Castellano por defecto
		else
			codIdioma = paramsConsulta.getIdioma();
		
		RespuestaUnidadesMedidaDTO respuesta = new RespuestaUnidadesMedidaDTO();
		respuesta.setRespCode(0);
		respuesta.setRespDesc("Proceso Ok");
		String key = null;
		String strInput = null;
		SharedPreferences prefs = null;
		String startid = "#1$Metros$unidad de longitud(esp)"; // Valor por defecto
		StringBuilder strb = new StringBuilder("");
		prefs = ctx.getSharedPreferences("BkpMedidas", 0);
		strb.append("CODIDIOMA").append(codIdioma).append("UNIDADESMEDIDA");
		key = strb.toString();
		if (prefs.contains(key))
		{
			strInput = prefs.getString(key, startid);
			// Entries are split on '#' starting from index 1, as for VAT types, and each entry is
			// then split on '$' into id, name and description.
			String [] valores = strInput.split("\\#");
			int tamlista = (valores != null ? valores.length : 0);
			for (int index = 1 ; index < tamlista ; index++) // inicia como 1 porque habia un caracter de separación al principio
			{
				String input = valores[index];
				TiposMedida regIdioma = new TiposMedida();
				regIdioma.setCodIdioma(codIdioma);
				// The limit -1 keeps trailing empty parts, so an entry with an empty description
				// such as "5$Kilos$" still yields three parts, ["5", "Kilos", ""], and the third
				// read below finds its element.
				String [] valoriva = input.split("\\$", -1);
				int idx = 0, idmedida = 0;
				String thestring = valoriva[idx++]; // idmedida
				// A non-numeric id becomes 0, and the entry is still added.
				try { 
					idmedida = Integer.valueOf(thestring);
				} catch (NumberFormatException e) {
					idmedida = 0;
				}
				thestring = valoriva[idx++]; // nombremedida
				String nombremedida = (thestring == null ? "nombreMedida" : thestring);
				thestring = valoriva[idx++]; // descripcionmedida
				String descripcionmedida = (thestring == null ? "descMedida" : thestring);

				regIdioma.setIdMedida(idmedida);
				regIdioma.setDescripcionMedida(descripcionmedida);
				regIdioma.setNombreMedida(nombremedida);
				
				respuesta.appendTipoMedida(regIdioma);
			}	
		}
		else
		{
			// Por defecto solo la de metros
			TiposMedida regIdioma = new TiposMedida();
			// Nothing is stored for the language, so one fallback unit is returned, id 1 named
			// Metros, with code 0.
			regIdioma.setIdMedida(1);
			regIdioma.setCodIdioma(codIdioma);
			regIdioma.setDescripcionMedida("unidad de longitud(esp)");
			regIdioma.setNombreMedida("Metros");
			
			respuesta.appendTipoMedida(regIdioma);
		}

		theReturn.withBlock(respuesta, null);
	}
}
