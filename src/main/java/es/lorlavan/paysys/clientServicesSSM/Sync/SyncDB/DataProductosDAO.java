/*
 * Stores and reads product rows in one local SQLite table, where a flag column splits them into
 * two groups: rows with flag 0 form the active catalog of a fuc, and rows with flag 1, 2 or 3
 * record a pending management action of that number. The sync methods rewrite catalog rows, while
 * gestionFromDao appends action rows that getFromDaoForGestiones reads back in insertion order and
 * the deleteRecord methods remove. Queries and management calls work on a DTO copy stored by
 * refreshWithDataConsulta or refreshWithDataGestion, which must run before the matching validator
 * and data method. Each data method opens a connection into the shared db field and closes it
 * through cerrarConector, and category links are kept through ProductosCategoriasDAO.
 */
package es.lorlavan.paysys.clientServicesSSM.Sync.SyncDB;

import es.lorlavan.paysys.clientServicesSSM.Sync.BackupCommonUtils;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.util.Log;

import es.lorlavan.paysys.clientServicesSSM.Sync.BackupErrorType;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.BackupException;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.ConsultaProductosDTO;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.DataProducto;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.GestionProductosDTO;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.ProductosCategorias;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.RespuestaConsultaProductosDTO;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.RespuestaGestionProductosDTO;

import java.util.ArrayList;
import java.util.List;

/**
 * CLASE: DataProductosDAO
 * Para realizar las tareas Insertar, Modificar, Borrar, Seleccionar, de la base de datos local
 */

public class DataProductosDAO {
    /*----------------------------------------------------------*/
    /* DEFINICION DE TIPOS DE DATOS*/
    /*----------------------------------------------------------*/
    public static final String TABLE_NAME = "DataProductos";
    /**
     * Column names serve as ContentValues keys and in where clauses; their position in
     * CREATE_TABLE, not the order of these constants, decides cursor indexes.
     */
    public static final String IDPRODUCTO = "idProducto";
    public static final String FUC = "fuc";
    public static final String NOMBRE = "nombre";
    public static final String DESCRIPCION = "descripcion";
    public static final String REFPRODUCTO = "refProducto";
    public static final String IDTIPOMEDIDA = "idTipoMedida";
    public static final String IMPORTE = "importe";
    public static final String CODMONEDA = "codMoneda";
    public static final String CODIDIOMA = "codIdioma";
    public static final String IMPOFERTA = "impOferta";
    public static final String PORCENTDESCUENTO = "porcentDescuento";
    public static final String PAIS = "pais";
    public static final String IVA = "iva";
    public static final String URLIMAGEN = "urlImagen";
    public static final String IMG64 = "img64";
    public static final String FLAGLOGICA = "flagLogica";
    public static final String IDCATEGORIA = "idCategoria";
    public static final String IDCATEGORIANEW ="idCategoriaNew";


    /**
     * Columns are created in this order, so a query with a null projection returns INDAUTO at 0,
     * idProducto at 1, fuc at 2 and so on up to idCategoria at 17 and idCategoriaNew at 18. Every
     * positional getInt or getString in this class depends on that order, so a new column has to
     * be appended at the end or all readers shift.
     */
    public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME +
            " ( " +
            "INDAUTO INTEGER PRIMARY KEY AUTOINCREMENT, " +
            IDPRODUCTO + " INTEGER, " +
            FUC + " TEXT, " +
            NOMBRE + " TEXT, " +
            DESCRIPCION + " TEXT, " +
            REFPRODUCTO + " TEXT, " +
            IDTIPOMEDIDA + " INTEGER, " +
            IMPORTE + " DOUBLE, " +
            CODMONEDA + " INTEGER, " +
            CODIDIOMA + " INTEGER, " +
            IMPOFERTA + " DOUBLE, " +
            PORCENTDESCUENTO + " DOUBLE, " +
            PAIS + " INTEGER, " +
            IVA + " INTEGER, " +
            URLIMAGEN + " TEXT, " +
            IMG64 + " TEXT, " +
            FLAGLOGICA + " INTEGER, " +
            IDCATEGORIA + " INTEGER, " +
            IDCATEGORIANEW + " INTEGER" +
            "); ";

    /**
     * Only the statement text is kept here; this class never runs it, and it indexes the
     * autoincrement key.
     */
    public static final String CREATE_UNIQUEINDEX = "CREATE UNIQUE INDEX primarykeyProductos ON " + TABLE_NAME + "(" + "INDAUTO" + ")";
    /**
     * Non-unique on purpose: one idProducto can appear in several rows, for example its catalog
     * row plus pending action rows, and many lookups and deletes filter on this column.
     */
    public static final String CREATE_EXTRAINDEX = "CREATE INDEX extrakeyProductos ON " + TABLE_NAME + "(" + IDPRODUCTO + ")" ;

    /*------------------------------------------------------*/
    /* Objetos de acceso a la base de datos*/
    /*------------------------------------------------------*/
    private Context context;
    /**
     * A single connection field shared by all data methods: each one reassigns it and
     * cerrarConector closes it, so calls on one instance are meant to run one at a time.
     */
    private SQLiteDatabase db = null;
    /**
     * Created once per DAO and handed, together with the open db, to ProductosCategoriasDAO in the
     * sync and query methods so category links go through the same connection.
     */
    private SyncDBHelper openHelper = null;

    /* Variables auxiliares */
    private Boolean insertado = false;

    /* objetos con los datos a escribir en la base de datos */
    private ConsultaProductosDTO gdtoConsultaProductos;
    /**
     * Copy of the last management request; errorIsGestionValid edits it in place and
     * gestionFromDao builds its row from it, just as the consulta copy above drives getFromDao.
     */
    private GestionProductosDTO  gdtoGestionProductos;

    /**
     * Only builds the helper; no database is opened until a data method runs.
     */
    public DataProductosDAO(Context context) {
        this.context = context;
        openHelper = new SyncDBHelper(this.context);
    }

    /**
     * Inserts one catalog row with flag 0 and links it to idCategoria, writing the entity's values
     * as given, without the defaults of makeContentInsertProducto and leaving both idCategoria
     * columns unset. Returns true once a writable database was obtained and the insert was issued,
     * false when the helper returned null.
     */
    public Boolean insert(DataProducto entidad, int idCategoria) {
        // Obtiene la base de datos en modo escritura
        SharedPreferences shPreferences;
        int aux;
        Boolean res = false;

        db = openHelper.getWritableDatabase();

        // Inserta el nuevo registro en la tabla
        if (db != null) {
            // A product without id gets a local negative id from a counter kept in shared
            // preferences. Worked: the first call finds nothing stored and uses the default -2,
            // stores -3 and assigns -2; the next call reads -3, stores -4 and assigns -3, so local
            // ids keep decreasing and do not repeat.
            if (entidad.getIdProducto() == null) {
                //Si no vienen datos del idProducto, se trata de un producto insertado directamente en la base de datos
                String PREFS_NAME = "MisPreferencias";
                shPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                aux = shPreferences.getInt("idProdBBDD",-2);
                // The counter is advanced before the id is used, so a later failure in this method
                // does not hand the same value out again.
                shPreferences.edit().putInt("idProdBBDD", aux-1).apply();
                entidad.setIdProducto(aux);
            }
            /*---------------------------------------------------------*
            /* Insertar las categorias para este producto
            /*--------------------------------------------------------*/
            new ProductosCategoriasDAO(context).insert(new ProductosCategorias(idCategoria,entidad.getIdProducto()));

            // Crea un nuevo mapa de valores, donde las columnas son las claves
            ContentValues values = new ContentValues();
            values.put(IDPRODUCTO, entidad.getIdProducto());
            values.put(FUC,entidad.getFuc());
            values.put(NOMBRE,entidad.getNombre());
            values.put(DESCRIPCION,entidad.getDescripcion());
            values.put(REFPRODUCTO,entidad.getRefProducto());
            values.put(IDTIPOMEDIDA,entidad.getIdTipoMedida());
            values.put(IMPORTE,entidad.getImporte());
            values.put(CODMONEDA,entidad.getCodMoneda());
            values.put(CODIDIOMA,entidad.getCodIdioma());
            values.put(IMPOFERTA,entidad.getImpOferta());
            values.put(PORCENTDESCUENTO,entidad.getPorcentDescuento());
            values.put(PAIS,entidad.getPais());
            values.put(IVA,entidad.getIva());
            values.put(URLIMAGEN,entidad.getUrlImagen());
            values.put(IMG64,entidad.getImg64());
            // Rows added here are always active catalog rows; the entity's own flag value is not
            // used.
            values.put(FLAGLOGICA,0);
            // Insertar la nueva fila
            db.insert(TABLE_NAME, null, values);

            res = true;
        }

        cerrarConector();
        return  res;
    }


    /**
     * Loads a product by idProducto across every fuc and every flag, attaching category ids read
     * through ProductosCategoriasDAO; returns null when no row matches or when a failure was
     * caught and logged.
     */
    public DataProducto getById(int idProduct){
        DataProducto producto = null;
        List<Integer> idCategorias = new ArrayList<>();
        Cursor cursor = null;

        try{
            db = openHelper.getReadableDatabase();
            // The id is an int, so concatenating it gives plain numeric SQL such as
            // "idProducto=42".
            cursor = db.query(TABLE_NAME,
                    null, IDPRODUCTO + "=" + idProduct, null, null, null, null ,null);


            if(cursor.moveToFirst()){
                // Each matching row rebuilds producto, so when several rows share the id the last
                // row the cursor yields is the one returned.
                do{
                    /* Obtener las categorias para este producto*/
                    idCategorias = new ProductosCategoriasDAO(context).getCategoriasByIdProd(idProduct);
                    // Positions follow CREATE_TABLE; INDAUTO and the two idCategoria columns are
                    // not read, and categories come from the link table instead.
                    producto = new DataProducto(
                            cursor.getString(2),        //FUC
                            idProduct,
                            cursor.getString(3),        //nombre
                            cursor.getString(4),        //Descripcion
                            idCategorias,               //idCategoria
                            cursor.getString(5),        //Ref
                            cursor.getInt(6),           //id Medida
                            cursor.getDouble(7),        //Importe
                            cursor.getInt(8),           //Moneda
                            cursor.getInt(9),           //idioma
                            cursor.getDouble(10),       //Oferta
                            cursor.getDouble(11),       //dto
                            cursor.getInt(12),          //pais
                            cursor.getInt(13),          //iva
                            cursor.getString(14),       //url
                            cursor.getString(15),       //img
                            cursor.getInt(16)           //flaglogica
                    );
                }while (cursor.moveToNext());
            }
        }catch (Exception e){
            // Any failure is logged with an empty tag and the method still returns what producto
            // held, null unless a row was already mapped.
            Log.e("","" + ((e!=null)?e.getMessage():"Exception"));
        } finally {
            if (cursor != null)
                cursor.close();
            cerrarConector();
        }

        return producto;
    }

    /**
     * Looks up by exact name with a bound argument, so quotes in the name need no escaping; no
     * link lookup is made, so the product carries an empty category list, and the last matching
     * row wins.
     */
    public DataProducto getByNombre(String nombre){
        DataProducto producto = null;
        List<Integer> idCategorias = new ArrayList<>();
        Cursor cursor = null;

        try{
            db = openHelper.getReadableDatabase();
            cursor = db.query(TABLE_NAME,
                    null, NOMBRE + "=?", new String[]{nombre}, null, null, null ,null);


            if(cursor.moveToFirst()){
                do{
                    producto = new DataProducto(
                            cursor.getString(2),        //FUC
                            cursor.getInt(1),           //id
                            nombre,
                            cursor.getString(4),        //Descripcion
                            idCategorias,               //idCategoria
                            cursor.getString(5),        //Ref
                            cursor.getInt(6),           //id Medida
                            cursor.getDouble(7),        //Importe
                            cursor.getInt(8),           //Moneda
                            cursor.getInt(9),           //idioma
                            cursor.getDouble(10),       //Oferta
                            cursor.getDouble(11),       //dto
                            cursor.getInt(12),          //pais
                            cursor.getInt(13),          //iva
                            cursor.getString(14),       //url
                            cursor.getString(15),       //img
                            cursor.getInt(16)           //flaglogica
                    );
                }while (cursor.moveToNext());
            }
        }catch (Exception e){
            Log.e("","" + ((e!=null)?e.getMessage():"Exception"));
        } finally {
            if (cursor != null)
                cursor.close();
            cerrarConector();
        }

        return producto;
    }

    /**
     * Returns every row of the table, whatever its fuc or flag, each with categories read from the
     * link table by the idProducto in column 1; after a caught failure the rows mapped so far are
     * still returned.
     */
    public List<DataProducto> getAll(){
        List<DataProducto> productos = new ArrayList<>();
        DataProducto producto = null;
        List<Integer> idCategorias = new ArrayList<>();
        Cursor cursor = null;

        try{
            db = openHelper.getReadableDatabase();
            cursor = db.query(TABLE_NAME,
                    null, null, null, null, null, null ,null);

            if(cursor.moveToFirst()){
                do{
                    /* Obtener las categorias para este producto*/
                    idCategorias = new ProductosCategoriasDAO(context).getCategoriasByIdProd(cursor.getInt(1));

                    producto = new DataProducto( //una nueva entidad con los datos extraidos
                            cursor.getString(2),        //FUC
                            cursor.getInt(1),           //id
                            cursor.getString(3),        //nombre
                            cursor.getString(4),        //Descripcion
                            idCategorias,               //idCategoria
                            cursor.getString(5),        //Ref
                            cursor.getInt(6),           //id Medida
                            cursor.getDouble(7),        //Importe
                            cursor.getInt(8),           //Moneda
                            cursor.getInt(9),           //idioma
                            cursor.getDouble(10),       //Oferta
                            cursor.getDouble(11),       //dto
                            cursor.getInt(12),          //pais
                            cursor.getInt(13),          //iva
                            cursor.getString(14),       //url
                            cursor.getString(15),       //img
                            cursor.getInt(16)           //flaglogica
                    );
                    productos.add(producto);

                }while (cursor.moveToNext());
            }
        }catch (Exception e){
            Log.e("","" + ((e!=null)?e.getMessage():"Exception"));
        } finally {
            if (cursor != null)
                cursor.close();
            cerrarConector();
        }

        return productos;
    }



    /**
     * Overwrites every row whose idProducto matches, across all fuc values and flags, and returns
     * the number of rows changed, or -1 when an exception was caught. The flag is written from
     * getBajaLogica without the 0 to 3 limit applied on inserts, and the idCategoria columns keep
     * their old values.
     */
    public int update(DataProducto entidad) {
        int rowUpdated = -1;
        ContentValues values;       //def el JSON con los datos y los nombres asociados

        try {
            values = new ContentValues(); //Creando el JSON

            values.put(IDPRODUCTO, entidad.getIdProducto());
            values.put(FUC,entidad.getFuc());
            values.put(NOMBRE,entidad.getNombre());
            values.put(DESCRIPCION,entidad.getDescripcion());
            values.put(REFPRODUCTO,entidad.getRefProducto());
            values.put(IDTIPOMEDIDA,entidad.getIdTipoMedida());
            values.put(IMPORTE,entidad.getImporte());
            values.put(CODMONEDA,entidad.getCodMoneda());
            values.put(CODIDIOMA,entidad.getCodIdioma());
            values.put(IMPOFERTA,entidad.getImpOferta());
            values.put(PORCENTDESCUENTO,entidad.getPorcentDescuento());
            values.put(PAIS,entidad.getPais());
            values.put(IVA,entidad.getIva());
            values.put(URLIMAGEN,entidad.getUrlImagen());
            values.put(IMG64,entidad.getImg64());
            values.put(FLAGLOGICA,entidad.getBajaLogica());

            db = openHelper.getWritableDatabase();
            // The id is concatenated as an object; a null id yields "idProducto = null", which
            // matches no row, so 0 is returned.
            rowUpdated = db.update(TABLE_NAME, values, IDPRODUCTO + " = " + entidad.getIdProducto(), null);

        }catch (NullPointerException e){
            Log.wtf("", "" + ((e != null) ? e.getMessage() : "NullPointerException"));
        }catch (Exception e){
            Log.wtf("", "" + ((e != null) ? e.getMessage() : "Exception"));
        }finally {
            cerrarConector();
        }

        return rowUpdated;
    }

    /**
     * Borrar un producto
     */
    public int deleteById(int idPedido){
        // Removes every row whose idProducto equals the argument, in all fuc values and flags, and
        // returns the count removed, or -1 after a logged SQLite or null-pointer failure.
        int rowsAffected = -1;
        try{
            db = openHelper.getWritableDatabase();
            rowsAffected = db.delete(TABLE_NAME, IDPRODUCTO + " = " + idPedido, null);

        }catch (SQLiteException e){
            Log.wtf("","" + ((e!=null)?e.getMessage():"SQLiteException"));
        }catch (NullPointerException e){
            Log.wtf("","" + ((e!=null)?e.getMessage():"NullPointerException"));
        }finally {
            cerrarConector();
        }

        return rowsAffected;
    }

    /**
     * Clears the whole table for every fuc; returns 0 on success without counting rows, or -1
     * after a logged SQLite or null-pointer failure. The early return still passes through
     * finally, which closes the connection.
     */
    public int deleteAll(){
        int rowsAffected = -1;
        try{
            db = openHelper.getWritableDatabase();
            db.delete(TABLE_NAME, null, null);
            db.execSQL("DELETE FROM " + TABLE_NAME + ";");
            return 0;

        }catch (SQLiteException e){
            Log.wtf("","" + ((e!=null)?e.getMessage():"SQLiteException"));
        }catch (NullPointerException e){
            Log.wtf("","" + ((e!=null)?e.getMessage():"NullPointerException"));
        }finally {
            cerrarConector();
        }

        return rowsAffected;
    }

    /**
     * Closes the shared connection only when it is open; a null or already closed connection is
     * just logged, so a second call does nothing more.
     */
    private void cerrarConector(){

        if(  (db != null)
                &&
             (db.isOpen()) )
            db.close();
        else
            Log.wtf("","El conector es = null. No es normal");

        return;
    }

    /*-----------------------------------------------------*/
    /*operaciones reales en la BBDD                        */
    /*-----------------------------------------------------*/
    private Bundle makeQueryDeleteProducto(DataProducto objeto, String fuc){

        // Builds "fuc=? and idProducto=? and flagLogica=?" with arguments fuc, the product id and
        // "0", so only the active catalog row of the product is targeted and its pending action
        // rows survive. Example: fuc "F1" and id 12 give ["F1", "12", "0"]. A null product id
        // throws here from intValue.
        Bundle strings = new Bundle();
        StringBuilder whereClause = new StringBuilder();
        List<String> whereArgs = new ArrayList<>();

        whereClause.append(FUC);
        whereClause.append("=?");
        whereArgs.add(fuc);
        //
        whereClause.append(" and ");
        whereClause.append(IDPRODUCTO);
        whereClause.append("=?");
        whereArgs.add(String.valueOf(objeto.getIdProducto().intValue()));

        whereClause.append(" and ");
        whereClause.append(FLAGLOGICA);
        whereClause.append("=?");
        whereArgs.add("0");

        if (whereClause.toString().isEmpty())
            strings.putString("selection", null);
        else {
            strings.putString("selection", whereClause.toString());
            Log.i("PaysysLib",whereClause.toString());
        }
        // Callers read the two keys "selection" and "args"; the cast holds because whereArgs is
        // created as an ArrayList.
        strings.putStringArrayList("args", (ArrayList<String>) whereArgs);
        //
        return strings;
    }


    /**
     * @param objeto : DataProducto
     * @param fuc : String
     * @return contentValues : ContentValues. Objeto con la estructura de datos para hacer el INSERT
     */
    private ContentValues makeContentInsertProducto(DataProducto objeto, String fuc){

        // Turns a product into insert values with defaults; every sync and gestion insert goes
        // through it. It returns null when any getter or check throws, for example on a null id,
        // numeric field or fuc, and callers then skip the insert instead of failing.
        ContentValues contentValues = new ContentValues();
        List<Integer> idCategorias;

        try {

            // Negative ids, such as local ids from insert, are stored as 0: id 12 stays 12, -3
            // becomes 0.
            if(objeto.getIdProducto().intValue() <0)
                contentValues.put(IDPRODUCTO, 0);
        else
                contentValues.put(IDPRODUCTO, objeto.getIdProducto());

            //aqui introducimos la fuc
            if (fuc.isEmpty()) {
                contentValues.putNull(FUC);
            }else{
                contentValues.put(FUC,fuc);
            }
            //

            if (objeto.getNombre() == null || objeto.getNombre().isEmpty()) {
                contentValues.putNull(NOMBRE);
            }else{
                contentValues.put(NOMBRE, objeto.getNombre());
            }

            if (objeto.getDescripcion() == null || objeto.getDescripcion().isEmpty()) {
                contentValues.putNull(DESCRIPCION);
            }else{
                contentValues.put(DESCRIPCION, objeto.getDescripcion());
            }

            if (objeto.getRefProducto() == null || objeto.getRefProducto().isEmpty()) {
                contentValues.putNull(REFPRODUCTO);
            }else{
                contentValues.put(REFPRODUCTO, objeto.getRefProducto());
            }

            // Only negative measure types are replaced; 0 passes through.
            if (objeto.getIdTipoMedida().intValue() < 0) {
                contentValues.put(IDTIPOMEDIDA,0);
            }
            else {
                contentValues.put(IDTIPOMEDIDA, objeto.getIdTipoMedida());
            }

            contentValues.put(IMPORTE, objeto.getImporte());

            // Zero or negative currency codes fall back to the shared default constant.
            if (objeto.getCodMoneda().intValue() <= 0) {
                contentValues.put(CODMONEDA,BackupCommonUtils.DEFAULT_CODE_MONEDA);            //El valor de  978 = EUR
            }
            else {
                contentValues.put(CODMONEDA, objeto.getCodMoneda());
            }

            // Zero or negative language becomes 2; the stored value is what the codIdioma filter
            // of makeQuerySelectProductos compares against.
            if (objeto.getCodIdioma().intValue() <= 0) {
                contentValues.put(CODIDIOMA,2);
            }
            else {
                contentValues.put(CODIDIOMA, objeto.getCodIdioma());
            }

            contentValues.put(IMPOFERTA, objeto.getImpOferta());
            contentValues.put(PORCENTDESCUENTO, objeto.getPorcentDescuento());

            // Zero or negative country codes fall back to the shared default constant.
            if (objeto.getPais().intValue() <= 0) {
                contentValues.put(PAIS,BackupCommonUtils.DEFAULT_CODE_PAIS);                //724 = ESP
            }
            else {
                contentValues.put(PAIS, objeto.getPais());
            }

            // Replaced by 2 only when negative; 0 is stored as given.
            if (objeto.getIva().intValue()<0) {
                contentValues.put(IVA,2);
            }
            else {
                contentValues.put(IVA, objeto.getIva());
            }

            if (objeto.getUrlImagen() == null || objeto.getUrlImagen().isEmpty()) {
                contentValues.putNull(URLIMAGEN);
            }else{
                contentValues.put(URLIMAGEN, objeto.getUrlImagen());
            }

            if (objeto.getImg64() == null || objeto.getImg64().isEmpty()) {
                contentValues.putNull(IMG64);
            }else{
                contentValues.put(IMG64, objeto.getImg64());
            }

            // Keeps the flag within 0..3: 1, 2 and 3 pass, anything below 1 or above 3 becomes 0.
            // Example: 2 is stored as 2 and the row is read as a pending action, while 7 or -1
            // become 0 and the row joins the active catalog.
            if (objeto.getBajaLogica() < 1) {
                contentValues.put(FLAGLOGICA,0);    //Baja lógica, inicializado como activo
            }
            else if (objeto.getBajaLogica() > 3) {
                contentValues.put(FLAGLOGICA, 0);   //Solo hay 3 posibles valores
            } else {
                contentValues.put(FLAGLOGICA, objeto.getBajaLogica());
            }

            //Solo se guarda la primera categoria
            idCategorias = objeto.getIdCategoria();
            if (idCategorias == null)
                contentValues.put(IDCATEGORIA,0);
            else if (idCategorias.isEmpty())
                contentValues.put(IDCATEGORIA,0);
            else
                contentValues.put(IDCATEGORIA,idCategorias.get(0));
            //
            if (objeto.idCategoriaNew < 0) {
                contentValues.put(IDCATEGORIANEW, 0);
            }
            else {
                contentValues.put(IDCATEGORIANEW, objeto.idCategoriaNew);
            }


        }catch (Exception e){
            // Any exception discards the partly filled values; callers test for null.
            contentValues = null;
        }
        return contentValues;
    }

    /**
     * Construye la seleccion de productos a partir de los datos de consulta
     * @return Bundle con "selection" y "args"
     */
    private Bundle makeQuerySelectProductos(){

        // Reads the stored consulta copy, so refreshWithDataConsulta must have run or the first
        // access throws, which getFromDao catches and turns into an error response. Example:
        // idProducto 7 gives "fuc=? and idProducto=? and flagLogica=?" with [fuc, "7", "0"];
        // idProducto 0 with language 2 gives "fuc=? and codIdioma=? and flagLogica=?" with [fuc,
        // "2", "0"].
        Bundle strings = new Bundle();
        StringBuilder whereClause = new StringBuilder();
        List<String> whereArgs = new ArrayList<>();
        if (gdtoConsultaProductos.getIdProducto() > 0) { //Se pide la respuesta para un Idproducto concreto.
            whereClause.append(FUC);
            whereClause.append("=?");
            // The fuc comes from the stored consulta, not from the argument passed to getFromDao.
            whereArgs.add(gdtoConsultaProductos.getFuc());
//
            whereClause.append(" and ");
            whereClause.append(IDPRODUCTO);
            whereClause.append("=?");
            whereArgs.add(String.valueOf(gdtoConsultaProductos.getIdProducto()));

            whereClause.append(" and ");
            whereClause.append(FLAGLOGICA);
            whereClause.append("=?");
            whereArgs.add("0");
        }
        else {  //Se pide la respuesta para todos los productos perteneciente a la u.alfanumérica en el idioma especificado
            //
            whereClause.append(FUC);
            // Without a product id the language replaces it in the filter; with one, language is
            // not filtered at all.
            whereClause.append("=?");
            whereArgs.add(gdtoConsultaProductos.getFuc());
            //
            whereClause.append(" and ");
            whereClause.append(CODIDIOMA);
            whereClause.append("=?");
            whereArgs.add(String.valueOf(gdtoConsultaProductos.getCodIdioma()));

            whereClause.append(" and ");
            whereClause.append(FLAGLOGICA);
            whereClause.append("=?");
            whereArgs.add("0");
        }

        if (whereClause.toString().isEmpty())
            strings.putString("selection", null);
        else {
            strings.putString("selection", whereClause.toString());
            Log.i("PaysysLib",whereClause.toString());

        }
        // Both branches add three arguments, one for each "?" in the clause, and they must stay in
        // the same order.
        strings.putStringArrayList("args", (ArrayList<String>) whereArgs);

        return strings;
    }

    /**
     * Maps a catalog row by column position, turning NULL text into "", leaving categories unset
     * for getFromDao to fill from the link table, and skipping INDAUTO and the single idCategoria
     * column.
     */
    private DataProducto objectFromCursor(Cursor cursor){
        DataProducto resultado= new DataProducto();

        resultado.setIdProducto( cursor.getInt(1));
        resultado.setFuc( (cursor.isNull(2))?"":cursor.getString(2));
        resultado.setNombre( (cursor.isNull(3))?"":cursor.getString(3));
        resultado.setDescripcion( (cursor.isNull(4))?"":cursor.getString(4));
        resultado.setRefProducto( (cursor.isNull(5))?"":cursor.getString(5));
        resultado.setIdTipoMedida( cursor.getInt(6));
        resultado.setImporte( cursor.getDouble(7));
        resultado.setCodMoneda( cursor.getInt(8));
        resultado.setCodIdioma( cursor.getInt(9));
        resultado.setImpOferta( cursor.getDouble(10));
        resultado.setPorcentDescuento( cursor.getDouble(11));
        resultado.setPais( cursor.getInt(12));
        resultado.setIva( cursor.getInt(13));
        resultado.setUrlImagen( (cursor.isNull(14))?"":cursor.getString(14));
        resultado.setImg64( (cursor.isNull(15))?"":cursor.getString(15));
        resultado.setBajaLogica( cursor.getInt(16));
        resultado.idCategoriaNew = cursor.getInt(18);

        return resultado;
    }

    /**
     * Selects the pending action rows of a fuc with "fuc=? and flagLogica>?" and "0". The argument
     * is bound as text, but SQLite applies numeric affinity when comparing it with the INTEGER
     * column, so the test is numeric and matches every flag above 0.
     */
    private Bundle makeQuerySelectProductosForGestiones(String fuc ){

        Bundle strings = new Bundle();
        StringBuilder whereClause = new StringBuilder();
        List<String> whereArgs = new ArrayList<>();
        //
        whereClause.append(FUC);
        whereClause.append("=?");
        whereArgs.add(fuc);  //
        //
        whereClause.append(" and ");
        whereClause.append(FLAGLOGICA);
        whereClause.append(">?");
        whereArgs.add("0");

        if (whereClause.toString().isEmpty())
            strings.putString("selection", null);
        else {
            strings.putString("selection", whereClause.toString());
            Log.i("PaysysLib",whereClause.toString());
        }
        strings.putStringArrayList("args", (ArrayList<String>) whereArgs);
        //
        return strings;
    }
    /**
     * Debe obtenerse el objeto, así como los idCategorias a los que pertenece
     * @param cursor
     * @return
     */
    private DataProducto objectGestionFromCursor(Cursor cursor){
        // Like objectFromCursor, but also keeps INDAUTO in daoid so the exact row can be passed to
        // deleteRecordWithIndauto, and builds the category list from the single idCategoria column
        // instead of the link table.
        DataProducto resultado= new DataProducto();

        resultado.daoid = cursor.getInt(0);
        resultado.setIdProducto( cursor.getInt(1));
        resultado.setFuc( (cursor.isNull(2))?"":cursor.getString(2));
        resultado.setNombre( (cursor.isNull(3))?"":cursor.getString(3));
        resultado.setDescripcion( (cursor.isNull(4))?"":cursor.getString(4));
        resultado.setRefProducto( (cursor.isNull(5))?"":cursor.getString(5));
        resultado.setIdTipoMedida( cursor.getInt(6));
        resultado.setImporte( cursor.getDouble(7));
        resultado.setCodMoneda( cursor.getInt(8));
        resultado.setCodIdioma( cursor.getInt(9));
        resultado.setImpOferta( cursor.getDouble(10));
        resultado.setPorcentDescuento( cursor.getDouble(11));
        resultado.setPais( cursor.getInt(12));
        resultado.setIva( cursor.getInt(13));
        resultado.setUrlImagen( (cursor.isNull(14))?"":cursor.getString(14));
        resultado.setImg64( (cursor.isNull(15))?"":cursor.getString(15));
        resultado.setBajaLogica( cursor.getInt(16));

        // The list holds exactly one element, the first category stored at insert time, which is 0
        // when the product had none.
        Integer aux = cursor.getInt(17);
        List<Integer> idCategorias = new ArrayList<Integer>();
        idCategorias.add(aux);
        resultado.setIdCategoria(idCategorias);
        //
        resultado.idCategoriaNew = cursor.getInt(18);

        return resultado;
    }
    /**
     * Seleccion para borrar un registro por su INDAUTO
     * @param indauto
     * @return
     */
    private Bundle makeQueryDeleteRecordWithIndauto(int indauto){

        // INDAUTO is the autoincrement primary key, so "INDAUTO=?" matches at most one row.
        Bundle strings = new Bundle();
        StringBuilder whereClause = new StringBuilder();
        List<String> whereArgs = new ArrayList<>();
        //
        whereClause.append("INDAUTO");
        whereClause.append("=?");
        whereArgs.add(Integer.toString(indauto));
        if (whereClause.toString().isEmpty())
            strings.putString("selection", null);
        else {
            strings.putString("selection", whereClause.toString());
            Log.i("PaysysLib",whereClause.toString());
        }

        strings.putStringArrayList("args", (ArrayList<String>) whereArgs);

        return strings;
    }

    /**
     * Seleccion para borrar los registros de un idProducto en una u.alfanumérica
     * @param idProducto
     * @return
     */
    private Bundle makeQueryDeleteRecordWithIdproducto(int idProducto, String fuc){

        // "fuc=? and idProducto=?" has no flag term, so the catalog row and all pending action
        // rows of the product in that fuc match together.
        Bundle strings = new Bundle();
        StringBuilder whereClause = new StringBuilder();
        List<String> whereArgs = new ArrayList<>();
        //
        whereClause.append(FUC);
        whereClause.append("=?");
        whereArgs.add(fuc);
        //
        whereClause.append(" and ");
        whereClause.append(IDPRODUCTO);
        whereClause.append("=?");
        whereArgs.add(Integer.toString(idProducto));

        if (whereClause.toString().isEmpty())
            strings.putString("selection", null);
        else {
            strings.putString("selection", whereClause.toString());
            Log.i("PaysysLib",whereClause.toString());
        }

        strings.putStringArrayList("args", (ArrayList<String>) whereArgs);
        return strings;
    }
    /**
     * Eliminar todos los productos de una u.alfanumérica
     * @param fuc
     * @return
     */
    private Bundle makeQueryDeleteAllProductos(String fuc){

        // "fuc=?" alone matches catalog rows and pending action rows of the fuc alike.
        Bundle strings = new Bundle();
        StringBuilder whereClause = new StringBuilder();
        List<String> whereArgs = new ArrayList<>();

        //
        whereClause.append(FUC);
        whereClause.append("=?");
        whereArgs.add(fuc);

        if (whereClause.toString().isEmpty())
            strings.putString("selection", null);
        else {
            strings.putString("selection", whereClause.toString());
            Log.i("PaysysLib",whereClause.toString());
        }

        strings.putStringArrayList("args", (ArrayList<String>) whereArgs);
        return strings;
    }
    /*
    *============================================================
    *   MOTORES DE INSERCION Y MODIFICACION
    *============================================================
     */
    public void refreshWithDataConsulta(ConsultaProductosDTO dataConsulta){

        // A null argument keeps the previously stored copy; otherwise product id, category,
        // language and fuc are copied into a new DTO that errorIsConsultaValid checks and
        // getFromDao uses for its filter and category selection.
        if (dataConsulta == null)
            return;
        gdtoConsultaProductos = null;
        gdtoConsultaProductos = new ConsultaProductosDTO();
        //
        gdtoConsultaProductos.setIdProducto(dataConsulta.getIdProducto());
        gdtoConsultaProductos.setIdCategoria(dataConsulta.getIdCategoria());
        gdtoConsultaProductos.setCodIdioma(dataConsulta.getCodIdioma());
        gdtoConsultaProductos.setFuc(dataConsulta.getFuc());

        return;
    }

    /**
     * Validar los datos del objeto para acceder a la base de datos
     * @return : BackupException, o null si los datos son validos
     */
    public BackupException errorIsConsultaValid(){
        // Returns null when the stored consulta has a non-empty fuc, otherwise an exception with
        // the generic indeterminate code; only fuc is checked, so a product id of 0 is accepted
        // and selects the language branch of the query.
        BackupException backupErrorException = null;
        String fuc;
        int defecto = BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode();

        if (gdtoConsultaProductos == null) {
            backupErrorException = new BackupException("No hay datos de consulta", defecto);
            return backupErrorException;
        }
        //
        fuc = gdtoConsultaProductos.getFuc();

        if (  (fuc == null) || (fuc.isEmpty()) )
            backupErrorException = new BackupException("Error en dato: fuc", defecto);

        return backupErrorException;
    }

    /**
     * El objeto original pasado se retiene para su posterior utilización
     * @param dataGestion
     */
    public void refreshWithDataGestion(GestionProductosDTO dataGestion) {

        // A null argument keeps the previous copy; otherwise fields are copied into a new DTO,
        // without urlImagen, for which gestionFromDao writes "".
        if (dataGestion == null)
            return;
        gdtoGestionProductos = null;

        gdtoGestionProductos = new GestionProductosDTO();
        gdtoGestionProductos.setFuc(dataGestion.getFuc());
        gdtoGestionProductos.setAccion(dataGestion.getAccion());
        gdtoGestionProductos.setIdProducto(dataGestion.getIdProducto());
        gdtoGestionProductos.setNombre(dataGestion.getNombre());
        gdtoGestionProductos.setDescripcion(dataGestion.getDescripcion());
        gdtoGestionProductos.setIdCategoria(dataGestion.getIdCategoria());
        gdtoGestionProductos.setRefProducto(dataGestion.getRefProducto());
        gdtoGestionProductos.setIdTipoMedida(dataGestion.getIdTipoMedida());
        gdtoGestionProductos.setImporte(dataGestion.getImporte());
        gdtoGestionProductos.setCodMoneda(dataGestion.getCodMoneda());
        gdtoGestionProductos.setCodIdioma(dataGestion.getCodIdioma());
        gdtoGestionProductos.setImpOferta(dataGestion.getImpOferta());
        gdtoGestionProductos.setPorcentDescuento(dataGestion.getPorcentDescuento());
        gdtoGestionProductos.setPais(dataGestion.getPais());
        gdtoGestionProductos.setIva(dataGestion.getIva());
        gdtoGestionProductos.setIdCategoriaNew(dataGestion.getIdCategoriaNew());
        gdtoGestionProductos.setImg64(dataGestion.getImg64());

        return;
    }
    public BackupException errorIsGestionValid(){
        // Validates the stored gestion request and normalises it in place, returning null when
        // valid or the first failing check as an exception. Action 1 needs category, name,
        // description, reference, a non-negative measure type and a non-zero amount; action 2
        // needs only a product id of at least 1; action 3 needs that id plus the action 1 checks;
        // any other action fails.
        BackupException backupErrorException = null;

        String fuc;
        int defecto = BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode();

        //Validar fuc
        if (gdtoGestionProductos == null) {
            backupErrorException = new BackupException("No hay datos de gestión", defecto);
            return backupErrorException;
        }
        fuc = gdtoGestionProductos.getFuc();
        if (  (fuc == null) || (fuc.isEmpty()) ) {
            backupErrorException = new BackupException("Error en dato: fuc", defecto);
            return backupErrorException;
        }
        //Validar accion
        int idCategoria;
        double importe;
        int idTipoMedida;
        String nombre,descripcion,refProducto;

        // Checks are chained with else, so only the first failure is reported: with empty name and
        // empty description the message names nombre.
        int accion = gdtoGestionProductos.getAccion();
        if (accion == 1) { //alta
            idCategoria = gdtoGestionProductos.getIdCategoria();
            nombre = gdtoGestionProductos.getNombre();
            descripcion = gdtoGestionProductos.getDescripcion();
            refProducto = gdtoGestionProductos.getRefProducto();
            idTipoMedida = gdtoGestionProductos.getIdTipoMedida();
            importe = gdtoGestionProductos.getImporte();

            if (idCategoria < 1) {
                backupErrorException = new BackupException("Error en dato: idCategoria", defecto);
            } else
            if ( (nombre == null) || (nombre.isEmpty())) {
                backupErrorException = new BackupException("Error en dato: nombre", defecto);
            } else
            if ( (descripcion == null) || (descripcion.isEmpty())) {
                backupErrorException = new BackupException("Error en dato: descripcion", defecto);
            } else
            if ( (refProducto == null) || (refProducto.isEmpty())) {
                backupErrorException = new BackupException("Error en dato: refProducto", defecto);
            } else
            if (idTipoMedida < 0) {
                backupErrorException = new BackupException("Error en dato: idTipoMedida", defecto);
            } else
            if (importe == 0) {
                backupErrorException = new BackupException("Error en dato: importe", defecto);
            }
            // Runs even when a check above failed, so after validating action 1 the stored id is
            // 0, which makeContentInsertProducto also writes as 0.
            gdtoGestionProductos.setIdProducto(0);

        } else
            if (accion == 2) { //Baja
                if (gdtoGestionProductos.getIdProducto() < 1) {
                    backupErrorException = new BackupException("Error en dato: idProducto", defecto);
                }
                // Action 2 keeps fuc, name, description and reference but zeroes the rest, so the
                // registered row gets category 0, and makeContentInsertProducto then applies its
                // defaults: currency and country 0 become the default constants, language 0
                // becomes 2, while measure type and IVA stay 0.
                gdtoGestionProductos.setIdCategoriaNew(0);
                gdtoGestionProductos.setCodIdioma(0);
                gdtoGestionProductos.setCodMoneda(0);
                gdtoGestionProductos.setIdCategoria(0);
                gdtoGestionProductos.setIdTipoMedida(0);
                gdtoGestionProductos.setImporte(0);
                gdtoGestionProductos.setImpOferta(0);
                gdtoGestionProductos.setIva(0);
                gdtoGestionProductos.setPorcentDescuento(0);
                gdtoGestionProductos.setPais(0);
                gdtoGestionProductos.setImg64("");

            } else
                if (accion == 3) {   //Modificar operaciones
                    // Action 3 keeps every field as sent, including the product id, which must be
                    // at least 1.
                    int idProducto = gdtoGestionProductos.getIdProducto();
                    idCategoria = gdtoGestionProductos.getIdCategoria();
                    nombre = gdtoGestionProductos.getNombre();
                    descripcion = gdtoGestionProductos.getDescripcion();
                    refProducto = gdtoGestionProductos.getRefProducto();
                    idTipoMedida = gdtoGestionProductos.getIdTipoMedida();
                    importe = gdtoGestionProductos.getImporte();

                    if (idProducto < 1) {
                        backupErrorException = new BackupException("Error en dato: idProducto", defecto);
                    } else
                        if (idCategoria < 1) {
                        backupErrorException = new BackupException("Error en dato: idCategoria", defecto);
                    } else
                    if ( (nombre == null) || (nombre.isEmpty())) {
                        backupErrorException = new BackupException("Error en dato: nombre", defecto);
                    } else
                    if ( (descripcion == null) || (descripcion.isEmpty())) {
                        backupErrorException = new BackupException("Error en dato: descripcion", defecto);
                    } else
                        if ( (refProducto == null) || (refProducto.isEmpty())) {
                        backupErrorException = new BackupException("Error en dato: refProducto", defecto);
                    } else
                        if (idTipoMedida < 0) {
                        backupErrorException = new BackupException("Error en dato: idTipoMedida", defecto);
                    } else
                        if (importe == 0) {
                        backupErrorException = new BackupException("Error en dato: importe", defecto);
                    }
                } else {
                    backupErrorException = new BackupException("Error en dato: accion", defecto);
                }

        return backupErrorException;
    }
    /**
     * La sincronización BBDD local/remota requerirá poder volcar completamente
     * la base de dato local de una u.alfanumérica.
     * @param dto
     * @param fuc
     * @return
     */
    public BackupException syncToDaoWithProductos(List<DataProducto> dto, String fuc) {

        // Replaces all local data of a fuc: first deletes every row with that fuc, catalog and
        // pending actions alike, then inserts each product through makeContentInsertProducto and
        // resyncs its category links. Returns null on success, or an exception for missing
        // parameters, a failed insert or a caught failure.
        BackupException backupErrorException = null;
        Bundle bundle;
        String selection;
        ArrayList<String> parametros;

        try{

            db = openHelper.getWritableDatabase();

            /*---------------------------------------------------------------*/
            /* PASO 1 - borrar todos los que tengan esta u.alfanumérica  * START
            /*---------------------------------------------------------------*/
            if ( (db == null) || (fuc == null) ){
                backupErrorException = new BackupException("Faltan parámetros",
                       BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
                return backupErrorException;
            }

            bundle = makeQueryDeleteAllProductos(fuc);

            selection = bundle.getString("selection");
            parametros = bundle.getStringArrayList("args");

            if (parametros.isEmpty())
                db.delete(TABLE_NAME,
                        selection,
                        null);
            else
                db.delete(TABLE_NAME,
                        selection,
                        parametros.toArray(new String[parametros.size()]));

            /*---------------------------------------------------------------*/
            /* PASO 1 - borrar todos los que tengan esta u.alfanumérica  * END
            /*---------------------------------------------------------------*/

            if ( (dto == null) || (dto.isEmpty()) )
                return backupErrorException;
            /*---------------------------------------------------------------*/
            /* PASO 2 : insertar todos los productos                     * START
            /*---------------------------------------------------------------*/
            DataProducto producto;
            ContentValues contentValues;
            List<Integer> idcategorias;

            //
            ProductosCategoriasDAO productosCategoriasDAO = new ProductosCategoriasDAO(context, openHelper, db);

            for (int i = 0; i < dto.size(); i++) {
                producto = dto.get(i);

                // The stored flag comes from each product's bajaLogica after clamping, so a
                // product with bajaLogica 2 lands as a pending action row rather than in the
                // catalog; a product whose values cannot be built is skipped and the loop
                // continues.
                contentValues = makeContentInsertProducto(producto, fuc);
                if (contentValues != null) {
                    // The first failed insert ends the sync; the delete above and products
                    // inserted earlier in the loop stay written, since no transaction wraps these
                    // steps.
                    if (db.insert(TABLE_NAME, null, contentValues) == -1)
                        return new BackupException(BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO);
                    /*---------------------------------------------------------*/
                    /* Insertar las categorias para este producto
                    /*--------------------------------------------------------*/
                    idcategorias = producto.getIdCategoria();
                     // Null and empty category lists both become a new empty list, so the link DAO
                     // always receives a non-null list.
                     if (idcategorias == null)
                        productosCategoriasDAO.syncToDaoForIdproductoWithIdcategorias(producto.getIdProducto(), new ArrayList<Integer>(), fuc);
                    else
                    if (idcategorias.isEmpty())
                        productosCategoriasDAO.syncToDaoForIdproductoWithIdcategorias(producto.getIdProducto(), new ArrayList<Integer>(), fuc);
                    else
                        productosCategoriasDAO.syncToDaoForIdproductoWithIdcategorias(producto.getIdProducto(), idcategorias, fuc);
                    //
                    /*---------------------------------------------------------*
                     /* Se ha realizado la escritura correctamente                */
                     /*---------------------------------------------------------*/
                }

            }//for
            /*---------------------------------------------------------------*/
            /* PASO 2 - insertar todos los productos                     * END
            /*---------------------------------------------------------------*/

        }
        catch (SQLiteException e){
            Log.wtf("","" + ((e!=null)?e.getMessage():"SQLiteException"));
            // Each catch block logs the message and wraps the cause with the generic indeterminate
            // code; the finally block closes the connection.
            backupErrorException = new BackupException( e, BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
        }catch (NullPointerException e){
            Log.wtf("","" + ((e!=null)?e.getMessage():"NullPointerException"));
            backupErrorException = new BackupException( e, BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
        }catch (Exception e){
            Log.wtf("","" + ((e!=null)?e.getMessage():"Exception"));
            backupErrorException = new BackupException( e, BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
        }
        finally{
            cerrarConector();
        }
        return backupErrorException;
    }

    /**
     * ACTUALIZAR datos correspondientes al producto solicitado
     * @param objeto
     * @param fuc
     * @return
     */
    public BackupException syncToDaoWithProducto(DataProducto objeto, String fuc) {

        // Replaces only the active catalog row of one product: deletes rows matching fuc, id and
        // flag 0, inserts the normalised values and resyncs its category links, leaving pending
        // action rows of the product untouched. Returns null on success, and also when the values
        // could not be built and nothing was written.
        BackupException backupErrorException = null;
        ContentValues contentValues;
        Bundle bundle;
        String selection;
        ArrayList<String> parametros;
        List<Integer> idcategorias;

        try{
            db = openHelper.getWritableDatabase();

            if ( (db == null) || (objeto == null) || (fuc == null) ){
                backupErrorException = new BackupException("Faltan parámetros",
                        BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
                return backupErrorException;
            }

            // Values are built before the delete, so a product that cannot be converted leaves its
            // existing row in place.
            contentValues = makeContentInsertProducto(objeto, fuc);
            if (contentValues != null){

                //Antes de insertar, eliminar el registro activo existente del producto
                bundle = makeQueryDeleteProducto(objeto, fuc);

                selection = bundle.getString("selection");
                parametros = bundle.getStringArrayList("args");

                if (parametros.isEmpty())
                    db.delete(TABLE_NAME,
                            selection,
                            null);
                else
                    db.delete(TABLE_NAME,
                            selection,
                            parametros.toArray(new String[parametros.size()]));
                //
                if (db.insert(TABLE_NAME, null, contentValues) == -1)
                    return new BackupException(BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO);

                /*---------------------------------------------------------*/
                /* Insertar las categorias para este producto
                /*--------------------------------------------------------*/
                ProductosCategoriasDAO productosCategoriasDAO = new ProductosCategoriasDAO(context, openHelper, db);
                idcategorias = objeto.getIdCategoria();
                // Only null is replaced by an empty list; an empty list is passed through as is.
                if (idcategorias == null)
                    productosCategoriasDAO.syncToDaoForIdproductoWithIdcategorias(objeto.getIdProducto(), new ArrayList<Integer>(), fuc);
                else
                    productosCategoriasDAO.syncToDaoForIdproductoWithIdcategorias(objeto.getIdProducto(), idcategorias, fuc);
                //
                /*---------------------------------------------------------*
                 /* Se ha realizado la escritura correctamente                */
                 /*---------------------------------------------------------*/
            }

        }
        catch (SQLiteException e){
            Log.wtf("","" + ((e!=null)?e.getMessage():"SQLiteException"));
            backupErrorException = new BackupException( e, BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
        }catch (NullPointerException e){
            Log.wtf("","" + ((e!=null)?e.getMessage():"NullPointerException"));
            backupErrorException = new BackupException( e, BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
        }catch (Exception e){
            Log.wtf("","" + ((e!=null)?e.getMessage():"Exception"));
            backupErrorException = new BackupException( e, BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
        }
        finally{
            cerrarConector();
        }
        return backupErrorException;
    }

    /**
     * El procedimiento utilizado en la realización de queries es :
     * 1) WHERE a cadena fija, sin incluir XXX.FIELDNAME
     * 2) Se asignan los valores para cada componente de la cadena where utilizando
     * un array List<String>
     * @param fuc
     * @return respuesta con los productos encontrados
     */
    public RespuestaConsultaProductosDTO getFromDao(String fuc) {

        // Answers a product query from local data using the stored consulta: selects active rows
        // by fuc and either product id or language, ordered by idProducto, attaches each product's
        // categories from the link table and, when the consulta names a category above 0, keeps
        // only products linked to it. The fuc argument only fills the response and drives the
        // category lookup.
        RespuestaConsultaProductosDTO dtoComercio = new RespuestaConsultaProductosDTO();
        dtoComercio.fuc = fuc;

        List<DataProducto> productos = new ArrayList<>();
        DataProducto producto = null;       //We do not need to instantiate this object

        Cursor cursor = null;
        Bundle bundle;
        String selection;               //Orden para seleccionar todos los elementos
        ArrayList<String> parametros;   //Argumentos para asignar a la sentencia where
        String orderBy = IDPRODUCTO;

        try{
            db = openHelper.getReadableDatabase();

            bundle = makeQuerySelectProductos();

            selection = bundle.getString("selection");
            parametros = bundle.getStringArrayList("args");

            if (parametros.isEmpty())
                cursor = db.query(TABLE_NAME,
                        //projection
                        null,
                        selection,
                        null,
                        null,
                        null,
                        orderBy);
            else
                cursor = db.query(TABLE_NAME,
                        //projection
                        null,
                        selection,
                        parametros.toArray(new String[parametros.size()]),
                        null,
                        null,
                        orderBy);

            // An empty result still reports code 0 with an empty list; a caught exception reports
            // the generic error code, the exception message and a null list.
            if (cursor == null) {
                //Error en el acceso a la información
                dtoComercio.setRespCode(
                        BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
                dtoComercio.setRespDesc("Local-Consulta-Productos: Proceso no completado");
                dtoComercio.setProductos(null);
            }else {
                if (cursor.getCount() == 0) {
                    dtoComercio.setRespCode(0);
                    dtoComercio.setRespDesc("Local-Consulta-Productos: Proceso completado sin resultados");
                    dtoComercio.setProductos(productos);
                } else {
                    //Creando el DTO con la respuesta.
                    dtoComercio.setRespCode(0);
                    dtoComercio.setRespDesc("Local-Consulta-Productos: Proceso completado con resultados");

                    ProductosCategoriasDAO productosCategoriasDAO = new ProductosCategoriasDAO(context, openHelper, db);
                    List<Integer> categorias;

                    int idProducto;
                    if (cursor.moveToFirst()) {
                        do{
                            producto = objectFromCursor(cursor);
                            //
                            /*-----------------------------------------------------*
                            * Obtener las categorias desde la DB local              *
                            *-----------------------------------------------------*/
                            idProducto = producto.getIdProducto();
                            // Products with no linked categories are left out in both branches
                            // below. Example: category filter 8 and links [3, 8] keep the product
                            // with the full list [3, 8]; filter 5 drops it, as does an empty list.
                            categorias = productosCategoriasDAO.getCategoriasForProducto(idProducto,fuc);
                            if (categorias == null)
                                producto.setIdCategoria(new ArrayList<Integer>());
                            else
                            if (categorias.isEmpty())
                                producto.setIdCategoria(new ArrayList<Integer>());
                            else{
                                //
                                if (gdtoConsultaProductos.getIdCategoria() > 0) {   //El producto pertenece a mas de una categoría, seleccionar
                                                                                    //Solo son necesarios los productos que son accedidos por una categoría concreta
                                    for (int j = 0; j < categorias.size(); j++) {
                                        if (categorias.get(j) == gdtoConsultaProductos.getIdCategoria()) {
                                            producto.setIdCategoria(categorias);   //Complete the list with all this categories
                                            productos.add(producto);               //Complete the list of categories
                                            break;
                                        }
                                    }
                                }else {
                                    // With no category filter every product that has at least one
                                    // link is kept.
                                    producto.setIdCategoria(categorias);      //Complete the list with all this categories
                                    productos.add(producto);                  //Complete the list of categories
                                }
                            }//if
                        } while (cursor.moveToNext() );
                    }
                    // A non-zero count whose rows were all filtered out still gives the "con
                    // resultados" description with an empty list.
                    dtoComercio.setProductos(productos);
                }//Cursor count = 0
            } //Cursor = null
        }catch (Exception e){
            Log.e("","" + ((e!=null)?e.getMessage():"Exception"));

            dtoComercio.setRespCode(
                    BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
            dtoComercio.setRespDesc(e.getMessage());
            dtoComercio.setProductos(null);
        } finally {
            if (cursor != null)
                cursor.close();
            cerrarConector();
        }

        return dtoComercio;
    }

    /**
     * Registra en la BBDD local una operación pendiente de gestión de productos
     * @param fuc
     * @return
     */
    public RespuestaGestionProductosDTO gestionFromDao(String fuc) {
        //Retorno de respuesta. Por defecto al inicio ok todo y sin registros
        RespuestaGestionProductosDTO dtoRespuesta = new RespuestaGestionProductosDTO();
        // Registers the stored gestion request as a new row whose flag is the action number, so it
        // shows up among pending operations rather than in the catalog. The response starts as
        // success with an empty list, gets the built product after a successful insert, and
        // switches to the generic error code with a null list on a failed insert or caught
        // exception.
        dtoRespuesta.setRespCode(0);
        dtoRespuesta.setRespDesc("Local-GestiónDeProductos:Operación pendiente registrada");
        dtoRespuesta.fuc = fuc;
        dtoRespuesta.setOperacionesProductos(new ArrayList<DataProducto>());
        //
        try {
            db = openHelper.getWritableDatabase();

            /*---------------------------------------------------------------*/
            /* SE INSERTA UN NUEVO REGISTRO EN LA PROPIA BBDD LOCAL
            /*---------------------------------------------------------------*/
            if ( (db == null) || (gdtoGestionProductos == null) || (fuc == null) ){
                dtoRespuesta.setRespCode(BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
                dtoRespuesta.setRespDesc("Local-GestiónDeProductos:Proceso no completado");
                dtoRespuesta.setOperacionesProductos(null);
                return dtoRespuesta;
            }


            ContentValues contentValues;
            List<Integer> idcategorias = new ArrayList<>();

            // The single category of the request becomes the product's list, which
            // makeContentInsertProducto stores in the idCategoria column.
            idcategorias.add(gdtoGestionProductos.getIdCategoria());
            // Action 1, 2 or 3 passes the flag clamp unchanged; any other action would be stored
            // as 0 and land in the catalog, and errorIsGestionValid reports such actions as
            // errors.
            DataProducto auxproducto = new DataProducto(
                    gdtoGestionProductos.getFuc(),
                    gdtoGestionProductos.getIdProducto(),
                    gdtoGestionProductos.getNombre(),
                    gdtoGestionProductos.getDescripcion(),
                    idcategorias,
                    gdtoGestionProductos.getRefProducto(),
                    gdtoGestionProductos.getIdTipoMedida(),
                    gdtoGestionProductos.getImporte(),
                    gdtoGestionProductos.getCodMoneda(),
                    gdtoGestionProductos.getCodIdioma(),
                    gdtoGestionProductos.getImpOferta(),
                    gdtoGestionProductos.getPorcentDescuento(),
                    gdtoGestionProductos.getPais(),
                    gdtoGestionProductos.getIva(),
                    //urlImagen
                    "",
                    gdtoGestionProductos.getImg64(),
                    //flag: la acción de gestión
                    gdtoGestionProductos.getAccion()
            );
            auxproducto.idCategoriaNew = gdtoGestionProductos.getIdCategoriaNew();
            // Inserta el nuevo registro en la tabla
            contentValues = makeContentInsertProducto( auxproducto, fuc );
            // When values cannot be built nothing is inserted and the initial success response
            // comes back with an empty list.
            if (contentValues != null){
                //Operación de INSERTAR
                if (db.insert(TABLE_NAME, null, contentValues) >= 0) { //Operación sin problemas
                    // The response lists the product as built, flag set to the action; the INDAUTO
                    // of the new row is not reported.
                    dtoRespuesta.registrarOperacionProducto(auxproducto);

                } else {    //Error inesperado
                    dtoRespuesta.setRespCode(BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
                    dtoRespuesta.setRespDesc("Local-GestiónDeProductos:Proceso no completado");
                    dtoRespuesta.setOperacionesProductos(null);
                }
            }//contentValues

        }catch (SQLiteException e){
            Log.wtf("","" + ((e!=null)?e.getMessage():"SQLiteException"));
            dtoRespuesta.setRespCode(BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
            dtoRespuesta.setRespDesc("Local-GestiónDeProductos:Proceso no completado");
            dtoRespuesta.setOperacionesProductos(null);
        }catch (NullPointerException e){
            Log.wtf("","" + ((e!=null)?e.getMessage():"NullPointerException"));
            dtoRespuesta.setRespCode(BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
            dtoRespuesta.setRespDesc("Local-GestiónDeProductos:Proceso no completado");
            dtoRespuesta.setOperacionesProductos(null);
        }catch (Exception e){
            Log.wtf("","" + ((e!=null)?e.getMessage():"Exception"));
            dtoRespuesta.setRespCode(BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
            dtoRespuesta.setRespDesc("Local-GestiónDeProductos:Proceso no completado");
            dtoRespuesta.setOperacionesProductos(null);
        }
        finally{
            cerrarConector();
        }
        return  dtoRespuesta;
    }

    /**
     * El procedimiento utilizado en la realización de queries es :
     * 1) WHERE a cadena fija, sin incluir XXX.FIELDNAME
     * 2) Se asignan los valores para cada componente de la cadena where utilizando
     * un array List<String>
     * @param fuc
     * @return respuesta con las operaciones pendientes
     */
    public RespuestaConsultaProductosDTO getFromDaoForGestiones(String fuc) {

        // Returns every pending action row, flag above 0, of the given fuc, each mapped with its
        // INDAUTO and single stored category. No rows give code 0 and an empty list; a caught
        // failure gives the generic error code and a null list.
        RespuestaConsultaProductosDTO dtoComercio = new RespuestaConsultaProductosDTO();
        dtoComercio.setRespCode(0);
        dtoComercio.setRespDesc("Local-Consulta-GestiónDeProductos:Hay operaciones pendientes");
        dtoComercio.fuc = fuc;
        dtoComercio.setProductos(new ArrayList<DataProducto>());


        Cursor cursor = null;
        Bundle bundle;
        String selection;               //Orden para seleccionar todos los elementos
        ArrayList<String> parametros;   //Argumentos para asignar a la sentencia where
        // INDAUTO grows with each insert, so ordering by it returns operations in the order they
        // were registered.
        String orderBy = "INDAUTO";

        try{
            db = openHelper.getReadableDatabase();

            bundle = makeQuerySelectProductosForGestiones(fuc);

            selection = bundle.getString("selection");
            parametros = bundle.getStringArrayList("args");

            if (parametros.isEmpty())
                cursor = db.query(TABLE_NAME,
                        //projection
                        null,
                        selection,
                        null,
                        null,
                        null,
                        orderBy);
            else
                cursor = db.query(TABLE_NAME,
                        //projection
                        null,
                        selection,
                        parametros.toArray(new String[parametros.size()]),
                        null,
                        null,
                        orderBy);

            if (cursor == null) {
                //Error en el acceso a la información
                dtoComercio.setRespCode(
                        BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
                dtoComercio.setRespDesc("Local-Consulta-GestiónDeProductos: Proceso no completado");
                dtoComercio.setProductos(null);
            }else {
                // The initial description says operations are pending and is replaced only when
                // the count is 0.
                if (cursor.getCount() == 0) {
                    dtoComercio.setRespCode(0);
                    dtoComercio.setRespDesc("Local-Consulta-GestiónDeProductos:NO hay operaciones pendientes");
                } else {
                    //Creando el DTO con la respuesta.
                    dtoComercio.setRespCode(0);

                    DataProducto producto; //objeto del tipado-mapeado de cada elemento DB
                    if (cursor.moveToFirst()) {
                        do{
                            //Obtener el registro desde la DB local
                            producto = objectGestionFromCursor(cursor);
                            Log.i("PaysysLib","Recuperado un objeto DataProducto");
                            dtoComercio.appendProducto(producto);
                        } while (cursor.moveToNext() );
                    }

                }//Cursor count = 0
            } //Cursor = null
        }catch (Exception e){
            Log.e("","" + ((e!=null)?e.getMessage():"Exception"));
            dtoComercio.setRespCode(BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
            dtoComercio.setRespDesc("Local-Consulta-GestiónDeProductos:"+e.getMessage());
            dtoComercio.setProductos(null);
        } finally {
            if (cursor != null)
                cursor.close();
            cerrarConector();
        }
        return dtoComercio;
    }
    /**
     * Borrar el registro con el INDAUTO indicado
     * @param indauto
     * @return
     */
    public BackupException deleteRecordWithIndauto(int indauto) {

        // Deletes one row by its autoincrement key, such as the daoid filled by
        // objectGestionFromCursor. Returns null when a row was removed, and an error when indauto
        // is negative, nothing matched or a failure was caught.
        BackupException backupErrorException = null;
        Bundle bundle;
        String selection;
        ArrayList<String> parametros;
        int numrows = 0;

        try{
            db = openHelper.getWritableDatabase();

            // 0 passes this check but matches no row, since AUTOINCREMENT keys start at 1, and
            // then yields the nothing-deleted error.
            if ( (db == null) || (indauto < 0)){
                backupErrorException = new BackupException("Error al abrir BBDD",
                        BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
                return backupErrorException;
            }

            bundle = makeQueryDeleteRecordWithIndauto(indauto);

            selection = bundle.getString("selection");
            parametros = bundle.getStringArrayList("args");

            if (parametros.isEmpty())
                numrows = db.delete(TABLE_NAME,
                        selection,
                        null);
            else
                numrows = db.delete(TABLE_NAME,
                        selection,
                        parametros.toArray(new String[parametros.size()]));

            //Ningún registro borrado
                if (numrows == 0) {
                    backupErrorException = new BackupException(BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO);
                }

        }
        catch (SQLiteException e){
            Log.wtf("","" + ((e!=null)?e.getMessage():"SQLiteException"));
            backupErrorException = new BackupException( e, BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
        }catch (NullPointerException e){
            Log.wtf("","" + ((e!=null)?e.getMessage():"NullPointerException"));
            backupErrorException = new BackupException( e, BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
        }catch (Exception e){
            Log.wtf("","" + ((e!=null)?e.getMessage():"Exception"));
            backupErrorException = new BackupException( e, BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
        }
        finally{
            cerrarConector();
        }
        return backupErrorException;
    }

    /**
     * Borrar los registros de un idProducto en una u.alfanumérica
     * @param idproducto
     * @param fuc
     * @return
     */
    public BackupException deleteRecordWithIdproducto(int idproducto, String fuc) {

        // Removes every row of the product within the fuc, catalog and pending actions together.
        // Returns null on success, and an error when idproducto is negative, nothing matched or a
        // failure was caught.
        BackupException backupErrorException = null;
        Bundle bundle;
        String selection;
        ArrayList<String> parametros;

        int numrows = 0;

        try{
            db = openHelper.getWritableDatabase();

            // Negative ids are refused before any delete; 0, the id stored for products created
            // locally, is accepted.
            if ( (db == null) || (idproducto < 0)){
                backupErrorException = new BackupException("Error al abrir BBDD",
                        BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
                return backupErrorException;
            }

            bundle = makeQueryDeleteRecordWithIdproducto(idproducto, fuc);

            selection = bundle.getString("selection");
            parametros = bundle.getStringArrayList("args");

            if (parametros.isEmpty())
                numrows = db.delete(TABLE_NAME,
                        selection,
                        null);
            else
                numrows = db.delete(TABLE_NAME,
                        selection,
                        parametros.toArray(new String[parametros.size()]));

            //Ningún registro borrado
            if (numrows == 0) {
                backupErrorException = new BackupException(BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO);
            }

        }
        catch (SQLiteException e){
            Log.wtf("","" + ((e!=null)?e.getMessage():"SQLiteException"));
            backupErrorException = new BackupException( e, BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
        }catch (NullPointerException e){
            Log.wtf("","" + ((e!=null)?e.getMessage():"NullPointerException"));
            backupErrorException = new BackupException( e, BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
        }catch (Exception e){
            Log.wtf("","" + ((e!=null)?e.getMessage():"Exception"));
            backupErrorException = new BackupException( e, BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
        }
        finally{
            cerrarConector();
        }
        return backupErrorException;
    }

}
