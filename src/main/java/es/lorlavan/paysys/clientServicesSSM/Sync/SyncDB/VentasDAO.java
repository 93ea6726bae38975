/*
 * Stores sale records in a local SQLite table and answers the sync layer's query, registration and
 * cleanup requests against it. A caller first loads a request with refreshWithDataConsulta or
 * refreshWithDataGestion and checks it with errorIsConsultaValid or errorIsGestionValid. It then
 * calls getFromDao or gestionFromDao, which read that held request instead of taking it as an
 * argument. Rows with flagLogica 0 are the synced copies: syncToDaoWithVenta replaces them and
 * date-range queries return them. Rows with flagLogica above 0 are pending and are listed in
 * INDAUTO order by getFromDaoForGestiones, then removed one at a time with
 * deleteRecordWithIndauto. The database methods open a connection into the shared db field and
 * call cerrarConector when done, so a connection lives only for one call.
 */
package es.lorlavan.paysys.clientServicesSSM.Sync.SyncDB;

import es.lorlavan.paysys.clientServicesSSM.Sync.BackupCommonUtils;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;

import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.TpvLibUtils;
import es.lorlavan.paysys.clientServicesSSM.Sync.BackupErrorType;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.AltaVentaDTO;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.BackupException;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.ConsultaVentasDTO;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.DataProductoVenta;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.RespuestaAltaVentaDTO;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.RespuestaConsultaVentasDTO;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.Ventas;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * El objeto Class VentasDAO, objeto genérico para el DAO
 * realizará las operaciones CRUD
 *
 */
public class VentasDAO {

	/**
	 * Column names used in ContentValues keys and selection strings; each must match a column in
	 * CREATE_TABLE, and ORDER maps to the column orden.
	 */
	public static final String TABLE_NAME = "Ventas";
	public static final String IDVENTA = "idVenta";
	public static final String PART = "part";
	public static final String FUC = "fuc";
	public static final String TERMINAL = "terminal";
	public static final String ORDER = "orden";
	public static final String TIPO = "tipo";
	public static final String FECHAVENTA = "fechaVenta";
	public static final String ESTADO = "estado";
	public static final String SISTEMA_PROCESA = "sistema_procesa";
	public static final String MONEDA = "moneda";
	public static final String IMPORTE_INICIAL = "importe_inicial";
	public static final String IMPORTE_SINIVA = "importe_sinIva";
	public static final String DESCUENTO = "descuento";
	public static final String IMPORTE_PROPINA = "importe_propina";
	public static final String IMPORTE_FINAL = "importe_final";
	public static final String IPOPERACION = "ipOperacion";
	public static final String LATITUD = "latitud";
	public static final String LONGITUD = "longitud";
	public static final String FLAGLOGICA = "flagLogica";
	public static final String SERIALPRODS = "serialProds";

	/**
	 * Every cursor reader here uses positions, so this order fixes the indexes: 0 INDAUTO, 1 fuc,
	 * 2 idVenta, 3 part, 4 terminal, 5 orden, 6 tipo, 7 fechaVenta, 8 estado, 9 sistema_procesa,
	 * 10 moneda, 11 to 15 the amounts, 16 ipOperacion, 17 latitud, 18 longitud, 19 flagLogica, 20
	 * serialProds. Adding or moving a column shifts every getInt, getString and getDouble index
	 * below. fechaVenta holds Timestamp.toString() text, not a number.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
												+ "INDAUTO INTEGER PRIMARY KEY AUTOINCREMENT, "
												+ "fuc TEXT, "
												+ "idVenta INTEGER,"
												+ "part INTEGER, "
												+ "terminal INTEGER, "
												+ "orden TEXT, "
												+ "tipo INTEGER, "
												+ "fechaVenta TIMESTAMP, "
												+ "estado TEXT, "
												+ "sistema_procesa TEXT" + "    , "
												+ "moneda INTEGER, "
												+ "importe_inicial DOUBLE, "
												+ "importe_sinIva DOUBLE, "
												+ "descuento DOUBLE, "
												+ "importe_propina DOUBLE, "
												+ "importe_final DOUBLE, "
												+ "ipOperacion TEXT, "
												+ "latitud DOUBLE, "
												+ "longitud DOUBLE, "
												+ "flagLogica INTEGER, "
												+ "serialProds TEXT"
												+ ");";

	/**
	 * INDAUTO is already the primary key; the other two indexes cover the idVenta filters and the
	 * fechaVenta range and sort used by the query methods.
	 */
	public static final String CREATE_UNIQUEINDEX = "CREATE UNIQUE INDEX primarykeyVentas ON Ventas(INDAUTO)";
	public static final String CREATE_EXTRAINDEX = "CREATE INDEX extrakeyVentas ON Ventas(idVenta)";
	public static final String CREATE_FECHAINDEX = "CREATE INDEX tstampkeyVentas ON Ventas(fechaVenta)";

	// objeto para retener el conector a la bbdd
	private SQLiteDatabase db = null;
	/**
	 * openHelper hands out connections; the db field above is reassigned by each database method
	 * and closed again by cerrarConector.
	 */
	private SyncDBHelper openHelper = null;
	private Context context = null;

	// datos de cada petición recibida
	private AltaVentaDTO	gdtoGestionVentas = null;
	/**
	 * gdtoConsultaVentas is filled by refreshWithDataConsulta and read by errorIsConsultaValid,
	 * makeQuerySelectVentas and getFromDao; gdtoGestionVentas above is filled by
	 * refreshWithDataGestion and read by errorIsGestionValid and gestionFromDao. Both stay null
	 * until a non-null request is loaded and keep the last request afterwards.
	 */
	private ConsultaVentasDTO		gdtoConsultaVentas = null;

	// flag ordenación ascendente o descendente
	private int g_flagAscDesc;

	/**
	 * Only builds the helper; no connection opens until a database method runs. g_flagAscDesc
	 * starts at 0, which getFromDao treats as idVenta ascending.
	 */
	public VentasDAO(Context ctx) {
		context 		= ctx;
		openHelper 		= new SyncDBHelper(context);
	}

	/**
	 * Métodos CRUD
	 */

	/**
	 * Creación de una nueva fila en la tabla Ventas
	 * @param c objeto Ventas que se pondrá en la nueva fila de la tabla
	 * @return siempre true
	 */
	public Boolean insert(Ventas c){

		// Each call opens its own writable connection, closed by cerrarConector at the end.
		db = openHelper.getWritableDatabase();

		// With no connection nothing is written, yet the method still returns true.
		if (db != null ) {

			// Only eighteen columns are filled; flagLogica and serialProds stay NULL and SQLite
			// assigns INDAUTO.
			ContentValues initialValues = new ContentValues();
			initialValues.put(IDVENTA, c.getIdVenta());
			initialValues.put(FUC, c.getFuc());
			initialValues.put(PART, c.getPart());
			initialValues.put(TERMINAL, c.getTerminal());
			initialValues.put(ORDER, c.getOrder());
			initialValues.put(TIPO, c.getTipo());
			// Stored as Timestamp text so the readers can rebuild it with Timestamp.valueOf; a
			// null fechaVenta throws here.
			initialValues.put(FECHAVENTA, c.getFechaVenta().toString());
			initialValues.put(ESTADO, c.getEstado());
			initialValues.put(SISTEMA_PROCESA, c.getSistema_procesa());
			initialValues.put(MONEDA, c.getMoneda());
			initialValues.put(IMPORTE_INICIAL, c.getImporte_inicial());
			initialValues.put(IMPORTE_SINIVA, c.getImporte_sinIva());
			initialValues.put(DESCUENTO, c.getDescuento());
			initialValues.put(IMPORTE_PROPINA, c.getImporte_propina());
			initialValues.put(IMPORTE_FINAL, c.getImporte_final());
			initialValues.put(IPOPERACION, c.getIpOperacion());
			initialValues.put(LATITUD, c.getLatitud());
			initialValues.put(LONGITUD, c.getLongitud());

			// The row id or -1 that insert returns is discarded, so a failed insert still gives
			// true.
			db.insert(TABLE_NAME, null, initialValues);
		}

		cerrarConector();

		return true;
	}

	/**
	 * Obtener  una Ventas de la tabla por idVenta
	 * @param idVenta como filtro para obtener una Ventas de la tabla de Ventas
	 * @return el objeto con los datos obtenidos de la tabla de Ventas
	 */
	public Ventas getById(int idVenta){
		// c stays null when no row matches or when an exception is caught before the first row is
		// built.
		Ventas c = null;
		Cursor mCursor = null;

		try {

			db = openHelper.getReadableDatabase();

			// idVenta is an int, so concatenation yields a plain numeric test such as idVenta=42.
			mCursor = db.query(TABLE_NAME, null, IDVENTA + "=" + idVenta, null, null, null, null, null);

			if (mCursor.moveToFirst()){

				// Each matching row is built in turn and overwrites c, so with duplicate idVenta
				// values the last row the cursor returns is the one returned.
				do {

					// The idVenta argument is used in place of column 2; the other arguments
					// follow the CREATE_TABLE positions, and flagLogica (19) and serialProds (20)
					// are not read.
					c = new Ventas(idVenta,
							mCursor.getString(1),
							mCursor.getInt(3),
							mCursor.getInt(4),
							mCursor.getString(5),
							mCursor.getInt(6),
							Timestamp.valueOf(mCursor.getString(7)),
							mCursor.getString(8),
							mCursor.getString(9),
							mCursor.getInt(10),
							mCursor.getDouble(11),
							mCursor.getDouble(12),
							mCursor.getDouble(13),
							mCursor.getDouble(14),
							mCursor.getDouble(15),
							mCursor.getString(16),
							mCursor.getDouble(17),
							mCursor.getDouble(18));


				} while (mCursor.moveToNext());

			}

		} catch (Exception e) {

			// Exceptions, including fechaVenta text that Timestamp.valueOf cannot parse, are only
			// logged; the method then returns null or the last row built before the failure.
			Log.e("", "" + (e != null ? e.getMessage() : "Exception"));

		} finally {

			if (mCursor != null) mCursor.close();
			cerrarConector();
		}

		return c;
	}

	/**
	 * Obtener todos los datos de la tabla VENTAS
	 * @return una lista de objetos Ventas con los datos obtenidos de la tabla VENTAS
	 */
	public List<Ventas> getAll(){
		// Starts empty, so the caller gets an empty list rather than null on no rows or on error;
		// an error mid-loop leaves the rows read before it.
		List<Ventas> listaDatos = new ArrayList<Ventas>();
		Cursor mCursor = null;


		try {

			db = openHelper.getReadableDatabase();

			// No filter and no ORDER BY, so rows come back in whatever order SQLite yields.
			mCursor = db.query(TABLE_NAME, null, null, null, null, null, null, null);

			if (mCursor.moveToFirst()){

				do {

					// Same mapping as getById, except idVenta comes from column 2.
					Ventas c = new Ventas(mCursor.getInt(2),
							mCursor.getString(1),
							mCursor.getInt(3),
							mCursor.getInt(4),
							mCursor.getString(5),
							mCursor.getInt(6),
							Timestamp.valueOf(mCursor.getString(7)),
							mCursor.getString(8),
							mCursor.getString(9),
							mCursor.getInt(10),
							mCursor.getDouble(11),
							mCursor.getDouble(12),
							mCursor.getDouble(13),
							mCursor.getDouble(14),
							mCursor.getDouble(15),
							mCursor.getString(16),
							mCursor.getDouble(17),
							mCursor.getDouble(18));


					listaDatos.add(c);

				}while (mCursor.moveToNext());


			}

		} catch (Exception e) {

			Log.e("", "" + (e != null ? e.getMessage() : "Exception"));

		} finally {

			if (mCursor != null) mCursor.close();
			cerrarConector();

		}

		return listaDatos;
	}

	/**
	 * Actualizar un Ventas en la tabla de Ventas
	 * @param e el objeto
	 * @return número de filas actualizadas, -1 si error
	 */
	public int update(Ventas e){

		ContentValues data = null;
		// rows stays -1 whenever an exception is caught before db.update returns.
		int rows = -1;

		try {

			data = new ContentValues();
			data.put(IDVENTA, e.getIdVenta());
			data.put(FUC, e.getFuc());
			data.put(PART, e.getPart());
			data.put(TERMINAL, e.getTerminal());
			data.put(ORDER, e.getOrder());
			data.put(TIPO, e.getTipo());
			// A null fechaVenta throws NullPointerException here, caught below, and the method
			// returns -1.
			data.put(FECHAVENTA, e.getFechaVenta().toString());
			data.put(ESTADO, e.getEstado());
			data.put(SISTEMA_PROCESA, e.getSistema_procesa());
			data.put(MONEDA, e.getMoneda());
			data.put(IMPORTE_INICIAL, e.getImporte_inicial());
			data.put(IMPORTE_SINIVA, e.getImporte_sinIva());
			data.put(DESCUENTO, e.getDescuento());
			data.put(IMPORTE_PROPINA, e.getImporte_propina());
			data.put(IMPORTE_FINAL, e.getImporte_final());
			data.put(IPOPERACION, e.getIpOperacion());
			data.put(LATITUD, e.getLatitud());
			data.put(LONGITUD, e.getLongitud());

			db = openHelper.getWritableDatabase();

			// Matches on idVenta alone, so every row with that idVenta is rewritten whatever its
			// fuc; returns the count changed, 0 when none match.
			rows = db.update(TABLE_NAME, data, IDVENTA + " = " + e.getIdVenta(), null);

		} catch (NullPointerException ex) {

			Log.d("", "" + (ex != null ? ex.getMessage() : "NullPointerException"));

		} catch(Exception ex){

			Log.d("", "" + (ex != null ? ex.getMessage() : "Exception"));

		} finally {


			cerrarConector();
		}

		return rows;
	}

	/**
	 * Borrar una fila en la tabla TABLE_NAME
	 * @param idVenta clave de localizacion de una fila en la tabla VENTAS
	 * @return número de filas borradas, -1 si error
	 */
	public int deleteById(int idVenta){
		// val stays -1 after a caught SQLiteException or NullPointerException; other exceptions
		// leave the method once finally has closed the connection.
		int val = -1;

		try {

			db = openHelper.getWritableDatabase();

			// Removes every row with that idVenta, across all fuc values and flagLogica states.
			val =  db.delete(TABLE_NAME, IDVENTA + " = " + idVenta, null);

		} catch (SQLiteException ex) {

			Log.d("", "" + (ex != null ? ex.getMessage() : "SQLiteException"));

		} catch (NullPointerException ex) {

			Log.d("", "" + (ex != null ? ex.getMessage() : "NullPointerException"));

		} finally {

			cerrarConector();
		}

		return val;
	}

	/**
	 * Borra todos los datos de la tabla Ventas. Esto no destruye la tabla
	 * @return el resultado de la operación 0(correcto) o -1(incorrecto)
	 */
	public int deleteAll(){

		// rows is a status, not a count: 0 once both deletes have run, -1 after a caught
		// exception.
		int 	rows =  -1;

		try {

			db = openHelper.getWritableDatabase();

			// The table and its AUTOINCREMENT counter survive, so INDAUTO numbering continues
			// above the highest value ever used.
			db.delete(TABLE_NAME, null, null);

			db.execSQL("DELETE FROM " + TABLE_NAME + ";");

			rows = 0;

		} catch (SQLiteException ex) {

			Log.d("", "" + ex.getMessage());

		} catch (NullPointerException ex) {

			Log.d("", "" + ex.getMessage());

		} finally {

			cerrarConector();
		}

		return rows;
	}

	/**
	 * Cerramos la bbdd al terminar de usarla
	 */
	private void cerrarConector() {

		// The next database call must reopen through openHelper; the else branch only logs when
		// there is no open connection to close.
		if (db != null && db.isOpen()) {
			db.close();
		} else {
			Log.d("", "El conector es = null. No es normal");
		}

	}

	/**
	 * PARTE 2: FUNCIONES USADAS ENTORNO A OBJETOS EXTERNOS
	 */

	/**
	 * Construye el filtro para borrar la venta sincronizada (flagLogica = 0)
	 * @param dto venta
	 * @param fuc comercio
	 * @return selection y args
	 */
	private Bundle makeQueryDeleteVenta(Ventas dto, String fuc) {

		// Matches the synced copy of one sale: fuc, idVenta and flagLogica 0, with ? placeholders
		// so values are bound rather than spliced. For fuc X and idVenta 7 this gives selection
		// "fuc=? and idVenta=? and flagLogica=?" with args [X, 7, 0]; pending rows of the same
		// sale never match.
		Bundle bndParams = new Bundle();
		StringBuilder queryfiltro = new StringBuilder();
		ArrayList<String> varArgs = new ArrayList<String>();

		queryfiltro.append(FUC + "=?");
		varArgs.add(fuc);

		// primero el key
		queryfiltro.append(" and " + IDVENTA + "=?");
		varArgs.add(String.valueOf(dto.getIdVenta()));

		queryfiltro.append(" and " + FLAGLOGICA + "=?");
		varArgs.add("0");

		if (queryfiltro.toString().isEmpty()) {
			bndParams.putString("selection", null);
		}else {
			bndParams.putString("selection", queryfiltro.toString());
			Log.i("PaysysLib", queryfiltro.toString());
		}

		// Callers read the selection under "selection" and turn "args" into a String array, whose
		// order must follow the placeholders.
		bndParams.putStringArrayList("args", varArgs);

		return bndParams;
	}

	/**
	 * Rellenar un ContentValues
	 * @param nuevoObj, objeto a sincronizar con BD
	 * @return si error, null
	 */
	private ContentValues makeContentInsertVenta(final Ventas nuevoObj, final String fuc) {

		// Builds the row that syncToDaoWithVenta and gestionFromDao write; it returns null on any
		// exception so the caller skips the write.
		ContentValues nuevoContent = new ContentValues();
		List<DataProductoVenta> basketProd = null;
		String serialProds = "";

		final StringBuilder builder = new StringBuilder("");

		// An already serialized product string takes priority; otherwise each product's
		// serializar() output is concatenated with nothing added between them, so the '#' split in
		// objectFromCursor depends on what serializar emits.
		if  (nuevoObj.serialProductosventa != null && !nuevoObj.serialProductosventa.isEmpty()) {

			builder.append(nuevoObj.serialProductosventa);
		} else {
			// serialización de productos
			basketProd = nuevoObj.getProductos();
			if (basketProd != null && !basketProd.isEmpty()) {
				for (int i = 0; i < basketProd.size(); i++) {
					builder.append(basketProd.get(i).serializar());
				}
			}
		}

		serialProds = builder.toString();

		try {

			// A null fuc throws NullPointerException here, which the catch turns into a null
			// result; an empty one is stored as NULL.
			if (fuc.isEmpty()) {
				nuevoContent.putNull(FUC);
			}else {
				nuevoContent.put(FUC, fuc);
			}

			// Negative values for idVenta, part, terminal and tipo are stored as 0; for example
			// terminal -1 becomes 0.
			if (nuevoObj.getIdVenta() < 0) {
				nuevoContent.put(IDVENTA, 0);
			}else {
				nuevoContent.put(IDVENTA, nuevoObj.getIdVenta());
			}

			if (nuevoObj.getPart() < 0) {
				nuevoContent.put(PART, 0);
			}else {
				nuevoContent.put(PART, nuevoObj.getPart());
			}

			if (nuevoObj.getTerminal() < 0) {
				nuevoContent.put(TERMINAL, 0);
			}else {
				nuevoContent.put(TERMINAL, nuevoObj.getTerminal());
			}

			// A null or empty order is stored as NULL, which objectFromCursor reads back as an
			// empty string.
			if (nuevoObj.getOrder()!= null && !nuevoObj.getOrder().isEmpty()) {
				nuevoContent.put(ORDER, nuevoObj.getOrder());
			}else {
				nuevoContent.putNull(ORDER);
			}

			if (nuevoObj.getTipo() < 0) {
				nuevoContent.put(TIPO, 0);
			}else {
				nuevoContent.put(TIPO, nuevoObj.getTipo());
			}

			// A null fechaVenta throws here, so the whole method returns null.
			Log.i("PaysysLib", "nuevoContent.(TIMESTAMP).getTime() = "  + nuevoObj.getFechaVenta().getTime());
			// la fecha se guarda como texto del Timestamp
			nuevoContent.put(FECHAVENTA, nuevoObj.getFechaVenta().toString());
			Log.i("PaysysLib", "nuevoContent.put.(TIMESTAMP).toString() = " + nuevoObj.getFechaVenta().toString());

			if (nuevoObj.getEstado() != null && !nuevoObj.getEstado().isEmpty()) {
				// Only the first character is kept, so estado "ABC" is stored as "A"; the "A"
				// default matches the one objectFromCursor uses for NULL.
				nuevoContent.put(ESTADO, nuevoObj.getEstado().substring(0, 1));
			}else {
				// Estado por defecto: A
				nuevoContent.put(ESTADO, "A");
			}

			// Same first-character rule; the "0" default matches the reader's default for a NULL
			// sistema_procesa.
			if (nuevoObj.getSistema_procesa() != null && !nuevoObj.getSistema_procesa().isEmpty()) {
				nuevoContent.put(SISTEMA_PROCESA, nuevoObj.getSistema_procesa().substring(0, 1));
			}else {
				// Sistema por defecto: 0
				nuevoContent.put(SISTEMA_PROCESA, "0");
			}

			// Zero or negative moneda is replaced with BackupCommonUtils.DEFAULT_CODE_MONEDA;
			// positive codes are stored unchanged.
			if (nuevoObj.getMoneda() <= 0) {
				nuevoContent.put(MONEDA, BackupCommonUtils.DEFAULT_CODE_MONEDA);
			}else {
				nuevoContent.put(MONEDA, nuevoObj.getMoneda());
			}

			// Amounts and coordinates are stored as given, with no range checks.
			nuevoContent.put(IMPORTE_INICIAL, nuevoObj.getImporte_inicial());

			nuevoContent.put(IMPORTE_SINIVA, nuevoObj.getImporte_sinIva());

			nuevoContent.put(DESCUENTO, nuevoObj.getDescuento());

			nuevoContent.put(IMPORTE_PROPINA, nuevoObj.getImporte_propina());

			nuevoContent.put(IMPORTE_FINAL, nuevoObj.getImporte_final());

			// A null or empty IP is stored as NULL and read back as an empty string.
			if (nuevoObj.getIpOperacion() != null && !nuevoObj.getIpOperacion().isEmpty()) {
				nuevoContent.put(IPOPERACION, nuevoObj.getIpOperacion());
			}else{
				nuevoContent.putNull(IPOPERACION);
			}

			nuevoContent.put(LATITUD, nuevoObj.getLatitud());

			nuevoContent.put(LONGITUD, nuevoObj.getLongitud());

			// flagLogica fuera del rango 1..3 se guarda como 0
			if (nuevoObj.flagLogica < 1) {
				nuevoContent.put(FLAGLOGICA, 0);
			}else if (nuevoObj.flagLogica > 3) {
				nuevoContent.put(FLAGLOGICA, 0);
			}else {
				nuevoContent.put(FLAGLOGICA, nuevoObj.flagLogica);
			}

			// An empty serialization is stored as NULL so the readers produce an empty product
			// list.
			if (serialProds.isEmpty()) {
				nuevoContent.putNull(SERIALPRODS);
			} else {
				nuevoContent.put(SERIALPRODS, serialProds);
			}

		} catch  (Exception e) {
			// Dropping the partly filled values makes the caller skip both the delete and the
			// insert.
			nuevoContent = null;
		}

		return nuevoContent;
	}

	/**
	 * Construye el filtro de consulta de ventas por fuc y rango de fechas
	 * @return selection y args
	 */
	private Bundle makeQuerySelectVentas() {
		// Reads gdtoConsultaVentas, so refreshWithDataConsulta must have run with a non-null
		// request first or this throws NullPointerException.
		final Bundle bndParams = new Bundle();
		final StringBuilder queryfiltro = new StringBuilder();
		ArrayList<String> varArgs = new ArrayList<String>();

		long lFechaIni = gdtoConsultaVentas.getFechaInicio();
		Log.i("PaysysLib", "QuerySelectVentas:lFechaIni = " + lFechaIni);
		// fechaInicio and fechaFin are epoch milliseconds; Timestamp.toString renders them in the
		// default time zone in the yyyy-mm-dd hh:mm:ss.f text form that makeContentInsertVenta
		// stores, and the range test compares those strings.
		Timestamp fechaIni = new Timestamp(lFechaIni);
		long lFechaFin = gdtoConsultaVentas.getFechaFin();
		Log.i("PaysysLib", "QuerySelectVentas:lFechaFin = " + lFechaFin);
		Timestamp fechaFin = new Timestamp(lFechaFin);

		// primero el fuc
		queryfiltro.append(FUC + "=?");
		varArgs.add(gdtoConsultaVentas.getFuc());


		// Both bounds are inclusive, so a sale stamped exactly at fechaFin is returned.
		queryfiltro.append(" and " + FECHAVENTA + ">=?" );
		varArgs.add(fechaIni.toString());

		queryfiltro.append(" and " + FECHAVENTA + "<=?" );
		varArgs.add(fechaFin.toString());

		// Only synced rows are returned; pending rows are left to getFromDaoForGestiones.
		queryfiltro.append(" and " + FLAGLOGICA + "=?");
		varArgs.add("0");


		if (queryfiltro.toString().isEmpty()) {
			bndParams.putString("selection", null);
		}else {
			bndParams.putString("selection", queryfiltro.toString());
			Log.i("PaysysLib", queryfiltro.toString());
		}

		bndParams.putStringArrayList("args", varArgs);


		return bndParams;
	}

	/**
	 * Sirve para recuperar las peticiones de gestión pendientes, sea cual sea la fecha.
	 * @return selection y args
	 */
	private Bundle makeQuerySelectVentasForGestiones(String fuc) {
		// No date filter: every row of the given fuc with flagLogica above 0, which includes each
		// row gestionFromDao registers with flagLogica 1.
		final Bundle bndParams = new Bundle();
		final StringBuilder queryfiltro = new StringBuilder();
		final ArrayList<String> varArgs = new ArrayList<String>();

		// primero el fuc
		queryfiltro.append(FUC + "=?");
		varArgs.add(fuc);

		// flagLogica has INTEGER affinity, so SQLite converts the bound text "0" to the number 0
		// before comparing.
		queryfiltro.append(" and " + FLAGLOGICA + ">?");
		varArgs.add("0");

		if (queryfiltro.toString().isEmpty()) {
			bndParams.putString("selection", null);
		}else {
			bndParams.putString("selection", queryfiltro.toString());
			Log.i("PaysysLib", queryfiltro.toString());
		}

		bndParams.putStringArrayList("args", varArgs);


		return bndParams;
	}

	/**
	 * Construye un objeto Ventas con los datos del cursor
	 * que tenga la lectura posicionada
	 * @param mCursor
	 * @return objeto de clase VENTA
	 */
	private Ventas objectFromCursor(final Cursor mCursor) {

		// Positions follow CREATE_TABLE, so the cursor must come from a query on this table with a
		// null projection. NULL text columns become defaults: empty string for fuc, order and IP,
		// "A" for estado and "0" for sistema_procesa, matching the defaults makeContentInsertVenta
		// writes.
		Ventas ventaElem = new Ventas();
		String strVal = "";


		if (!mCursor.isNull(1))  strVal = mCursor.getString(1);
		ventaElem.setFuc(strVal);
		ventaElem.setIdVenta(mCursor.getInt(2));
		ventaElem.setPart(mCursor.getInt(3));
		ventaElem.setTerminal(mCursor.getInt(4));

		strVal = "";
		if (!mCursor.isNull(5))  strVal = mCursor.getString(5);
		ventaElem.setOrder(strVal);

		ventaElem.setTipo(mCursor.getInt(6));

		String val = mCursor.getString(7);
		try {
			// The check's outcome is only logged; Timestamp.valueOf below parses regardless and
			// throws IllegalArgumentException on text not in timestamp form, which getFromDao's
			// catch turns into an error response.
			TpvLibUtils.validate(val, "[0-9-:. ]+");
			Log.i("PaysysLib", "Cursor.get.(TIMESTAMP).toString() = "  + val);
		} catch (Exception e) {
			e.printStackTrace();
		}
		final Timestamp fechaVenta = Timestamp.valueOf(val);
		final long lVal = fechaVenta.getTime();
		Log.i("PaysysLib", "Cursor.(TIMESTAMP).getTime() = " + lVal);
		ventaElem.setFechaVenta(fechaVenta);
		// dateFechaVenta carries the same instant as fechaVenta, as a java.sql.Date.
		ventaElem.dateFechaVenta = new Date(lVal);

		strVal = "A";
		if (!mCursor.isNull(8))  strVal = mCursor.getString(8);
		ventaElem.setEstado(strVal);

		strVal = "0";
		if (!mCursor.isNull(9))  strVal = mCursor.getString(9);
		ventaElem.setSistema_procesa(strVal);

		ventaElem.setMoneda(mCursor.getInt(10));
		ventaElem.setImporte_inicial(mCursor.getDouble(11));
		ventaElem.setImporte_sinIva(mCursor.getDouble(12));
		ventaElem.setDescuento(mCursor.getDouble(13));
		ventaElem.setImporte_propina(mCursor.getDouble(14));
		ventaElem.setImporte_final(mCursor.getDouble(15));

		strVal = "";
		if (!mCursor.isNull(16))  strVal = mCursor.getString(16);
		ventaElem.setIpOperacion(strVal);
		ventaElem.setLatitud(mCursor.getDouble(17));
		ventaElem.setLongitud(mCursor.getDouble(18));

		ventaElem.flagLogica = mCursor.getInt(19);

		strVal = "";
		List <DataProductoVenta> basket = new ArrayList<DataProductoVenta>();

		// se recupera serialProds
		if (!mCursor.isNull(20))  strVal = mCursor.getString(20);

		ventaElem.serialProductosventa = strVal;
		if (strVal.isEmpty()) {
			ventaElem.setProductos(basket);
		}else{
			// extrae la lista de serializaciones de productos al apuntador
			String[] vSerials = strVal.split("\\#");
			// A string with no '#' splits into one piece, so the basket stays empty.
			if (vSerials.length >= 2) {
				for (int ini = 1; ini < vSerials.length; ini++) {
					String datosProd = vSerials[ini];
					DataProductoVenta p = new DataProductoVenta(datosProd);
					basket.add(p);
				}
			}
			ventaElem.setProductos(basket);
		}

		return ventaElem;
	}


	/**
	 * Construye un objeto Ventas, incluido su INDAUTO, con los datos del cursor
	 * que tenga la lectura posicionada
	 * @param mCursor
	 * @return objeto de clase VENTA
	 */
	private Ventas objectGestionFromCursor(final Cursor mCursor) {

		Ventas ventaElem = new Ventas();
		String strVal = "";

		// daoid receives INDAUTO, which lets deleteRecordWithIndauto remove exactly this row once
		// it has been processed; the rest of the mapping matches objectFromCursor.
		ventaElem.daoid = mCursor.getInt(0);
		if (!mCursor.isNull(1))  strVal = mCursor.getString(1);
		ventaElem.setFuc(strVal);
		ventaElem.setIdVenta(mCursor.getInt(2));
		ventaElem.setPart(mCursor.getInt(3));
		ventaElem.setTerminal(mCursor.getInt(4));

		strVal = "";
		if (!mCursor.isNull(5))  strVal = mCursor.getString(5);
		ventaElem.setOrder(strVal);
		ventaElem.setTipo(mCursor.getInt(6));

		String val = mCursor.getString(7);
		try {
			// As in objectFromCursor, a failed check is only logged and an unparsable value makes
			// Timestamp.valueOf throw into getFromDaoForGestiones' catch.
			TpvLibUtils.validate(val, "[0-9-:. ]+");
			Log.i("PaysysLib", "Cursor.get.(TIMESTAMP).toString() = "  + val);
		} catch (Exception e) {
			e.printStackTrace();
		}
		final Timestamp fechaVenta = Timestamp.valueOf(val);
		final long lVal = fechaVenta.getTime();
		Log.i("PaysysLib", "Cursor.(TIMESTAMP).getTime() = " + lVal);
		ventaElem.setFechaVenta(fechaVenta);
		ventaElem.dateFechaVenta = new Date(lVal);

		strVal = "A";
		if (!mCursor.isNull(8))  strVal = mCursor.getString(8);
		ventaElem.setEstado(strVal);


		strVal = "0";
		if (!mCursor.isNull(9))  strVal = mCursor.getString(9);
		ventaElem.setSistema_procesa(strVal);


		ventaElem.setMoneda(mCursor.getInt(10));
		ventaElem.setImporte_inicial(mCursor.getDouble(11));
		ventaElem.setImporte_sinIva(mCursor.getDouble(12));
		ventaElem.setDescuento(mCursor.getDouble(13));
		ventaElem.setImporte_propina(mCursor.getDouble(14));
		ventaElem.setImporte_final(mCursor.getDouble(15));

		strVal = "";
		if (!mCursor.isNull(16))  strVal = mCursor.getString(16);
		ventaElem.setIpOperacion(strVal);

		ventaElem.setLatitud(mCursor.getDouble(17));
		ventaElem.setLongitud(mCursor.getDouble(18));

		ventaElem.flagLogica = mCursor.getInt(19);

		strVal = "";
		List <DataProductoVenta> basket = new ArrayList<DataProductoVenta>();

		// se recupera serialProds
		if (!mCursor.isNull(20))  strVal = mCursor.getString(20);

		ventaElem.serialProductosventa = strVal;
		if (strVal.isEmpty()) {
			ventaElem.setProductos(basket);
		}else{
			// extrae la lista de serializaciones de productos al apuntador
			String[] vSerials = strVal.split("\\#");
			// Same '#' rule as objectFromCursor: the piece before the first '#' is dropped.
			if (vSerials.length >= 2) {
				for (int ini = 1; ini < vSerials.length; ini++) {
					String datosProd = vSerials[ini];
					DataProductoVenta p = new DataProductoVenta(datosProd);
					basket.add(p);
				}
			}
			ventaElem.setProductos(basket);
		}

		return ventaElem;
	}

	/**
	 * Matches one row by its primary key; indautoval 15 gives selection "INDAUTO=?" with args
	 * ["15"], and the column's integer affinity turns the text back into a number for the
	 * comparison.
	 */
	private Bundle makeQueryDeleteRecordWithIndauto(final int indautoval) {

		Bundle bndParams = new Bundle();
		StringBuilder queryfiltro = new StringBuilder();
		ArrayList<String> varArgs = new ArrayList<String>();

		queryfiltro.append("INDAUTO=?");
		varArgs.add(Integer.toString(indautoval));


		if (queryfiltro.toString().isEmpty()) {
			bndParams.putString("selection", null);
		}else {
			bndParams.putString("selection", queryfiltro.toString());
			Log.i("PaysysLib", queryfiltro.toString());
		}

		bndParams.putStringArrayList("args", varArgs);

		return bndParams;
	}

	/**
	 * Matches fuc and idVenta with no flagLogica term, so synced and pending rows of that sale are
	 * both selected, unlike makeQueryDeleteVenta.
	 */
	private Bundle makeQueryDeleteRecordWithIdventa(final int idVenta, final String fuc) {

		Bundle bndParams = new Bundle();
		StringBuilder queryfiltro = new StringBuilder();
		ArrayList<String> varArgs = new ArrayList<String>();

		// primero el fuc
		queryfiltro.append(FUC + "=?");
		varArgs.add(fuc);

		queryfiltro.append(" and " + IDVENTA + "=?");
		varArgs.add(Integer.toString(idVenta));

		if (queryfiltro.toString().isEmpty()) {
			bndParams.putString("selection", null);
		}else {
			bndParams.putString("selection", queryfiltro.toString());
			Log.i("PaysysLib", queryfiltro.toString());
		}

		bndParams.putStringArrayList("args", varArgs);

		return bndParams;
	}

	/**
	 * Seteo flag orden
	 * @param flag
	 */
	public void setFlagAscDesc(final int flag) {
		// Read only by getFromDao: 3 sorts by fechaVenta descending, 2 ascending, 1 by idVenta
		// descending, any other value by idVenta ascending; the value persists until set again.
		g_flagAscDesc = flag;
	}

	/**
	 * Para consultar
	 * @param pdtoConsulta
	 */
	public void refreshWithDataConsulta(final ConsultaVentasDTO pdtoConsulta) {

		// A null argument keeps the previously loaded request; only the five fields the query uses
		// are copied.
		if (pdtoConsulta != null) {
			gdtoConsultaVentas = null;
			gdtoConsultaVentas = new ConsultaVentasDTO();
			gdtoConsultaVentas.setFechaInicio(pdtoConsulta.getFechaInicio());
			gdtoConsultaVentas.setFechaFin(pdtoConsulta.getFechaFin());
			gdtoConsultaVentas.setNumPag(pdtoConsulta.getNumPag());
			gdtoConsultaVentas.setElemPag(pdtoConsulta.getElemPag());
			gdtoConsultaVentas.setFuc(pdtoConsulta.getFuc());

		}

	}
	/**
	 * Comprobar contenido petición de consulta
	 * @return error encontrado, null si es válida
	 */
	public BackupException errorIsConsultaValid() {

		BackupException errorBackup = null;

		// Checks run in order and the first failure is returned, with the generic error code for
		// all but the date-order check.
		if (gdtoConsultaVentas == null) {

			errorBackup = new BackupException("No hay datos de consulta", BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());

			return errorBackup;
		}

		String str = gdtoConsultaVentas.getFuc();
		if (str == null || str.isEmpty()) {

			errorBackup = new BackupException("Error en dato: fuc", BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());

			return errorBackup;
		}

		int iNumPag = gdtoConsultaVentas.getNumPag();
		int iElemPag = gdtoConsultaVentas.getElemPag();
		long lFechaInicio = gdtoConsultaVentas.getFechaInicio();
		long lFechaFin = gdtoConsultaVentas.getFechaFin();

		// numPag 0 is accepted because getFromDao counts pages from 0; elemPag must be at least 1
		// so the page window is not empty.
		if (iNumPag < 0) {

			errorBackup = new BackupException("Error en dato: numPag", BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());

			return errorBackup;
		}else if (iElemPag < 1) {

			errorBackup = new BackupException("Error en dato: elemPag", BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());

			return errorBackup;
		}else if (lFechaInicio <= 0) {

			errorBackup = new BackupException("Error en dato: fechaInicio", BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());

			return errorBackup;
		}else if (lFechaFin <= 0) {

			errorBackup = new BackupException("Error en dato: fechaFin", BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());

			return errorBackup;
		}

		// la fecha de inicio no puede ser posterior a la fecha de final
		if (lFechaInicio > lFechaFin) {

			errorBackup = new BackupException("Parámetros incorrectos: fechaInicio no puede ser posterior a fechaFin", BackupErrorType.STATUS_KO_BKP_ERROR_PARAMETROS_FECHAINICIO.getErrCode());
		}

		return errorBackup;
	}

	/**
	 * Para alta
	 * @param pdtoGestionado
	 */
	public void refreshWithDataGestion(final AltaVentaDTO pdtoGestionado) {

		// A null argument keeps the previous request. idVenta and ipOperacion are not copied;
		// gestionFromDao sets them to 0 and an empty string.
		if (pdtoGestionado != null) {
			gdtoGestionVentas = null;
			gdtoGestionVentas = new AltaVentaDTO();

			gdtoGestionVentas.setFuc(pdtoGestionado.getFuc());
			gdtoGestionVentas.setTerminal(pdtoGestionado.getTerminal());
			gdtoGestionVentas.setOrder(pdtoGestionado.getOrder());
			gdtoGestionVentas.setTipo(pdtoGestionado.getTipo());
			gdtoGestionVentas.setFechaVenta(pdtoGestionado.getFechaVenta());
			gdtoGestionVentas.setEstado(pdtoGestionado.getEstado());
			gdtoGestionVentas.setSistema_procesa(pdtoGestionado.getSistema_procesa());
			gdtoGestionVentas.setMoneda(pdtoGestionado.getMoneda());
			gdtoGestionVentas.setImporte_inicial(pdtoGestionado.getImporte_inicial());
			gdtoGestionVentas.setImporte_sinIva(pdtoGestionado.getImporte_sinIva());
			gdtoGestionVentas.setDescuento(pdtoGestionado.getDescuento());
			gdtoGestionVentas.setImporte_propina(pdtoGestionado.getImporte_propina());
			gdtoGestionVentas.setImporte_final(pdtoGestionado.getImporte_final());
			gdtoGestionVentas.setLatitud(pdtoGestionado.getLatitud());
			gdtoGestionVentas.setLongitud(pdtoGestionado.getLongitud());
			// Falling back to an empty list keeps the product list non-null, which lets
			// errorIsGestionValid call isEmpty on it directly.
			ArrayList<DataProductoVenta> listaprods = new ArrayList<DataProductoVenta>();

			List<DataProductoVenta> todosProds = pdtoGestionado.getListaProductos();
			if (todosProds != null && !todosProds.isEmpty()) {
				gdtoGestionVentas.setListaProductos(todosProds);
			}else{
				gdtoGestionVentas.setListaProductos(listaprods);
			}

		}
	}

	/**
	 * Comprobar contenido petición de gestión
	 * @return error encontrado, null si es válida
	 */
	public BackupException errorIsGestionValid() {

		// The checks run in order and the first failure is returned. A null or empty getOrder()
		// gives the order error. estado must be a letter and sistema_procesa a
		// digit; both are single characters here.
		BackupException errorBackup = null;

		if (gdtoGestionVentas == null) {

			errorBackup = new BackupException("No hay datos de alta", BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());

			return errorBackup;
		}

		String str = gdtoGestionVentas.getFuc();
		if (str == null || str.isEmpty()) {

			errorBackup = new BackupException("Error en dato: fuc", BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());

			return errorBackup;
		}

		int terminal = gdtoGestionVentas.getTerminal();
		String numOperacion = gdtoGestionVentas.getOrder();
		int tipo = gdtoGestionVentas.getTipo();
		double importe_inicial = gdtoGestionVentas.getImporte_inicial();
		double importe_final = gdtoGestionVentas.getImporte_final();
		long lFechaVenta = gdtoGestionVentas.getFechaVenta();
		List<DataProductoVenta> prods = gdtoGestionVentas.getListaProductos();

		// terminal and tipo must be 1 or more; 0 and negatives fail.
		if (terminal < 1) {

			errorBackup = new BackupException("Error en dato: terminal", BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());

			return errorBackup;
		}else if (numOperacion == null || numOperacion.isEmpty()) {

			errorBackup = new BackupException("Error en dato: order", BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());

			return errorBackup;
		}else if (tipo < 1) {

			errorBackup = new BackupException("Error en dato: tipo", BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());

			return errorBackup;
		}else if (!Character.isLetter(gdtoGestionVentas.getEstado())) {

			errorBackup = new BackupException("Error en dato: estado", BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());

			return errorBackup;
		}else if (!Character.isDigit(gdtoGestionVentas.getSistema_procesa())) {

			errorBackup = new BackupException("Error en dato: sistema_procesa", BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());

			return errorBackup;
		}else if (lFechaVenta <= 0) {

			errorBackup = new BackupException("Error en dato: fechaVenta", BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());

			return errorBackup;
		}else if (prods.isEmpty()) {

			errorBackup = new BackupException("Error en dato: listaProductos", BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());

			return errorBackup;
		}else if (importe_inicial == + 0.0) {

			errorBackup = new BackupException("Error en dato: importe_inicial", BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());

			return errorBackup;
		}else if (importe_final == + 0.0) {

			errorBackup = new BackupException("Error en dato: importe_final", BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());

			return errorBackup;
		}


		return errorBackup;
	}

	/**
	 * Sustituye en local la venta sincronizada del fuc por los datos recibidos
	 * @param dto venta a guardar
	 * @param fuc comercio
	 * @return error producido, null sin error
	 */
	public BackupException syncToDaoWithVenta(final Ventas dto, final String fuc) {

		// A null result means the row was written.
		BackupException nuevoError = null;
		String cadError = "";

		try {

			db = openHelper.getWritableDatabase();
			// The connection is opened before the argument checks, so a null dto or fuc gives
			// "Faltan parámetros" and finally still closes it.
			if (db != null && dto != null && fuc != null) {

				ContentValues properties = null;
				String[] arrVarArgs = null;
				properties = makeContentInsertVenta(dto, fuc);

				// When the values cannot be built, neither the delete nor the insert runs and the
				// method returns null.
				if (properties != null) {

					// Delete-then-insert replaces the synced copy of this sale: the flagLogica 0
					// row for this fuc and idVenta goes and a new row with a new INDAUTO is added,
					// while pending rows of the same sale are kept. The insert runs even when
					// nothing was deleted.
					Bundle bndParams = makeQueryDeleteVenta(dto, fuc);

					String queryfiltro = bndParams.getString("selection");
					ArrayList<String> varArgs = bndParams.getStringArrayList("args");

					// ejecuta el query
					if (varArgs.isEmpty()) {
						db.delete(TABLE_NAME, queryfiltro, null);

					} else {
						arrVarArgs = (String[]) varArgs.toArray(new String[varArgs.size()]);
						db.delete(TABLE_NAME, queryfiltro, arrVarArgs);
					}

					// SQLiteDatabase.insert returns -1 on failure, and that becomes the error; the
					// delete above has already run by then.
					long val = db.insert(TABLE_NAME, null, properties);
					if (val == -1) {
						nuevoError = new BackupException(BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO);
					}
				}
			}else {
				nuevoError = new BackupException("Faltan parámetros", BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
			}

		} catch (SQLiteException ex) {

			cadError = "" + (ex != null ? ex.getMessage() : "SQLiteException");
			Log.d("", cadError);
			// All three catch branches build the same generic error code around the caught
			// exception.
			nuevoError = new BackupException(ex, BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());

		} catch (NullPointerException ex) {

			cadError = "" + (ex != null ? ex.getMessage() : "NullPointerException");
			Log.d("", cadError);
			nuevoError = new BackupException(ex, BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());

		} catch (Exception ex) {

			cadError = "" + (ex != null ? ex.getMessage() : "Exception");
			Log.d("", cadError);
			nuevoError = new BackupException(ex, BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());

		} finally {

			cerrarConector();

		}

		return nuevoError;
	}

	/**
	 * Sirve para consultar las ventas del fuc en el rango de fechas, paginadas.
	 * @return respuesta con el resultado y las ventas de la página pedida.
	 *
	 * */
	public RespuestaConsultaVentasDTO getFromDao(String fuc) {

		// results.fuc echoes the argument, but the row filter uses the fuc held in
		// gdtoConsultaVentas.
		RespuestaConsultaVentasDTO results = new RespuestaConsultaVentasDTO();
		results.fuc = fuc;

		final List<Ventas> elementos = new ArrayList<Ventas>();

		// This runs outside the try, so without a prior refreshWithDataConsulta the
		// NullPointerException reaches the caller before any connection opens.
		results.setPaginaActual(gdtoConsultaVentas.getNumPag());
		results.setNumElem(gdtoConsultaVentas.getElemPag());
		// The total page count is always reported as 0 here.
		results.setTotalPaginas(0);

		// 3: fecha desc, 2: fecha asc, 1: idVenta desc, otro: idVenta asc
		final StringBuilder bfr = new StringBuilder("");
		if (g_flagAscDesc == 3) {
			bfr.append(FECHAVENTA + " DESC");
		}else if (g_flagAscDesc == 2) {
			bfr.append(FECHAVENTA);
		}else if (g_flagAscDesc == 1) {
			bfr.append(IDVENTA + " DESC");
		}else {
			bfr.append(IDVENTA);
		}

		final String nuevoOrderBy = bfr.toString();

		Cursor mCursor = null;
		String cadError = null;

		try {
			// Abrir base de datos
			db = openHelper.getReadableDatabase();
			Bundle bndParams = makeQuerySelectVentas();

			String queryfiltro = bndParams.getString("selection");
			ArrayList<String> varArgs = bndParams.getStringArrayList("args");
			String[] arrVarArgs = null;

			if (varArgs.isEmpty()) {
				arrVarArgs = null;
				mCursor = db.query(TABLE_NAME, null, queryfiltro, arrVarArgs, null, null, nuevoOrderBy);
			} else {
				arrVarArgs = (String[]) varArgs.toArray(new String[varArgs.size()]);
				mCursor = db.query(TABLE_NAME, null, queryfiltro, arrVarArgs, null, null, nuevoOrderBy);
			}

			// A null cursor yields the generic error code and a null list, unlike the empty-result
			// case below.
			if (mCursor == null) {

				results.setRespCode(BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
				results.setRespDesc("Local-Consulta-Ventas: Proceso no completado");
				results.setVentas(null);

			} else if (mCursor.getCount() == 0) {

				// No rows is a success: code 0 with an empty list.
				results.setRespCode(0);
				results.setRespDesc("Local-Consulta-Ventas: Proceso completado sin resultados");
				results.setVentas(elementos);

			} else {

				int numPage = gdtoConsultaVentas.getNumPag();
				int elemsBypage = gdtoConsultaVentas.getElemPag();
				// Zero-based page window: numPag 2 and elemPag 10 give positions 20 to 29. The
				// loop walks every row but builds objects only inside the window, so a page past
				// the end returns code 0 "con resultados" with an empty list.
				int verifPosini = numPage * elemsBypage;
				int verifPosfin = ((numPage + 1) * elemsBypage) - 1;
				int conta = 0;

				results.setRespCode(0);
				results.setRespDesc("Local-Consulta-Ventas: Proceso completado con resultados");

				if (mCursor.moveToFirst()) {
					do {

						if (conta >= verifPosini && conta <= verifPosfin) {
							final Ventas dataConsulta = objectFromCursor(mCursor);

							Log.i("PaysysLib", "Recuperado un objeto Ventas");
							elementos.add(dataConsulta);

						}
						conta++;
					} while (mCursor.moveToNext());

				}
				results.setVentas(elementos);
			}

		} catch (Exception e) {

			cadError = "" + (e != null ? e.getMessage() : "Exception");
			Log.e("", cadError);
			results.setRespCode(BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
			// getMessage may be null, in which case the description is null.
			results.setRespDesc(e.getMessage());
			results.setVentas(null);

		} finally {

			if (mCursor != null) mCursor.close();
			cerrarConector();
		}

		return results;
	}

	/**
	 * Sirve para recuperar las ventas del fuc pendientes de enviar (flagLogica > 0)
	 * @return respuesta con el resultado y las ventas pendientes.
	 *
	 * */
	public RespuestaConsultaVentasDTO getFromDaoForGestiones(String fuc) {

		RespuestaConsultaVentasDTO results = new RespuestaConsultaVentasDTO();
		results.fuc = fuc;

		// These defaults report pending operations with an empty list and are changed only for a
		// null cursor, an empty result or an exception.
		results.setRespCode(0);
		results.setRespDesc("Local-Consulta-AltaVentas: Hay operaciones pendientes");
		results.setVentas(new ArrayList<Ventas>());
		results.setPaginaActual(0);
		results.setNumElem(0);
		results.setTotalPaginas(0);

		// INDAUTO grows with each insert, so pending operations come back in the order they were
		// registered.
		String nuevoOrderBy = "INDAUTO";
		Cursor mCursor = null;
		String cadError = null;

		try {
			// Abrir base de datos
			db = openHelper.getReadableDatabase();
			Bundle bndParams = makeQuerySelectVentasForGestiones(fuc);

			String queryfiltro = bndParams.getString("selection");
			ArrayList<String> varArgs = bndParams.getStringArrayList("args");
			String[] arrVarArgs = null;

			if (varArgs.isEmpty()) {
				arrVarArgs = null;
				mCursor = db.query(TABLE_NAME, null, queryfiltro, arrVarArgs, null, null, nuevoOrderBy);
			} else {
				arrVarArgs = (String[]) varArgs.toArray(new String[varArgs.size()]);
				mCursor = db.query(TABLE_NAME, null, queryfiltro, arrVarArgs, null, null, nuevoOrderBy);
			}

			if (mCursor == null) {

				results.setRespCode(BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
				results.setRespDesc("Local-Consulta-AltaVentas: Proceso no completado");
				results.setVentas(null);

			} else if (mCursor.getCount() == 0) {

				results.setRespCode(0);
				// The empty list set above stays as the result.
				results.setRespDesc("Local-Consulta-AltaVentas: No hay operaciones pendientes");

			} else {

				// The description stays "Hay operaciones pendientes", and the page and count
				// fields remain 0 whatever the number of rows.
				results.setRespCode(0);

				if (mCursor.moveToFirst()) {
					do {

						final Ventas dataConsulta = objectGestionFromCursor(mCursor);

						Log.i("PaysysLib", "Recuperado un objeto Ventas");
						// Each row carries its INDAUTO in daoid so the caller can delete it
						// afterwards with deleteRecordWithIndauto.
						results.appendVenta(dataConsulta);

					} while (mCursor.moveToNext());

				}
			}

		} catch (Exception e) {

			cadError = "" + (e != null ? e.getMessage() : "Exception");
			Log.e("", cadError);
			results.setRespCode(BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
			results.setRespDesc(e.getMessage());
			results.setVentas(null);

		} finally {

			if (mCursor != null) mCursor.close();
			cerrarConector();
		}

		return results;
	}

	/**
	 * Sirve para guardar la petición de una gestión de operación de venta en local.
	 * @return respuesta con el resultado y la operación registrada.
	 *
	 * */
	public RespuestaAltaVentaDTO gestionFromDao(final String fuc) {

		// Starts as a success response with an empty list; failure paths replace the code and set
		// the list to null.
		RespuestaAltaVentaDTO results = new RespuestaAltaVentaDTO();
		results.setRespCode(0);
		results.setRespDesc("Local-AltaVenta:Operación pendiente registrada");
		results.fuc = fuc;
		results.setIdVenta(0);
		results.setOperacionesVentas(new ArrayList<Ventas>());

		try {

			db = openHelper.getWritableDatabase();
			// gdtoGestionVentas is not validated here; the field checks live in
			// errorIsGestionValid.
			if (db != null && gdtoGestionVentas != null && fuc != null) {

				// A new row always has idVenta 0, part 0 and flagLogica 1, so
				// makeQuerySelectVentasForGestiones lists it while makeQueryDeleteVenta, which
				// needs flagLogica 0, never removes it.
				Ventas dto = new Ventas();
				dto.setIdVenta(0);
				dto.setFuc(fuc);
				dto.setPart(0);
				dto.setTerminal(gdtoGestionVentas.getTerminal());
				dto.setOrder(gdtoGestionVentas.getOrder());
				dto.setTipo(gdtoGestionVentas.getTipo());
				dto.setFechaVenta(new Timestamp(gdtoGestionVentas.getFechaVenta()));

				// The DTO's estado and sistema_procesa are turned into strings through
				// StringBuilder.append; makeContentInsertVenta then stores only their first
				// character.
				StringBuilder bfr = new StringBuilder("");
				bfr.append(gdtoGestionVentas.getEstado());
				dto.setEstado(bfr.toString());

				bfr = new StringBuilder("");
				bfr.append(gdtoGestionVentas.getSistema_procesa());
				dto.setSistema_procesa(bfr.toString());

				dto.setMoneda(gdtoGestionVentas.getMoneda());
				dto.setImporte_inicial(gdtoGestionVentas.getImporte_inicial());
				dto.setImporte_sinIva(gdtoGestionVentas.getImporte_sinIva());
				dto.setDescuento(gdtoGestionVentas.getDescuento());
				dto.setImporte_propina(gdtoGestionVentas.getImporte_propina());
				dto.setImporte_final(gdtoGestionVentas.getImporte_final());
				dto.setIpOperacion("");
				dto.setLatitud(gdtoGestionVentas.getLatitud());
				dto.setLongitud(gdtoGestionVentas.getLongitud());
				// pendiente de enviar
				dto.flagLogica = 1;
				// makeContentInsertVenta serializes these products into serialProds unless dto
				// already carries a serialProductosventa string.
				dto.setProductos(gdtoGestionVentas.getListaProductos());

				ContentValues properties = null;
				properties = makeContentInsertVenta(dto, fuc);

				// If the values cannot be built, nothing is inserted and the response keeps its
				// success code and empty list.
				if (properties != null) {

					long val = db.insert(TABLE_NAME, null, properties);
					// On success the same concatenation of serializar() outputs is rebuilt for the
					// returned copy, so it matches the serialProds text that
					// makeContentInsertVenta stored.
					if (val >= 0) {

						List<DataProductoVenta> todosProds = gdtoGestionVentas.getListaProductos();
						if (todosProds != null && !todosProds.isEmpty()) {

							final StringBuilder bfrProd = new StringBuilder("");

							// serialización de productos
							for (int i = 0; i < todosProds.size(); i++) {

								bfrProd.append(todosProds.get(i).serializar());
							}

							dto.serialProductosventa = bfrProd.toString();

						}else{

							dto.serialProductosventa = "";
						}

						// The returned copy gets dateFechaVenta from the same millisecond value
						// used for fechaVenta.
						dto.dateFechaVenta = new Date(gdtoGestionVentas.getFechaVenta());
						results.registrarOperacionVenta(dto);

					}else{
						results.setRespCode(BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
						results.setRespDesc("Local-AltaVenta:Proceso no completado");
						results.setOperacionesVentas(null);
					}
				}
			}else{
				results.setRespCode(BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
				results.setRespDesc("Local-AltaVenta:Proceso no completado");
				results.setOperacionesVentas(null);
			}

		} catch (SQLiteException ex) {

			Log.d("", "" + (ex != null ? ex.getMessage() : "SQLiteException"));
			results.setRespCode(BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
			results.setRespDesc("Local-AltaVenta:Proceso no completado");
			results.setOperacionesVentas(null);

		} catch (NullPointerException ex) {

			Log.d("", "" + (ex != null ? ex.getMessage() : "NullPointerException"));
			results.setRespCode(BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
			results.setRespDesc("Local-AltaVenta:Proceso no completado");
			results.setOperacionesVentas(null);

		} catch(Exception ex) {

			Log.d("", "" + (ex != null ? ex.getMessage() : "Exception"));
			results.setRespCode(BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
			results.setRespDesc("Local-AltaVenta:Proceso no completado");
			results.setOperacionesVentas(null);
		}finally {

			cerrarConector();
		}

		return results;
	}

	/**
	 * Borrar una fila en la tabla Ventas por su INDAUTO
	 * @param indautoval clave INDAUTO de la fila
	 * @return error producido, null si se borró
	 */
	public BackupException deleteRecordWithIndauto(final int indautoval){

		// A null result means a row was removed.
		BackupException errBackup = null;
		int result = 0;

		try {

			db = openHelper.getWritableDatabase();
			// A negative indautoval gives the same "Error al abrir BBDD" error as a missing
			// connection.
			if (db != null && indautoval >= 0) {

				Bundle bndParams = makeQueryDeleteRecordWithIndauto(indautoval);

				String queryfiltro = bndParams.getString("selection");
				ArrayList<String> varArgs = bndParams.getStringArrayList("args");
				String[] arrVarArgs = null;

				if (varArgs.isEmpty()) {
					result = db.delete(TABLE_NAME, queryfiltro, null);
				} else {
					arrVarArgs = (String[]) varArgs.toArray(new String[varArgs.size()]);
					result = db.delete(TABLE_NAME, queryfiltro, arrVarArgs);
				}

				// 0 rows means no row had that INDAUTO; since INDAUTO is the primary key a
				// successful call removes exactly one row.
				if (result == 0) {

					errBackup = new BackupException(BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO);
				}

			}else{
				errBackup = new BackupException("Error al abrir BBDD", BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
			}

		} catch (SQLiteException ex) {

			Log.d("", "" + (ex != null ? ex.getMessage() : "SQLiteException"));
			errBackup = new BackupException(ex, BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());

		} catch (NullPointerException ex) {

			Log.d("", "" + (ex != null ? ex.getMessage() : "NullPointerException"));
			errBackup = new BackupException(ex, BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());

		} catch(Exception ex) {

			Log.d("", "" + (ex != null ? ex.getMessage() : "Exception"));
			errBackup = new BackupException(ex, BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());

		}finally {

			cerrarConector();
		}

		return errBackup;
	}

	/**
	 * Borrar las filas de la tabla Ventas con el fuc e idVenta dados
	 * @param idventa identificador de la venta
	 * @param fuc comercio
	 * @return error producido, null si se borró
	 */
	public BackupException deleteRecordWithIdventa(final int idventa, final String fuc){

		// A null result means at least one row was removed.
		BackupException errBackup = null;
		int result = 0;

		try {

			db = openHelper.getWritableDatabase();

			// fuc is not checked here, only idventa's sign; every synced or pending row of that
			// fuc and idventa is removed, and 0 rows gives the generic error.
			if (db != null && idventa >= 0) {

				Bundle bndParams = makeQueryDeleteRecordWithIdventa(idventa, fuc);

				String queryfiltro = bndParams.getString("selection");
				ArrayList<String> varArgs = bndParams.getStringArrayList("args");
				String[] arrVarArgs = null;

				if (varArgs.isEmpty()) {
					result = db.delete(TABLE_NAME, queryfiltro, null);
				} else {
					arrVarArgs = (String[]) varArgs.toArray(new String[varArgs.size()]);
					result = db.delete(TABLE_NAME, queryfiltro, arrVarArgs);
				}

				if (result == 0) {

					errBackup = new BackupException(BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO);
				}

			}else{
				errBackup = new BackupException("Error al abrir BBDD", BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
			}

		} catch (SQLiteException ex) {

			Log.d("", "" + (ex != null ? ex.getMessage() : "SQLiteException"));
			errBackup = new BackupException(ex, BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());

		} catch (NullPointerException ex) {

			Log.d("", "" + (ex != null ? ex.getMessage() : "NullPointerException"));
			errBackup = new BackupException(ex, BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());

		} catch(Exception ex) {

			Log.d("", "" + (ex != null ? ex.getMessage() : "Exception"));
			errBackup = new BackupException(ex, BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());

		}finally {

			cerrarConector();
		}

		return errBackup;
	}

}
