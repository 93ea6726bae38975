/*
 * Keeps a local SQLite table of categories and turns it into the sync and management responses
 * that the rest of the package works with. Each public database method gets a handle from
 * SyncDBHelper, stores it in the shared db field and closes it through cerrarConector once it is
 * done. The private query builders return a Bundle whose "selection" text holds ? placeholders and
 * whose "args" list fills them in order, and the callers turn that list into a String[] for query
 * or delete. The consulta and gestión flows read state set earlier: refreshWithDataConsulta or
 * refreshWithDataGestion must run first, then the matching errorIs...Valid check, before
 * getFromDao or gestionFromDao. Rows whose flagLogica is above 0 are recorded operations, which
 * getFromDaoForGestiones lists in insertion order and deleteRecordWithIndauto removes one at a
 * time.
 */
package es.lorlavan.paysys.clientServicesSSM.Sync.SyncDB;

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
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.ConsultaCategoriaDTO;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.DataCategoria;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.GestionCategoriasDTO;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.RespuestaConsultaCategoriaDTO;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.RespuestaGestionCategoriasDTO;

import java.util.ArrayList;
import java.util.List;

/**
 * DAO para la tabla DataCategorias
 */
public class DataCategoriasDAO {

    public static final String TABLE_NAME = "DataCategorias";

    //campos de DATACATEGORIAS
    public static final String IDCATEGORIA = "idCategoria";
    public static final String NOMBRE = "nombre";
    public static final String DESCRIPCION = "descripcion";
    public static final String CODIDIOMA = "codIdioma";
    public static final String IVADEF = "ivaDef";
    public static final String CATPADRE = "catPadre";
    public static final String CATDEF = "catDef";
    /**
     * makeContentInsertCategoria only stores values from 0 to 3 here. Rows at 0 are the ones the
     * sync deletes and the consulta returns, and rows above 0 are the ones getFromDaoForGestiones
     * lists.
     */
    public static final String FLAGLOGICA = "flagLogica";
    /**
     * fuc is the last column. The positional cursor reads below depend on the column order in
     * CREATE_TABLE: INDAUTO 0, idCategoria 1, nombre 2, descripcion 3, codIdioma 4, ivaDef 5,
     * catPadre 6, catDef 7, flagLogica 8, fuc 9. Adding or moving a column there shifts every
     * index used by getById, getByNombre, getAll and the two objectFromCursor methods.
     */
    public static final String FUC = "fuc";

    //sentencias SQL para crear la tabla de datos
    public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
            + " (INDAUTO INTEGER PRIMARY KEY AUTOINCREMENT, " + IDCATEGORIA + " INTEGER, " + NOMBRE + " TEXT, "
            + DESCRIPCION + " TEXT, " + CODIDIOMA + " INTEGER, " + IVADEF + " INTEGER, " + CATPADRE
            + " INTEGER, " + CATDEF + " INTEGER, " + FLAGLOGICA + " INTEGER, " + FUC + " TEXT)";
    /**
     * INDAUTO is already the INTEGER PRIMARY KEY of the table, so this index covers the same
     * rowid-based key.
     */
    public static final String CREATE_UNIQUEINDEX = "CREATE UNIQUE INDEX primarykeyCategorias ON DataCategorias(INDAUTO)";
    /**
     * Not unique, because several rows can share an idCategoria, for example one synced row plus
     * recorded operations on it. getById, update and deleteById all filter on this column.
     */
    public static final String CREATE_EXTRAINDEX = "CREATE INDEX extrakeyCategorias ON DataCategorias(idCategoria)";

    /**
     * Reassigned by every public database method and closed again at its end, so it only points to
     * an open database while one of those methods is running.
     */
    private SQLiteDatabase db = null;
    /**
     * Created once per DAO instance and asked for a fresh readable or writable handle on each
     * call.
     */
    private SyncDBHelper openHelper = null;
    /**
     * Needed only by insert, which reads and writes the "MisPreferencias" shared preferences.
     */
    private Context context;
    private Boolean insertado = false;

    /**
     * Filled only by refreshWithDataConsulta. It drives makeQuerySelectCategorias and
     * errorIsConsultaValid, both of which read it without setting it.
     */
    private ConsultaCategoriaDTO gdtoConsultaCategoria;
    /**
     * Filled only by refreshWithDataGestion, then checked and partly rewritten by
     * errorIsGestionValid before gestionFromDao turns it into a row.
     */
    private GestionCategoriasDTO gdtoGestionCategoria;

    /**
     * Does not open the database. Each method opens its own handle when it is called.
     */
    public DataCategoriasDAO(Context context) {
        this.context = context;
        openHelper = new SyncDBHelper(this.context);
    }

    /**
     * Inserts one category, first giving it a local negative id when it has none. Returns false
     * only when no writable handle could be obtained.
     */
    public Boolean insert(DataCategoria categoria) {
        Boolean resultado = false;
        db = openHelper.getWritableDatabase();
        int id;
        if (db != null) {
            ContentValues values = new ContentValues();

            SharedPreferences settings = context.getSharedPreferences("MisPreferencias", 0);
            SharedPreferences.Editor editor = settings.edit();
            id = 0;

            // Ids below 1 are taken from the "idCatBBDD" counter, which starts at -2 and goes down
            // by one per use. For example, the first such insert gets -2 and stores -3, and the
            // next one gets -3 and stores -4. The id is also written back into the caller's
            // object.
            if (categoria.getIdCategoria() < 1) {
                id = settings.getInt("idCatBBDD", -2);
                int aux = id - 1;
                editor.putInt("idCatBBDD", aux);
                categoria.setIdCategoria(id);
            }
            // apply writes the preference change in the background. An insert with a positive id
            // commits an editor with no changes.
            editor.apply();

            // Only these seven columns are put, so catDef and fuc stay NULL on rows created by
            // this method.
            values.put(IDCATEGORIA, categoria.getIdCategoria());
            values.put(NOMBRE, categoria.getNombre());
            values.put(DESCRIPCION, categoria.getDescripcion());
            values.put(CODIDIOMA, categoria.getCodIdioma());
            values.put(IVADEF, categoria.getIvaDef());
            values.put(CATPADRE, categoria.getCatPadre());
            values.put(FLAGLOGICA, categoria.getBajaLogica());

            db.insert(TABLE_NAME, null, values);

            // Set once a writable handle exists. The row id returned by insert is not checked.
            resultado = true;
        }
        cerrarConector();
        return resultado;

    }

    /**
     * Returns the category stored under this id, or null when no row matches or the query throws.
     */
    public DataCategoria getById(int idCategoria) {
        DataCategoria dataC = null;
        Cursor cursor = null;
        String whereClause = null;

        try {
            db = openHelper.getReadableDatabase();
            // The id is an int, so it is concatenated straight into the WHERE text instead of
            // being bound.
            whereClause = IDCATEGORIA + "=" + idCategoria;

            // A null column list selects every column in table order, which is what the fixed
            // indexes below rely on.
            cursor = db.query(TABLE_NAME, null, whereClause, null, null, null, null, null);

            // With several matching rows, each pass overwrites dataC, so the last row the cursor
            // returns wins.
            if (cursor.moveToFirst()) {
                do {
                    // The id comes from the argument rather than column 1, which holds the same
                    // value for a matching row. Column 7 (catDef) and column 9 (fuc) are not read.
                    dataC = new DataCategoria(idCategoria, cursor.getString(2),
                            cursor.getString(3),
                            cursor.getInt(4),
                            cursor.getInt(5),
                            cursor.getInt(6),
                            cursor.getInt(8));

                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e("", "" + (e != null ? e.getMessage() : "Exception"));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            cerrarConector();
        }
        return dataC;

    }

    /**
     * Looks up a category by name with SQL LIKE. Returns the last matching row, or null when
     * nothing matches or the query throws.
     */
    public DataCategoria getByNombre(String nombre) {
        DataCategoria dataC = null;
        Cursor cursor = null;
        String whereClause = null;

        try {

            db = openHelper.getReadableDatabase();
            // The name is bound as the LIKE pattern, so % and _ in it act as wildcards. SQLite's
            // LIKE also ignores ASCII case by default.
            whereClause = NOMBRE + " LIKE ?";

            cursor = db.query(TABLE_NAME, null, whereClause, new String[]{nombre}, null, null, null, null);

            if (cursor.moveToFirst()) {
                do {
                    // The returned name is the argument that was passed in, not the stored text,
                    // which can differ in case or through wildcards.
                    dataC = new DataCategoria(cursor.getInt(1),
                            nombre,
                            cursor.getString(3),
                            cursor.getInt(4),
                            cursor.getInt(5),
                            cursor.getInt(6),
                            cursor.getInt(8));

                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e("", "" + (e != null ? e.getMessage() : "Exception"));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            cerrarConector();
        }
        return dataC;
    }

    /**
     * Returns every row, including rows of any fuc and any flagLogica. On an exception the list
     * keeps whatever rows were read before the failure.
     */
    public List<DataCategoria> getAll() {

        List<DataCategoria> datac = new ArrayList<>();
        Cursor cursor = null;

        try {
            db = openHelper.getReadableDatabase();
            cursor = db.query(TABLE_NAME, null, null, null, null, null, null, null);

            if (cursor.moveToFirst()) {
                do {
                    datac.add(new DataCategoria(cursor.getInt(1),
                            cursor.getString(2),
                            cursor.getString(3),
                            cursor.getInt(4),
                            cursor.getInt(5),
                            cursor.getInt(6),
                            cursor.getInt(8)));

                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e("", "" + (e != null ? e.getMessage() : "Exception"));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            cerrarConector();
        }
        return datac;
    }

    /**
     * Rewrites the six data columns of every row with the object's idCategoria. Returns how many
     * rows changed, or -1 when an exception was caught.
     */
    public int update(DataCategoria categoria) {
        int cat = -1;

        try {
            ContentValues values = new ContentValues();

            values.put(NOMBRE, categoria.getNombre());
            values.put(DESCRIPCION, categoria.getDescripcion());
            values.put(CODIDIOMA, categoria.getCodIdioma());
            values.put(IVADEF, categoria.getIvaDef());
            values.put(CATPADRE, categoria.getCatPadre());
            values.put(FLAGLOGICA, categoria.getBajaLogica());

            //Para realizar el update
            db = openHelper.getWritableDatabase();
            // A count of 0 means no row had that id. catDef and fuc are not touched.
            cat = db.update(TABLE_NAME, values, IDCATEGORIA + " = " + categoria.getIdCategoria(), null);

        } catch (NullPointerException npe) {
            Log.wtf("", "" + (npe != null ? npe.getMessage() : "NullPointerException"));
        } catch (Exception e) {
            Log.wtf("", "" + (e != null ? e.getMessage() : "Exception"));
        } finally {
            cerrarConector();
        }
        return cat;
    }

    /**
     * Deletes every row with this idCategoria, whatever its fuc or flagLogica. Returns the count,
     * or -1 when a SQLiteException or NullPointerException was caught. Any other exception
     * propagates after the finally block closes the handle.
     */
    public int deleteById(int idCategoria) {
        int cat = -1;
        String whereClause = null;

        try {

            db = openHelper.getWritableDatabase();
            whereClause = IDCATEGORIA + " = " + idCategoria;
            cat = db.delete(TABLE_NAME, whereClause, null);

        } catch (SQLiteException sqlE) {
            Log.wtf("", "" + (sqlE != null ? sqlE.getMessage() : "SQLiteException"));
        } catch (NullPointerException npe) {
            Log.wtf("", "" + (npe != null ? npe.getMessage() : "NullPointerException"));
        } finally {
            cerrarConector();
        }
        return cat;
    }

    /**
     * Empties the whole table for all fuc values.
     */
    public int deleteAll() {
        int cat = -1;
        String sqlstring = null;

        //Proceso para borrar todos los datos de la tabla de categorias
        try {
            db = openHelper.getWritableDatabase();
            db.delete(TABLE_NAME, null, null);

            sqlstring = "DELETE FROM " + TABLE_NAME + ";";
            db.execSQL(sqlstring);

            // 0 signals success here rather than a row count. -1 stays only when one of the caught
            // exceptions happened.
            cat = 0;

        } catch (SQLiteException sQLiteE) {
            Log.wtf("", "" + (sQLiteE != null ? sQLiteE.getMessage() : "SQLiteException"));
        } catch (NullPointerException npe) {
            Log.wtf("", "" + (npe != null ? npe.getMessage() : "NullPointerException"));
        } finally {
            cerrarConector();
        }
        return cat;
    }

    /**
     * Each public database method ends by calling this, so a handle is never kept open between
     * calls. The log line is reached when db is null or already closed.
     */
    private void cerrarConector() {
        if (db != null && db.isOpen()) {
            db.close();
        } else {
            Log.wtf("", "El conector es = null. No es normal");
        }
    }

    //Construye la query parcial y los argumentos para realizar el borrado
    //en bbdd por usuario (fuc) + categoria, solo si esta activa
    private Bundle makeQueryDeleteCategoria(DataCategoria cat, String fuc) {

        // Builds "fuc=? and idCategoria=? and flagLogica=?". For example, fuc "X" and category 7
        // give the args ["X", "7", "0"], so only the synced copy with flag 0 is removed and
        // recorded operations on the same category survive.
        Bundle queryData = new Bundle();

        final StringBuilder sbQuery = new StringBuilder();
        final ArrayList<String> stringArrListSelectionArgs = new ArrayList<>();

//		DELETE FROM tablename WHERE fuc = 'Y' AND idCategoria = 'Y'
//		AND flagLogica = '0'

        sbQuery.
                append(FUC).append("=?");
        stringArrListSelectionArgs.add(fuc);


        sbQuery.
                append(" and ").append(IDCATEGORIA).append("=?");
        stringArrListSelectionArgs.add(String.valueOf(cat.getIdCategoria()));

        sbQuery.
                append(" and ").append(FLAGLOGICA).append("=?");
        // Bound as text, but SQLite applies the INTEGER affinity of flagLogica to the argument, so
        // it compares as the number 0.
        stringArrListSelectionArgs.add("0");

        if (sbQuery.toString().isEmpty()) {
            queryData.putString("selection", null);
        } else {
            queryData.putString("selection", sbQuery.toString());
            Log.i("PaysysLib", sbQuery.toString());
        }

        // The list order has to match the order of the ? placeholders in the selection.
        queryData.putStringArrayList("args", stringArrListSelectionArgs);

        return queryData;
    }

    //Construye la query parcial y los argumentos para realizar la selecion
    //en bbdd
    //Esta query permite seleccion unicamente por usuario (fuc) para recuperar todas
    //las operaciones sobre gestiones
    private Bundle makeQuerySelectCategoriasForGestiones(String fuc) {

        // Builds "fuc=? and flagLogica>?" with args [fuc, "0"], which selects every recorded
        // operation of that fuc.
        Bundle queryData = new Bundle();

        final StringBuilder sbQuery = new StringBuilder();
        final ArrayList<String> stringArrListSelectionArgs = new ArrayList<>();

//		SELECT FROM tablename WHERE fuc = 'Y' AND flagLogica>'0

        sbQuery.
                append(FUC).append("=?");
        stringArrListSelectionArgs.add(fuc);


        sbQuery.
                append(" and ").append(FLAGLOGICA).append(">?");
        stringArrListSelectionArgs.add("0");

        if (sbQuery.toString().isEmpty()) {
            queryData.putString("selection", null);
        } else {
            queryData.putString("selection", sbQuery.toString());
            Log.i("PaysysLib", sbQuery.toString());
        }

        queryData.putStringArrayList("args", stringArrListSelectionArgs);

        return queryData;
    }

    //Construye la query parcial y los argumentos para realizar la selecion
    //en bbdd
    private Bundle makeQuerySelectCategorias() {

        // Builds the selection from gdtoConsultaCategoria, so refreshWithDataConsulta must have
        // run first. Every branch starts with fuc and adds flagLogica = 0, so recorded operations
        // are never returned by a consulta.
        Bundle queryData = new Bundle();

        final StringBuilder sbQuery = new StringBuilder();
        final ArrayList<String> stringArrListSelectionArgs = new ArrayList<>();

        //a. SELECT FROM tablename WHERE fuc = 'Y' AND idCategoria = 'Z' AND flagLogica = '0'
        //b. SELECT FROM tablename WHERE fuc = 'Y' AND codIdioma = 'Z' AND flagLogica = '0'
        //c. SELECT FROM tablename WHERE fuc = 'Y' AND codIdioma = 'Z' AND flagLogica = '0' AND catPadre = 'W'

        if (gdtoConsultaCategoria.getIdCategoria() > 0) {
            //a
            sbQuery.
                    append(FUC).append("=?");
            // Case a is used when a positive idCategoria was given. Language and parent are then
            // ignored, for example id 5 gives args [fuc, "5", "0"].
            stringArrListSelectionArgs.add(gdtoConsultaCategoria.getFuc());


            sbQuery.
                    append(" and ").append(IDCATEGORIA).append("=?");
            stringArrListSelectionArgs.add(String.valueOf(gdtoConsultaCategoria.getIdCategoria()));

            sbQuery.
                    append(" and ").append(FLAGLOGICA).append("=?");
            stringArrListSelectionArgs.add("0");


        } else {
            // Case c is used when there is no id but a positive parent. For example, codIdioma 2
            // and catPadre 3 give args [fuc, "2", "0", "3"].
            if (gdtoConsultaCategoria.getCatPadre() > 0) {

                //c
                sbQuery.
                        append(FUC).append("=?");
                stringArrListSelectionArgs.add(gdtoConsultaCategoria.getFuc());


                sbQuery.
                        append(" and ").append(CODIDIOMA).append("=?");
                stringArrListSelectionArgs.add(String.valueOf(gdtoConsultaCategoria.getCodIdioma()));

                sbQuery.
                        append(" and ").append(FLAGLOGICA).append("=?");
                stringArrListSelectionArgs.add("0");

                sbQuery.
                        append(" and ").append(CATPADRE).append("=?");
                stringArrListSelectionArgs.add(String.valueOf(gdtoConsultaCategoria.getCatPadre()));

            } else {
                //b

                sbQuery.
                        append(FUC).append("=?");
                // Case b is used when neither id nor parent is positive, and it filters by
                // language alone. A codIdioma of 0 is bound as "0" and is not replaced by a
                // default.
                stringArrListSelectionArgs.add(gdtoConsultaCategoria.getFuc());


                sbQuery.
                        append(" and ").append(CODIDIOMA).append("=?");
                stringArrListSelectionArgs.add(String.valueOf(gdtoConsultaCategoria.getCodIdioma()));

                sbQuery.
                        append(" and ").append(FLAGLOGICA).append("=?");
                stringArrListSelectionArgs.add("0");

            }
        }


        if (sbQuery.toString().isEmpty()) {
            queryData.putString("selection", null);
        } else {
            queryData.putString("selection", sbQuery.toString());
            Log.i("PaysysLib", sbQuery.toString());
        }

        queryData.putStringArrayList("args", stringArrListSelectionArgs);

        return queryData;
    }

    /**
     * Maps one full row to a DataCategoria, replacing NULL columns with 0 or an empty string so
     * the constructor never gets null text. INDAUTO (column 0) is not read.
     */
    private DataCategoria objectFromCursor(Cursor cursor) {
        int idCategoria = 0, codIdioma = 0, ivaDef = 0, catPadre = 0,
                catDef = 0, bajaLogica = 0;
        String nombre = "";
        String descripcion = "";
        String fuc = "";

        if (!cursor.isNull(1)) {
            idCategoria = cursor.getInt(1);
        }
        if (!cursor.isNull(2)) {
            nombre = cursor.getString(2);
        }
        if (!cursor.isNull(3)) {
            descripcion = cursor.getString(3);
        }
        if (!cursor.isNull(4)) {
            codIdioma = cursor.getInt(4);
        }
        if (!cursor.isNull(5)) {
            ivaDef = cursor.getInt(5);
        }
        if (!cursor.isNull(6)) {
            catPadre = cursor.getInt(6);
        }
        if (!cursor.isNull(7)) {
            catDef = cursor.getInt(7);
        }
        if (!cursor.isNull(8)) {
            bajaLogica = cursor.getInt(8);
        }
        if (!cursor.isNull(9)) {
            fuc = cursor.getString(9);
        }

        DataCategoria dataC = new DataCategoria(idCategoria,
                nombre, descripcion, codIdioma, ivaDef, catPadre, bajaLogica);
        // fuc is set on the field directly because the constructor has no slot for it.
        dataC.fuc = fuc;

        return dataC;
    }

    /**
     * Same mapping as objectFromCursor, but it also keeps INDAUTO so a single recorded operation
     * can be deleted later with deleteRecordWithIndauto.
     */
    private DataCategoria objectGestionFromCursor(Cursor cursor) {
        int daoid = 0;
        int idCategoria = 0, codIdioma = 0, ivaDef = 0, catPadre = 0,
                catDef = 0, bajaLogica = 0;
        String nombre = "";
        String descripcion = "";
        String fuc = "";

        // No NULL check is needed, because an INTEGER PRIMARY KEY column always holds a value.
        daoid = cursor.getInt(0);

        if (!cursor.isNull(1)) {
            idCategoria = cursor.getInt(1);
        }
        if (!cursor.isNull(2)) {
            nombre = cursor.getString(2);
        }
        if (!cursor.isNull(3)) {
            descripcion = cursor.getString(3);
        }
        if (!cursor.isNull(4)) {
            codIdioma = cursor.getInt(4);
        }
        if (!cursor.isNull(5)) {
            ivaDef = cursor.getInt(5);
        }
        if (!cursor.isNull(6)) {
            catPadre = cursor.getInt(6);
        }
        if (!cursor.isNull(7)) {
            catDef = cursor.getInt(7);
        }
        if (!cursor.isNull(8)) {
            bajaLogica = cursor.getInt(8);
        }
        if (!cursor.isNull(9)) {
            fuc = cursor.getString(9);
        }

        DataCategoria dataC = new DataCategoria(idCategoria,
                nombre, descripcion, codIdioma, ivaDef, catPadre, bajaLogica);
        dataC.fuc = fuc;
        dataC.daoid = daoid;

        return dataC;
    }

    /**
     * Turns a category into insert values with defaults for out-of-range fields. Returns null when
     * reading the object throws, for example with a null fuc, and callers skip the insert in that
     * case.
     */
    private ContentValues makeContentInsertCategoria(DataCategoria c, String fuc) {

        ContentValues vls = new ContentValues();
        int valor = 0;
        try {
            //Un identificador negativo se guarda como 0
            valor = 0;
            // For example, -3 becomes 0. Non-negative ids, including the local negative-origin
            // ones after they were cleared, are kept as they are.
            if (c.getIdCategoria() < 0) {
                vls.put(IDCATEGORIA, valor);
            } else {
                vls.put(IDCATEGORIA, c.getIdCategoria());
            }

            // Empty strings are stored as NULL, and objectFromCursor reads NULL back as "", so
            // both come back the same.
            if (c.getNombre() == null || c.getNombre().isEmpty()) {
                vls.putNull(NOMBRE);
            } else {
                vls.put(NOMBRE, c.getNombre());
            }

            if (c.getDescripcion() == null || c.getDescripcion().isEmpty()) {
                vls.putNull(DESCRIPCION);
            } else {
                vls.put(DESCRIPCION, c.getDescripcion());
            }


            //Por defecto, 2
            valor = 2;
            // Unlike the other fields, 0 also counts as missing here. Both 0 and -1 become 2.
            if (c.getCodIdioma() > 0) {
                vls.put(CODIDIOMA, c.getCodIdioma());
            } else {
                vls.put(CODIDIOMA, valor);
            }

            //Por defecto, 2
            valor = 2;
            // Only negative values are replaced. For example, -1 becomes 2, while 0 is kept.
            if (c.getIvaDef() < 0) {
                vls.put(IVADEF, valor);
            } else {
                vls.put(IVADEF, c.getIvaDef());
            }

            //Por defecto, 0
            valor = 0;
            if (c.getCatPadre() < 0) {
                vls.put(CATPADRE, valor);
            } else {
                vls.put(CATPADRE, c.getCatPadre());
            }

            //Por defecto, 0
            valor = 0;
            if (c.getCatDef() < 0) {
                vls.put(CATDEF, valor);
            } else {
                vls.put(CATDEF, c.getCatDef());
            }

            //Por defecto, 0. Fuera del rango 1..3 tambien 0
            valor = 0;
            // Only 1, 2 and 3 survive. For example, 2 stays 2, while 0, -1 or 5 all become 0,
            // which turns the row into a plain synced row.
            if (c.getBajaLogica() < 1) {
                vls.put(FLAGLOGICA, valor);
            } else {
                if (c.getBajaLogica() > 3) {
                    vls.put(FLAGLOGICA, valor);
                } else {
                    vls.put(FLAGLOGICA, c.getBajaLogica());
                }
            }

            // An empty fuc is stored as NULL, so it never matches a fuc=? filter.
            if (fuc.isEmpty()) {
                vls.putNull(FUC);
            } else {
                vls.put(FUC, fuc);
            }
        } catch (Exception e) {
            // Any failure while building the values discards all of them, so the caller never
            // inserts a half-filled row.
            vls = null;
        }

        return vls;
    }

    /**
     * Builds "INDAUTO=?" with the key as decimal text. For example, 12 gives ["12"], which matches
     * exactly one row at most.
     */
    private Bundle makeQueryDeleteRecordWithIndauto(int autodaoid) {

        Bundle queryData = new Bundle();

        final StringBuilder sbQuery = new StringBuilder();
        final ArrayList<String> stringArrListSelectionArgs = new ArrayList<>();

//		DELETE FROM tablename WHERE INDAUTO = 'Y'
        sbQuery.
                append("INDAUTO").append("=?");
        stringArrListSelectionArgs.add(Integer.toString(autodaoid));

        if (sbQuery.toString().isEmpty()) {
            queryData.putString("selection", null);
        } else {
            queryData.putString("selection", sbQuery.toString());
            Log.i("PaysysLib", sbQuery.toString());
        }

        queryData.putStringArrayList("args", stringArrListSelectionArgs);

        return queryData;
    }

    /**
     * Builds "fuc=? and idCategoria=?", which matches both the synced copy and any recorded
     * operations for that category.
     */
    private Bundle makeQueryDeleteRecordWithIdcategoria(int idcateg, String futi) {

        Bundle queryData = new Bundle();

        final StringBuilder sbQuery = new StringBuilder();
        final ArrayList<String> stringArrListSelectionArgs = new ArrayList<>();

//		DELETE FROM tablename WHERE fuc = 'Y' AND idCategoria = 'Z'
        sbQuery.
                append(FUC).append("=?");
        stringArrListSelectionArgs.add(futi);

        sbQuery.
                append(" and ").append(IDCATEGORIA).append("=?");
        stringArrListSelectionArgs.add(Integer.toString(idcateg));

        if (sbQuery.toString().isEmpty()) {
            queryData.putString("selection", null);
        } else {
            queryData.putString("selection", sbQuery.toString());
            Log.i("PaysysLib", sbQuery.toString());
        }

        queryData.putStringArrayList("args", stringArrListSelectionArgs);

        return queryData;
    }

    /**
     * Builds "fuc=?", which matches every row of that fuc whatever its flagLogica.
     */
    private Bundle makeQueryDeleteAllCategorias(String futi) {

        Bundle queryData = new Bundle();

        final StringBuilder sbQuery = new StringBuilder();
        final ArrayList<String> stringArrListSelectionArgs = new ArrayList<>();

//		DELETE FROM tablename WHERE fuc = 'Y'
        sbQuery.
                append(FUC).append("=?");
        stringArrListSelectionArgs.add(futi);

        if (sbQuery.toString().isEmpty()) {
            queryData.putString("selection", null);
        } else {
            queryData.putString("selection", sbQuery.toString());
            Log.i("PaysysLib", sbQuery.toString());
        }

        queryData.putStringArrayList("args", stringArrListSelectionArgs);

        return queryData;
    }

    /**
     * Builds its own ConsultaCategoriaDTO from the given values, so later changes to the caller's
     * object do not alter the query. A null argument keeps the previous query data.
     */
    public void refreshWithDataConsulta(ConsultaCategoriaDTO gdto) {

        if (gdto != null) {
            gdtoConsultaCategoria = null;
            gdtoConsultaCategoria = new ConsultaCategoriaDTO(gdto.getIdCategoria(), gdto.getCodIdioma(),
                    gdto.getCatPadre());

            gdtoConsultaCategoria.setFuc(gdto.getFuc());
        }
    }

    /**
     * Returns null when the stored query data can be used, or a BackupException describing the
     * first problem found.
     */
    public BackupException errorIsConsultaValid() {

        BackupException be = null;

        if (gdtoConsultaCategoria == null) {
            return new BackupException("No hay datos de consulta",
                    BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
        }

        //para comprobar si hay error en fuc
        String fu = gdtoConsultaCategoria.getFuc();
        // A query without fuc would bind a null or empty value to fuc=?, so it is rejected here
        // before getFromDao runs.
        if (fu == null || fu.isEmpty()) {
            //Dato de entrada incorrecto, devolvera error
            be = new BackupException("Error en dato: fuc",
                    BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
        }

        return be;
    }

    /**
     * Copies every field of the request into a new GestionCategoriasDTO that gestionFromDao reads
     * later. A null argument keeps the previous request.
     */
    public void refreshWithDataGestion(GestionCategoriasDTO gdto) {

        if (gdto != null) {
            gdtoGestionCategoria = null;
            gdtoGestionCategoria = new GestionCategoriasDTO();

            gdtoGestionCategoria.setAccion(gdto.getAccion());
            gdtoGestionCategoria.setIdCategoria(gdto.getIdCategoria());
            gdtoGestionCategoria.setIdCategoriaPadre(gdto.getIdCategoriaPadre());
            gdtoGestionCategoria.setNombre(gdto.getNombre());
            gdtoGestionCategoria.setDescripcion(gdto.getDescripcion());
            gdtoGestionCategoria.setIvaDefecto(gdto.getIvaDefecto());
            gdtoGestionCategoria.setCodIdioma(gdto.getCodIdioma());
            gdtoGestionCategoria.setCategoriaDef(gdto.getCategoriaDef());

            gdtoGestionCategoria.setFuc(gdto.getFuc());
        }
    }

    /**
     * Checks the stored request and normalises some of its fields for the chosen accion. It
     * returns null when valid, and otherwise only the first error found, because the checks are
     * nested.
     */
    public BackupException errorIsGestionValid() {

        BackupException be = null;

        if (gdtoGestionCategoria == null) {
            return new BackupException("No hay datos de gestión",
                    BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
        }

        //para comprobar si hay error en fuc
        String fu = gdtoGestionCategoria.getFuc();
        if (fu == null || fu.isEmpty()) {
            //Dato de entrada incorrecto, devuelve error
            be = new BackupException("Error en dato: fuc",
                    BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());

            return be;
        }

        //Comprobar datos específicos de la operación de gestión a realizar
        int op = gdtoGestionCategoria.getAccion();
        // accion 1 is an alta, 2 a baja and 3 an actualización. Any other value, including 0, ends
        // in the "accion" error.
        if (op == 1) {
            //a Operación es alta: nombre obligatorio e ivaDefecto no negativo
            String nom = gdtoGestionCategoria.getNombre();
            int iva = gdtoGestionCategoria.getIvaDefecto();

            if (nom == null || nom.isEmpty()) {
                //Dato de entrada incorrecto, devolvera error
                be = new BackupException("Error en dato: nombre",
                        BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
            } else {
                if (iva < 0) {
                    //Dato de entrada incorrecto, devolvera error
                    be = new BackupException("Error en dato: ivaDefecto",
                            BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
                }
            }

            // Reset even when an error was found. An alta never carries an id of its own, so the
            // row gets idCategoria 0.
            gdtoGestionCategoria.setIdCategoria(0);

        } else {
            if (op == 2) {
                //b Operación es baja
                //id cat
                int idc = gdtoGestionCategoria.getIdCategoria();
                if (idc < 1) {
                    //Dato de entrada incorrecto, devolvera error
                    be = new BackupException("Error en dato: idCategoria",
                            BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
                }

                // These defaults replace whatever the request carried, since a baja only needs
                // idCategoria. catDef is forced to 1.
                gdtoGestionCategoria.setIvaDefecto(0);
                gdtoGestionCategoria.setCodIdioma(0);
                gdtoGestionCategoria.setCategoriaDef(1);
                gdtoGestionCategoria.setIdCategoriaPadre(0);
            } else {
                // An update needs a positive id, a non-empty name and a non-negative IVA, checked
                // in that order, and none of its fields are rewritten.
                if (op == 3) {
                    //c Operación es actualización, se actualiza categoría
                    int idc = gdtoGestionCategoria.getIdCategoria();
                    String nom = gdtoGestionCategoria.getNombre();
                    int iva = gdtoGestionCategoria.getIvaDefecto();

                    if (idc < 1) {
                        //Dato de entrada incorrecto, devolvera error
                        be = new BackupException("Error en dato: idCategoria",
                                BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
                    } else {
                        if (nom == null || nom.isEmpty()) {
                            //Dato de entrada incorrecto, devolvera error
                            be = new BackupException("Error en dato: nombre",
                                    BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
                        } else {
                            if (iva < 0) {
                                //Dato de entrada incorrecto, devolvera error
                                be = new BackupException("Error en dato: ivaDefecto",
                                        BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
                            }
                        }
                    }

                } else {
                    //Código de operación Incorrecto, devolvera error
                    be = new BackupException("Error en dato: accion",
                            BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
                }

            }
        }

        return be;
    }

    //¡Usar transaccion!
    public BackupException syncToDaoWithCategorias(List<DataCategoria> categorias, String futi) {

        // Replaces all rows of futi with the given list. Returns null on success and a
        // BackupException on missing parameters, on an insert that returns -1 or on any caught
        // exception. A null or empty list only deletes.
        BackupException be = null;

        //Proceso para sustituir todos los datos de la tabla de categorias que tengan el futi
        try {
            db = openHelper.getWritableDatabase();

            //a - Eliminar todos los datos de la tabla de datos de categorias para este futi
            //b - Hacer inserciones con los datos de categorias recibidos
            if (db != null && futi != null) {

                //a
                Bundle bundleSel2 = makeQueryDeleteAllCategorias(futi);
                // The selection removes every row of futi, including recorded operations with
                // flagLogica above 0.
                String selection = bundleSel2.getString("selection");
                ArrayList<String> stringArrListSelectionArgs = bundleSel2.getStringArrayList("args");
                // makeQueryDeleteAllCategorias always adds one argument, so this call uses the
                // second branch.
                if (stringArrListSelectionArgs.isEmpty()) {
                    db.delete(TABLE_NAME, selection, null);
                } else {
                    String args[] = new String[stringArrListSelectionArgs.size()];
                    stringArrListSelectionArgs.toArray(args);

                    db.delete(TABLE_NAME, selection, args);
                }


                //b
                if (categorias != null && !categorias.isEmpty()) {
                    for (int i = 0; i < categorias.size(); i++) {
                        DataCategoria cat = null;
                        cat = categorias.get(i);

                        ContentValues cv = makeContentInsertCategoria(cat, futi);

                        // A category whose values could not be built is skipped without an error.
                        if (cv != null) {
                            long ins = -1;
                            ins = db.insert(TABLE_NAME, null, cv);
                            // Returning here still runs the finally block, so the handle is
                            // closed. Rows inserted before the failure stay in the table.
                            if (ins == -1) {
                                return new BackupException(BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO);
                            }
                        }
                    }
                }
            } else {
                // Reached when futi is null. No row has been touched at this point.
                be = new BackupException("Faltan parámetros",
                        BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
            }
        } catch (SQLiteException sQLiteE) {
            Log.wtf("", "" + (sQLiteE != null ? sQLiteE.getMessage() : "SQLiteException"));
            return new BackupException(sQLiteE, BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
        } catch (NullPointerException npe) {
            Log.wtf("", "" + (npe != null ? npe.getMessage() : "NullPointerException"));
            return new BackupException(npe, BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
        } catch (Exception exc) {
            Log.wtf("", "" + (exc != null ? exc.getMessage() : "Exception"));
            return new BackupException(exc, BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
        } finally {
            cerrarConector();
        }

        return be;
    }

    //¡Usar transaccion!
    public BackupException syncToDaoWithCategoria(DataCategoria categoria, String futi) {
        // Replaces the synced copy of one category for futi with the given one. Returns null on
        // success or when the values could not be built, and a BackupException otherwise.
        BackupException be = null;

        //Proceso para sustituir una categoria de la tabla de categorias que tengan el futi
        try {
            db = openHelper.getWritableDatabase();

            //a - Eliminar un dato de la tabla de datos de categorias para este futi
            //b - Hacer insercion con los datos de categoria recibida
            if (db != null && categoria != null && futi != null) {

                // The values are built before the delete, so a category that cannot be converted
                // leaves the existing row untouched.
                ContentValues cv = makeContentInsertCategoria(categoria, futi);

                if (cv != null) {
                    //a
                    Bundle bundleSel2 = makeQueryDeleteCategoria(categoria, futi);
                    // Only the row with flagLogica 0 is deleted. If none exists, the insert below
                    // simply adds the category.
                    String selection = bundleSel2.getString("selection");
                    ArrayList<String> stringArrListSelectionArgs = bundleSel2.getStringArrayList("args");
                    if (stringArrListSelectionArgs.isEmpty()) {
                        db.delete(TABLE_NAME, selection, null);
                    } else {
                        String args[] = new String[stringArrListSelectionArgs.size()];
                        stringArrListSelectionArgs.toArray(args);
                        db.delete(TABLE_NAME, selection, args);
                    }

                    //b
                    long ins = -1;
                    // insert returns -1 on failure. The delete above is not undone in that case.
                    ins = db.insert(TABLE_NAME, null, cv);
                    if (ins == -1) {
                        be = new BackupException(BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO);
                    }
                }

            } else {
                be = new BackupException("Faltan parámetros",
                        BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
            }
        } catch (SQLiteException sQLiteE) {
            Log.wtf("", "" + (sQLiteE != null ? sQLiteE.getMessage() : "SQLiteException"));
            return new BackupException(sQLiteE, BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
        } catch (NullPointerException npe) {
            Log.wtf("", "" + (npe != null ? npe.getMessage() : "NullPointerException"));
            return new BackupException(npe, BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
        } catch (Exception exc) {
            Log.wtf("", "" + (exc != null ? exc.getMessage() : "Exception"));
            return new BackupException(exc, BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
        } finally {
            cerrarConector();
        }

        return be;
    }

    /**
     * Runs the consulta described by gdtoConsultaCategoria and wraps the rows in a response. futi
     * is only copied into the response, because the fuc used in the filter comes from the stored
     * query data.
     */
    public RespuestaConsultaCategoriaDTO getFromDao(String futi) {
        RespuestaConsultaCategoriaDTO rccdto = new RespuestaConsultaCategoriaDTO();
        rccdto.fuc = futi;

        List<DataCategoria> categorias = new ArrayList<>();
        DataCategoria auxcat = null;
        Cursor cursor = null;
        String sortOrder;
        // Rows come back ordered by idCategoria.
        sortOrder = IDCATEGORIA;

        try {
            db = openHelper.getReadableDatabase();

            // If refreshWithDataConsulta never ran, the builder throws a NullPointerException and
            // the catch below returns the error code with null categorias.
            Bundle bundleSel = makeQuerySelectCategorias();
            String selection = bundleSel.getString("selection");
            ArrayList<String> stringArrListSelectionArgs = bundleSel.getStringArrayList("args");

            // ********************** QUERY A BBDD ********************************************
            if (stringArrListSelectionArgs.isEmpty()) {
                cursor = db.query(TABLE_NAME, null, selection,
                        null, null, null, sortOrder);
            } else {
                String args[] = new String[stringArrListSelectionArgs.size()];
                stringArrListSelectionArgs.toArray(args);

                cursor = db.query(TABLE_NAME, null, selection,
                        args, null, null, sortOrder);
            }

            if (cursor == null) {
                //Error de consulta
                rccdto.setRespCode(BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
                rccdto.setRespDesc("Local-Consulta-Categorías: Proceso no completado");
                rccdto.setCategorias(null);
            } else {
                // Both an empty result and a filled result use response code 0. Only the
                // description and the list contents differ, and the list is empty rather than
                // null.
                if (cursor.getCount() == 0) {
                    //No hay resultados
                    rccdto.setRespCode(0);
                    rccdto.setRespDesc("Local-Consulta-Categorías: Proceso completado sin resultados");
                    rccdto.setCategorias(categorias);
                } else {
                    //Hay resultados
                    rccdto.setRespCode(0);
                    rccdto.setRespDesc("Local-Consulta-Categorías: Proceso completado con resultados");

                    if (cursor.moveToFirst()) {
                        do {
                            auxcat = objectFromCursor(cursor);
                            Log.i("PaysysLib", "Recuperado un objeto DataCategoria");

                            categorias.add(auxcat);
                        } while (cursor.moveToNext());
                    }

                    rccdto.setCategorias(categorias);
                }
            }
        } catch (Exception e) {
            // categorias is set to null only on this path and the cursor == null path, so a null
            // list marks a failed consulta.
            Log.e("", "" + (e != null ? e.getMessage() : "Exception"));
            rccdto.setRespCode(BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
            rccdto.setRespDesc(e.getMessage());
            rccdto.setCategorias(null);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            cerrarConector();
        }

        return rccdto;
    }

    /**
     * Records the validated gestión request as a new row whose flagLogica holds the accion, so it
     * later shows up in getFromDaoForGestiones. It should follow refreshWithDataGestion and
     * errorIsGestionValid.
     */
    public RespuestaGestionCategoriasDTO gestionFromDao(String futi) {
        RespuestaGestionCategoriasDTO rgcdto = null;

        rgcdto = new RespuestaGestionCategoriasDTO();


        // The response starts as a success, and only the failure paths below overwrite it with the
        // error code and a null list.
        rgcdto.setRespCode(0);
        rgcdto.setRespDesc("Local-GestiónDeCategorías:Operación pendiente registrada");
        rgcdto.fuc = futi;
        rgcdto.setOperacionesCategorias(new ArrayList<DataCategoria>());

        try {
            db = openHelper.getWritableDatabase();

            // Without a stored request or a futi nothing is inserted, and the error code is
            // returned.
            if (db != null && gdtoGestionCategoria != null && futi != null) {

                // The accion goes in the constructor slot that objectFromCursor fills from
                // flagLogica. makeContentInsertCategoria then keeps 1, 2 or 3 and turns any other
                // value into 0.
                DataCategoria myCat = new DataCategoria(gdtoGestionCategoria.getIdCategoria(),
                        gdtoGestionCategoria.getNombre(), gdtoGestionCategoria.getDescripcion(),
                        gdtoGestionCategoria.getCodIdioma(), gdtoGestionCategoria.getIvaDefecto(),
                        gdtoGestionCategoria.getIdCategoriaPadre(), gdtoGestionCategoria.getAccion());
                myCat.fuc = futi;

                ContentValues cv = makeContentInsertCategoria(myCat, futi);

                if (cv != null) {
                    long ins = -1;

                    // For an alta, errorIsGestionValid has already set idCategoria to 0, so the
                    // row is stored with id 0.
                    ins = db.insert(TABLE_NAME, null, cv);
                    // 0 and above are valid row ids, and only -1 marks a failed insert.
                    if (ins >= 0) {
                        //Se ha insertado correctamente
                        rgcdto.registrarOperacionCategoria(myCat);
                    } else {
                        rgcdto.setRespCode(BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
                        rgcdto.setRespDesc("Local-GestiónDeCategorías:Proceso no completado");
                        rgcdto.setOperacionesCategorias(null);
                    }
                }
            } else {
                //Error
                rgcdto.setRespCode(BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
                rgcdto.setRespDesc("Local-GestiónDeCategorías:Proceso no completado");
                rgcdto.setOperacionesCategorias(null);
            }

        } catch (SQLiteException sQLiteE) {
            Log.wtf("", "" + (sQLiteE != null ? sQLiteE.getMessage() : "SQLiteException"));
            rgcdto.setRespCode(BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
            rgcdto.setRespDesc("Local-GestiónDeCategorías:Proceso no completado");
            rgcdto.setOperacionesCategorias(null);
            return rgcdto;
        } catch (NullPointerException npe) {
            Log.wtf("", "" + (npe != null ? npe.getMessage() : "NullPointerException"));
            rgcdto.setRespCode(BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
            rgcdto.setRespDesc("Local-GestiónDeCategorías:Proceso no completado");
            rgcdto.setOperacionesCategorias(null);
            return rgcdto;
        } catch (Exception exc) {
            Log.wtf("", "" + (exc != null ? exc.getMessage() : "Exception"));
            rgcdto.setRespCode(BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
            rgcdto.setRespDesc("Local-GestiónDeCategorías:Proceso no completado");
            rgcdto.setOperacionesCategorias(null);
            return rgcdto;
        } finally {
            cerrarConector();
        }

        return rgcdto;
    }

    /**
     * Lists every recorded operation of futi, each one with its INDAUTO in daoid. It returns code
     * 0 whether or not any were found, and an error code with null categorias on an exception.
     */
    public RespuestaConsultaCategoriaDTO getFromDaoForGestiones(String futi) {
        RespuestaConsultaCategoriaDTO rccdto = new RespuestaConsultaCategoriaDTO();
        rccdto.setRespCode(0);
        rccdto.setRespDesc("Local-Consulta-GestiónDeCategorías:Hay operaciones pendientes");
        rccdto.fuc = futi;
        rccdto.setCategorias(new ArrayList<DataCategoria>());

        DataCategoria auxcat = null;
        Cursor cursor = null;
        String sortOrder;
        // AUTOINCREMENT keys only grow, so ordering by INDAUTO returns operations in the order
        // they were recorded.
        sortOrder = "INDAUTO";

        try {
            db = openHelper.getReadableDatabase();

            Bundle bundleSel = null;

            bundleSel = makeQuerySelectCategoriasForGestiones(futi);

            String selection = bundleSel.getString("selection");
            ArrayList<String> stringArrListSelectionArgs = bundleSel.getStringArrayList("args");

            // ********************** QUERY A BBDD ********************************************
            if (stringArrListSelectionArgs.isEmpty()) {
                cursor = db.query(TABLE_NAME, null, selection,
                        null, null, null, sortOrder);
            } else {
                String args[] = new String[stringArrListSelectionArgs.size()];
                stringArrListSelectionArgs.toArray(args);

                cursor = db.query(TABLE_NAME, null, selection,
                        args, null, null, sortOrder);
            }

            if (cursor == null) {
                //Error de consulta
                rccdto.setRespCode(BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
                rccdto.setRespDesc("Local-Consulta-GestiónDeCategorías: Proceso no completado");
                rccdto.setCategorias(null);
            } else {
                // The starting description says there are operations, so it is replaced only when
                // the cursor is empty.
                if (cursor.getCount() == 0) {
                    //No hay resultados
                    rccdto.setRespCode(0);
                    rccdto.setRespDesc("Local-Consulta-GestiónDeCategorías:NO hay operaciones pendientes");
                } else {
                    //Hay resultados
                    rccdto.setRespCode(0);

                    if (cursor.moveToFirst()) {
                        do {
                            // objectGestionFromCursor is used instead of objectFromCursor because
                            // callers need daoid to delete each operation once it is handled.
                            auxcat = objectGestionFromCursor(cursor);
                            Log.i("PaysysLib", "Recuperado un objeto DataCategoria");

                            rccdto.appendCategoria(auxcat);
                        } while (cursor.moveToNext());
                    }
                }
            }
        } catch (Exception e) {
            Log.e("", "" + (e != null ? e.getMessage() : "Exception"));
            rccdto.setRespCode(BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
            rccdto.setRespDesc("Local-Consulta-GestiónDeCategorías:" + e.getMessage());
            rccdto.setCategorias(null);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            cerrarConector();
        }

        return rccdto;
    }

    /**
     * Deletes one row by its INDAUTO key. Returns null when a row was removed, and a
     * BackupException when none matched, when auto is negative or when an exception was caught.
     */
    public BackupException deleteRecordWithIndauto(int auto) {
        BackupException be = null;
        int borrados = 0;

        try {
            db = openHelper.getWritableDatabase();
            // A negative key also ends in the "Error al abrir BBDD" branch, since no row can have
            // one.
            if (db != null && auto >= 0) {

                Bundle bundleSel2 = makeQueryDeleteRecordWithIndauto(auto);
                String selection = bundleSel2.getString("selection");
                ArrayList<String> stringArrListSelectionArgs = bundleSel2.getStringArrayList("args");
                if (stringArrListSelectionArgs.isEmpty()) {
                    borrados = db.delete(TABLE_NAME, selection, null);
                } else {
                    String args[] = new String[stringArrListSelectionArgs.size()];
                    stringArrListSelectionArgs.toArray(args);
                    borrados = db.delete(TABLE_NAME, selection, args);
                }

                // Deleting nothing counts as a failure, so a second call with the same key returns
                // an error.
                if (borrados == 0) {
                    be = new BackupException(BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO);
                }
            } else {
                be = new BackupException("Error al abrir BBDD",
                        BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
            }
        } catch (SQLiteException sQLiteE) {
            Log.wtf("", "" + (sQLiteE != null ? sQLiteE.getMessage() : "SQLiteException"));
            return new BackupException(sQLiteE, BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
        } catch (NullPointerException npe) {
            Log.wtf("", "" + (npe != null ? npe.getMessage() : "NullPointerException"));
            return new BackupException(npe, BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
        } catch (Exception exc) {
            Log.wtf("", "" + (exc != null ? exc.getMessage() : "Exception"));
            return new BackupException(exc, BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
        } finally {
            cerrarConector();
        }

        return be;
    }

    /**
     * Deletes every row of futi with this idCategoria, synced copy and recorded operations alike.
     * Returns null when at least one row was removed.
     */
    public BackupException deleteRecordWithIdcategoria(int idcateg, String futi) {
        BackupException be = null;
        int borrados = 0;

        try {
            db = openHelper.getWritableDatabase();
            // An id of 0 is accepted, which matches the rows created by an alta.
            if (db != null && idcateg >= 0) {

                Bundle bundleSel2 = makeQueryDeleteRecordWithIdcategoria(idcateg, futi);
                String selection = bundleSel2.getString("selection");
                ArrayList<String> stringArrListSelectionArgs = bundleSel2.getStringArrayList("args");
                if (stringArrListSelectionArgs.isEmpty()) {
                    borrados = db.delete(TABLE_NAME, selection, null);
                } else {
                    String args[] = new String[stringArrListSelectionArgs.size()];
                    stringArrListSelectionArgs.toArray(args);
                    borrados = db.delete(TABLE_NAME, selection, args);
                }

                if (borrados == 0) {
                    be = new BackupException(BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO);
                }
            } else {
                be = new BackupException("Error al abrir BBDD",
                        BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
            }
        } catch (SQLiteException sQLiteE) {
            Log.wtf("", "" + (sQLiteE != null ? sQLiteE.getMessage() : "SQLiteException"));
            return new BackupException(sQLiteE, BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
        } catch (NullPointerException npe) {
            Log.wtf("", "" + (npe != null ? npe.getMessage() : "NullPointerException"));
            return new BackupException(npe, BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
        } catch (Exception exc) {
            Log.wtf("", "" + (exc != null ? exc.getMessage() : "Exception"));
            return new BackupException(exc, BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
        } finally {
            cerrarConector();
        }

        return be;
    }

}
