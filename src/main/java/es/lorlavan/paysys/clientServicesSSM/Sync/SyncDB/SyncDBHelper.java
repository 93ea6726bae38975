/*
 * Creates and versions the local SQLite database through SQLiteOpenHelper. The helper calls
 * onCreate when the database file does not exist, and onUpgrade when the stored version is lower
 * than DATABASE_VERSION. onCreate builds four tables in sequence — DataCategorias, DataProductos,
 * ProductosCategorias from ProductosCategoriasDAO.CREATE_TABLE, and Ventas — each followed by its
 * indexes, all inside one try block. onUpgrade only logs and runs no SQL, so an existing database
 * keeps the schema it was first created with. ProductosCategoriasDAO builds an instance of this
 * helper and fetches readable or writable handles from it.
 */
package es.lorlavan.paysys.clientServicesSSM.Sync.SyncDB;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class SyncDBHelper extends SQLiteOpenHelper {

    public static String TAG = SyncDBHelper.class.getName();
    public static final String DATABASE_NAME="bkproductosredsys";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on devices with an older file.
     * Because onUpgrade runs no SQL, schema changes made in onCreate reach only databases created
     * from scratch.
     */
    public static final int DATABASE_VERSION=4;

    public SyncDBHelper(Context context){
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Statements run in order inside one try. A SQLiteException at any of them, such as a
        // CREATE INDEX without IF NOT EXISTS meeting an existing index, skips every later
        // statement. The catch only logs and onCreate returns normally, so the tables after that
        // point are not created.
        try {
            //================================================================================
            //TABLA DataCategorias
            db.execSQL(
                        "CREATE TABLE IF NOT EXISTS DataCategorias (" +
                            "INDAUTO INTEGER PRIMARY KEY AUTOINCREMENT, " +
                            "idCategoria INTEGER, " +
                            "nombre TEXT, " +
                            "descripcion TEXT, " +
                            "codIdioma INTEGER, " +
                            "ivaDef INTEGER, " +
                            "catPadre INTEGER, " +
                            "catDef INTEGER, " +
                            "flagLogica INTEGER, " +
                            "fuc TEXT" +
                        ")"
            );
            //indices
            db.execSQL("CREATE UNIQUE INDEX primarykeyCategorias ON DataCategorias(INDAUTO)");
            // A plain index, not unique, so several rows may share an idCategoria, for example the
            // same category for different fuc values.
            db.execSQL("CREATE INDEX extrakeyCategorias ON DataCategorias(idCategoria)");

            //================================================================================
            //DataProductos
            db.execSQL("CREATE TABLE IF NOT EXISTS DataProductos ( " +
                            "INDAUTO INTEGER PRIMARY KEY AUTOINCREMENT, " +
                            "idProducto INTEGER, " +
                            "fuc TEXT, " +
                            "nombre TEXT, " +
                            "descripcion TEXT, " +
                            "refProducto TEXT, " +
                            "idTipoMedida INTEGER, " +
                            "importe DOUBLE, " + //DECIMAL
                            "codMoneda INTEGER, " +
                            "codIdioma INTEGER, " +
                            "impOferta DOUBLE, " + //DECIMAL
                            "porcentDescuento DOUBLE, " + //DECIMAL
                            "pais INTEGER, " +
                            "iva INTEGER, " +
                            "urlImagen TEXT, " +
                            "img64 TEXT, " +
                            "flagLogica INTEGER, " +
                            "idCategoria INTEGER, " +
                            "idCategoriaNew INTEGER" +
                            "); ");

            //indices
            db.execSQL("CREATE UNIQUE INDEX primarykeyProductos ON DataProductos(INDAUTO)");
            // As for categories, idProducto is indexed but not unique, so the same product id can
            // appear in several rows.
            db.execSQL("CREATE INDEX extrakeyProductos ON DataProductos(idProducto)");

            //================================================================================
            //Tabla intermedia que relaciona entre si cada producto con sus correspondientes categorías
            db.execSQL(ProductosCategoriasDAO.CREATE_TABLE);

            //================================================================================
            //TABLA VENTAS
            db.execSQL("CREATE TABLE IF NOT EXISTS Ventas (" +
                    "INDAUTO INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "fuc TEXT, " +
                    "idVenta INTEGER," +
                    "part INTEGER, " +
                    "terminal INTEGER, " +
                    "orden TEXT, " +
                    "tipo INTEGER, " +
                    "fechaVenta TIMESTAMP, " +
                    "estado TEXT, "+
                    "sistema_procesa TEXT"+
                    "    , moneda INTEGER, " +
                    "importe_inicial DOUBLE, " +
                    "importe_sinIva DOUBLE, " +
                    "descuento DOUBLE, " +
                    "importe_propina DOUBLE, " +
                    "importe_final DOUBLE, " +
                    "ipOperacion TEXT, " +
                    "latitud DOUBLE, " +
                    "longitud DOUBLE, " +
                    "flagLogica INTEGER, " +
                    "serialProds TEXT);");

            //indices
            db.execSQL("CREATE UNIQUE INDEX primarykeyVentas ON Ventas(INDAUTO)");
            // idVenta is indexed but not unique, so inserting a sale twice gives two rows.
            db.execSQL("CREATE INDEX extrakeyVentas ON Ventas(idVenta)");
            // The fechaVenta index serves lookups and ordering by sale time.
            db.execSQL("CREATE INDEX tstampkeyVentas ON Ventas(fechaVenta)");

            //================================================================================

            Log.wtf(TAG, "Creada correctamente BBDD: "+DATABASE_NAME);

        } catch(SQLiteException e){
            Log.wtf(TAG, "Error al crear BBDD: "+DATABASE_NAME);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // For example, an upgrade from 1 to 4 matches neither branch, because the first needs
        // newVersion 2 and the second needs oldVersion of at least 2, so nothing is logged. An
        // upgrade from 3 to 4 takes the second branch and logs the version-3 message. In every
        // case no table is altered.
        if (oldVersion==1 && newVersion==2){
            try {
                Log.wtf(TAG, "BBDD actualizada correctamente a versión-2");
            } catch (SQLiteException e) {
                Log.wtf(TAG, "Error BBDD al actualizar a versión-2 :"+e.getMessage());
            }
        }else if (oldVersion>=2 && newVersion>=3){
            try {
                Log.wtf(TAG, "BBDD actualizada correctamente a versión-3");
            } catch (SQLiteException e) {
                Log.wtf(TAG, "Error BBDD al actualizar a versión-3 :"+e.getMessage());
            }
        }
    }
}
