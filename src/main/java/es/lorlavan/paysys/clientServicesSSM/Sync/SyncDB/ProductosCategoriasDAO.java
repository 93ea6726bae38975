/*
 * Stores and reads the links between a product id, a category id and a fuc string in the
 * ProductosCategorias table. The CRUD methods each fetch the shared db field from SyncDBHelper,
 * run one statement whose WHERE clause is built by concatenating int ids, and end with
 * cerrarConector, so they can be called in any order. The DAOUTILS pair works as a unit on a db
 * supplied by the caller: syncToDaoForIdproductoWithIdcategorias replaces one product's rows for a
 * fuc, and getCategoriasForProducto reads them back with the same selection. Both groups share the
 * db field, so mixing them on one instance affects which connection is open.
 */
package es.lorlavan.paysys.clientServicesSSM.Sync.SyncDB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.util.Log;

import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.ProductosCategorias;

import java.util.ArrayList;
import java.util.List;

/**
 * Access to the ProductosCategorias table. The public methods above the DAOUTILS block open db
 * through the helper and close it in finally. The DAOUTILS methods use db as it is and never open
 * or close it.
 */
public class ProductosCategoriasDAO {

    public static final String TABLE_NAME = "ProductosCategorias";
    public static final String IDPRODUCTO = "idProducto";
    public static final String IDCATEGORIA = "idCategoria";
    public static final String FUC = "fuc";

    private Context context;
    private SQLiteDatabase db = null;
    private SyncDBHelper openHelper = null;
    private Boolean insertado = false;

    /**
     * Column order here fixes the cursor indexes used below: 0 INDAUTO, 1 idProducto, 2
     * idCategoria, 3 fuc. Reordering the columns shifts every getInt(1) and getInt(2).
     */
    public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ( "
            + "INDAUTO INTEGER PRIMARY KEY AUTOINCREMENT, "
            + IDPRODUCTO + " INTEGER,"
            + IDCATEGORIA + " INTEGER,"
            + FUC + " TEXT"
            + "); ";

    /**
     * db stays null until a method opens it.
     */
    public ProductosCategoriasDAO(Context ctx) {
        context = ctx;
        openHelper = new SyncDBHelper(context);
    }

    public int insert(ProductosCategorias productosC) {

        // -1 is returned when db is null or any exception is caught. db.insert also returns -1 on
        // failure, so callers cannot tell these cases apart. The long row id is cast to int.
        int idFilaInsertada = -1;

        try {

            db = openHelper.getWritableDatabase();

            if (db != null) {

                // Only idProducto and idCategoria are written and fuc is left NULL, so rows added
                // here never match the fuc=? selection used by the DAOUTILS methods.
                ContentValues values = new ContentValues();
                values.put(IDPRODUCTO, productosC.getIdProducto());
                values.put(IDCATEGORIA, productosC.getIdCategoria());

                idFilaInsertada = (int) db.insert(TABLE_NAME, null, values);

            }

        } catch (SQLiteException e) {
            // Returning from a catch still runs finally, so db is closed on failure too.
            return idFilaInsertada;
        } catch (Exception e) {
            return idFilaInsertada;
        } finally {
            cerrarConector();
        }

        return idFilaInsertada;
    }

    public ProductosCategorias getById(int idP, int idCat) {

        ProductosCategorias pc = null;

        Cursor c = null;
        try {

            db = openHelper.getReadableDatabase();

            // The ids are ints, so they are concatenated without quoting. For example, idP 7 and
            // idCat 3 give "... WHERE idProducto=7 and idCategoria=3".
            c = db.rawQuery("SELECT * FROM " + TABLE_NAME
                            + " WHERE " + IDPRODUCTO + "=" + idP + " and " + IDCATEGORIA + "=" + idCat,
                    null);

            if (c.moveToFirst()) {
                do {

                    // The loop overwrites pc, so if duplicate rows match, the last one read is
                    // returned. The result is null when nothing matches or an exception is caught.
                    // Column 2 (idCategoria) is passed first and column 1 (idProducto) second.
                    pc = new ProductosCategorias(
                            c.getInt(2),
                            c.getInt(1)
                    );

                } while (c.moveToNext());
            }

        } catch (Exception e) {

            Log.e("", "" + ((e != null) ? e.getMessage() : "Exception"));
        } finally {
            if (c != null) {
                c.close();
            }
            cerrarConector();

        }

        return pc;
    }

    public List<Integer> getCategoriasByIdProd(int idP) {

        // The list is created before the try, so both no match and an error return an empty list,
        // never null. There is no fuc filter, so rows of every fuc for the product are included.
        List<Integer> idsCategorias = new ArrayList<>();

        Cursor c = null;
        try {

            db = openHelper.getReadableDatabase();

            c = db.rawQuery("SELECT * FROM " + TABLE_NAME
                            + " WHERE " + IDPRODUCTO + "=" + idP,
                    null);

            if (c.moveToFirst()) {
                do {

                    // column 2 is idCategoria (INDAUTO, idProducto, idCategoria, fuc)
                    idsCategorias.add(c.getInt(2));

                } while (c.moveToNext());
            }

        } catch (Exception e) {

            Log.e("", "" + ((e != null) ? e.getMessage() : "Exception"));
        } finally {
            if (c != null) {
                c.close();
            }
            cerrarConector();

        }

        return idsCategorias;
    }

    public List<ProductosCategorias> getAll() {

        List<ProductosCategorias> productosCategorias = new ArrayList<>();
        ProductosCategorias pc = null;

        Cursor c = null;
        try {

            db = openHelper.getReadableDatabase();

            // All-null arguments return every row of every fuc in no defined order, one object per
            // row, duplicates included.
            c = db.query(
                    TABLE_NAME,  // The table to query
                    null,               // The array of columns to return (pass null to get all)
                    null,               // The columns for the WHERE clause
                    null,           // The values for the WHERE clause
                    null,               // don't group the rows
                    null,               // don't filter by row groups
                    null
            );

            if (c.moveToFirst()) {
                do {

                    // Same argument order as in getById: column 2 first, then column 1.
                    pc = new ProductosCategorias(
                            c.getInt(2),
                            c.getInt(1)
                    );
                    productosCategorias.add(pc);

                } while (c.moveToNext());

            }


        } catch (Exception e) {

            Log.e("", "" + ((e != null) ? e.getMessage() : "Exception"));
        } finally {

            if (c != null) {
                c.close();
            }
            cerrarConector();
        }

        return productosCategorias;
    }

    // Updates the product-category relation
    public int update(ProductosCategorias productosCategorias) {

        int affectedRow = -1;

        try {

            ContentValues valuesUpdate = new ContentValues();

            // Both columns are set to the same values the WHERE clause matches, so a matched row
            // keeps its values. The result is the number of rows matching both ids, or -1 if an
            // exception was caught.
            valuesUpdate.put(IDPRODUCTO, productosCategorias.getIdProducto());
            valuesUpdate.put(IDCATEGORIA, productosCategorias.getIdCategoria());


            db = openHelper.getWritableDatabase();

            affectedRow =
                    db.update(TABLE_NAME,
                            valuesUpdate,
                            IDPRODUCTO + " = " + productosCategorias.getIdProducto()
                                    + " and "
                                    + IDCATEGORIA + "=" + productosCategorias.getIdCategoria(), null);

        } catch (NullPointerException npe) {
            Log.wtf("", "" + ((npe != null) ? npe.getMessage() : "NullPointerException"));
        } catch (Exception e) {
            Log.wtf("", "" + ((e != null) ? e.getMessage() : "Exception"));
        } finally {

            cerrarConector();

        }

        return affectedRow;

    }

    public int deleteById(int idP, int idCat) {

        int rowsDeleted = -1;

        try {

            db = openHelper.getWritableDatabase();

            // Returns the number of rows removed. Only SQLiteException and NullPointerException
            // are caught; any other exception propagates to the caller after finally closes db.
            rowsDeleted =
                    db.delete(TABLE_NAME,
                            IDPRODUCTO + " = " + idP
                                    + " and "
                                    + IDCATEGORIA + "=" + idCat, null);

        } catch (SQLiteException sQLiteException) {
            Log.wtf("", "" + ((sQLiteException != null) ?
                    sQLiteException.getMessage() : "SQLiteException"));

        } catch (NullPointerException npe) {
            Log.wtf("", "" + ((npe != null) ? npe.getMessage() : "NullPointerException"));
        } finally {

            cerrarConector();

        }

        return rowsDeleted;

    }

    public int deleteAll() {

        int rowsDeleted = -1;

        try {

            db = openHelper.getWritableDatabase();

            rowsDeleted = db.delete(TABLE_NAME, null, null);

            db.execSQL("DELETE FROM " + TABLE_NAME + ";");

            rowsDeleted = 0;

        } catch (SQLiteException sQLiteException) {
            Log.wtf("", "" + ((sQLiteException != null) ?
                    sQLiteException.getMessage() : "SQLiteException"));

        } catch (NullPointerException npe) {
            Log.wtf("", "" + ((npe != null) ? npe.getMessage() : "NullPointerException"));
        } finally {

            cerrarConector();

        }

        return rowsDeleted;

    }

    // Call this method to be sure to close the connexion
    private void cerrarConector() {

        // db is closed only if it is non-null and still open; otherwise the method only logs, so a
        // second call does nothing harmful. After closing, the field still references the closed
        // database.
        if (db != null && db.isOpen()) {

            db.close();
        } else {

            Log.wtf("", "El conector es = null. No es normal");
        }

    }

    //******************************************************************************************
    //DAOUTILS
    //******************************************************************************************

    public ProductosCategoriasDAO(Context ctx, SyncDBHelper openHelper, SQLiteDatabase db) {
        // The DAOUTILS methods use this db directly and never close it. A CRUD method called on
        // this instance reassigns db from openHelper and closes it in finally, so later DAOUTILS
        // calls would see a closed database.
        context = ctx;
        this.openHelper = openHelper;
        this.db = db;
    }

    /**
     * For idproducto 7 and fuc "A", this returns selection "fuc=? and idProducto=?" with args
     * ["A", "7"], in that order to match the placeholders.
     */
    private Bundle makeQueryDeleteAllForIdproducto(Integer idproducto, String fuc) {
        Bundle queryParams = new Bundle();
        StringBuilder where = new StringBuilder();
        ArrayList<String> deleteAllArgs = new ArrayList<String>();

        where.append(FUC).append("=?");
        deleteAllArgs.add(fuc);

        where.append(" and ").append(IDPRODUCTO).append("=?");
        // intValue() throws NullPointerException for a null idproducto; the calling method catches
        // it before any delete runs.
        deleteAllArgs.add(String.valueOf(idproducto.intValue()));

        if (where.toString().isEmpty()) {
            queryParams.putString("selection", null);
        } else {
            queryParams.putString("selection", where.toString());
            Log.i("PaysysLib", where.toString());
        }

        queryParams.putStringArrayList("args", deleteAllArgs);

        return queryParams;
    }

    /**
     * A null return tells the caller to skip this category rather than insert a partial row.
     */
    private ContentValues makeContentInsertProductoCate(Integer idproducto,
                                                        Integer idcategoria, String fuc) {
        ContentValues values = new ContentValues();
        try {
            values.put(IDPRODUCTO, idproducto);
            values.put(IDCATEGORIA, idcategoria);
            values.put(FUC, fuc);
        } catch (Exception e) {
            values = null;
        }
        return values;
    }

    /**
     * Builds the same selection and args as makeQueryDeleteAllForIdproducto, so the select matches
     * exactly the rows the sync deletes and reinserts.
     */
    private Bundle makeQuerySelectCategoriasForProducto(Integer idproducto, String fuc) {
        Bundle queryParams = new Bundle();
        StringBuilder where = new StringBuilder();
        ArrayList<String> queryArgs = new ArrayList<String>();

        where.append(FUC).append("=?");
        queryArgs.add(fuc);

        where.append(" and ").append(IDPRODUCTO).append("=?");
        queryArgs.add(String.valueOf(idproducto.intValue()));

        if (where.toString().isEmpty()) {
            queryParams.putString("selection", null);
        } else {
            queryParams.putString("selection", where.toString());
            Log.i("PaysysLib", where.toString());
        }

        queryParams.putStringArrayList("args", queryArgs);

        return queryParams;
    }


    //******************************************************************************************
    //Operativa DAOUTILS
    //******************************************************************************************
    public void syncToDaoForIdproductoWithIdcategorias(Integer idproducto,
                                                       List<Integer> idcategoria, String fuc) {
        try {
            // First deletes every row for this fuc and product, then inserts one row per category.
            // For example, with stored categories 1 and 2, a call with [2, 3] removes both rows
            // and inserts 2 and 3.
            Bundle params = makeQueryDeleteAllForIdproducto(idproducto, fuc);
            String selection = params.getString("selection");
            ArrayList<String> deleteAllArgs = params.getStringArrayList("args");

            if (deleteAllArgs.isEmpty()) {
                db.delete(TABLE_NAME,
                        selection,
                        null);
            } else {
                String[] args = new String[deleteAllArgs.size()];
                args = deleteAllArgs.toArray(args);
                db.delete(TABLE_NAME,
                        selection,
                        args);
            }

            // With an empty list only the delete runs, leaving the product with no categories for
            // this fuc. A null list throws after the delete; the exception is caught and only
            // logged.
            if (idcategoria.isEmpty()) {
                return;
            }

            // Duplicate ids in the list produce duplicate rows. No transaction is opened here, so
            // an exception mid-loop keeps the delete and the earlier inserts. Errors are only
            // logged, so this void method gives the caller no sign of failure.
            for (int i = 0; i < idcategoria.size(); i++) {
                ContentValues values = makeContentInsertProductoCate(idproducto, idcategoria.get(i), fuc);
                if (values != null)
                    db.insert(TABLE_NAME, null, values);
            }

        } catch (SQLiteException sQLiteException) {
            Log.wtf("", "" + ((sQLiteException != null) ? sQLiteException.getMessage() : "SQLiteException"));
        } catch (NullPointerException npe) {
            Log.wtf("", "" + ((npe != null) ? npe.getMessage() : "NullPointerException"));
        } catch (Exception e) {
            Log.wtf("", "" + ((e != null) ? e.getMessage() : "Exception"));
        }
    }

    public List<Integer> getCategoriasForProducto(Integer idproducto, String fuc) {
        Cursor infoProducto = null;
        // The result tells cases apart: null means an exception or a null cursor, an empty list
        // means no rows matched, and otherwise it holds idCategoria values.
        List<Integer> categoriasPorProducto = null;
        try {
            Bundle params = makeQuerySelectCategoriasForProducto(
                    idproducto, fuc);
            String selection = params.getString("selection");
            ArrayList<String> args = params.getStringArrayList("args");

            if (args.isEmpty()) {

                // Ordering by idCategoria returns the ids in ascending order, since no direction
                // is given.
                infoProducto = db.query(
                        TABLE_NAME,
                        null,                       //columns
                        selection,                  //where
                        null,                       //queryArgs
                        null,                       //groupBy
                        null,                       //having
                        IDCATEGORIA);                //sortBy
            } else {
                String[] queryArgs = new String[args.size()];
                queryArgs = args.toArray(queryArgs);

                infoProducto = db.query(
                        TABLE_NAME,
                        null,                       //columns
                        selection,                  //where
                        queryArgs,                  //queryArgs
                        null,                       //groupBy
                        null,                       //having
                        IDCATEGORIA);                //sortBy
            }

            if (infoProducto == null) {
                return categoriasPorProducto;
            }

            if (infoProducto.getCount() == 0) {
                categoriasPorProducto = new ArrayList<Integer>();
                return categoriasPorProducto;
            } else {
                categoriasPorProducto = new ArrayList<Integer>();

                if (infoProducto.moveToFirst()) {

                    do {
                        // Column 2 is idCategoria, following CREATE_TABLE's column order.
                        categoriasPorProducto.add(infoProducto.getInt(2));

                    } while (infoProducto.moveToNext());
                }
            }
        } catch (SQLiteException sQLiteException) {
            Log.wtf("", "" + ((sQLiteException != null) ? sQLiteException.getMessage() : "SQLiteException"));
            categoriasPorProducto = null;

        } catch (NullPointerException npe) {
            Log.wtf("", "" + ((npe != null) ? npe.getMessage() : "NullPointerException"));
            categoriasPorProducto = null;

        } catch (Exception e) {
            Log.wtf("", "" + ((e != null) ? e.getMessage() : "Exception"));
            categoriasPorProducto = null;
        } finally {
            // Only the cursor is closed; db stays open because the caller owns it in DAOUTILS use.
            if (infoProducto != null) {
                infoProducto.close();
            }
        }

        return categoriasPorProducto;
    }
}
