/*
 * Writes log entries to files under sistpv/log on external storage, by two independent paths. The
 * first is writeLog, which goes through writeEntryToFile. It builds a grade*time*name*message
 * record and encrypts it when a LoggerCipherKey is given. It writes the record to a per-key,
 * per-weekday file, appending to that file if it was modified within 24 hours and otherwise
 * overwriting it with a device-info header. The second is writeToFile, which appends timestamped
 * lines to MMdd-named daily files. It does nothing until activateFileLogs has stored the shared
 * static context, which buildDeviceInfo also reads.
 */
package es.lorlavan.paysys.logger;

import android.app.Activity;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import es.lorlavan.paysys.Operative.RedCLSConfigurationLibrary;
import es.lorlavan.paysys.Utils.RedCLSTimeUtil;
import es.lorlavan.paysys.clientServicesSSM.RedCLSClientServicesSSMUtils;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

public class Logger {


    //------- privates -------

    private static Context logContext;

    /**
     * A null grade defaults to WARNING. Returns true only when the record reached the file; every
     * failure is logged to logcat and reported as false.
     */
    public static final boolean writeLog (String nombre, String grado, String cadenaLog, LoggerCipherKey key){
        if (grado==null) grado="WARNING";
        return writeEntryToFile(nombre,grado,cadenaLog,key);
    }

    private static boolean writeEntryToFile (String nombre, String grado, String cadenaLog, LoggerCipherKey key){
        String tiempo = null;
        String baseCadena;
        RedCLSTimeUtil mRedCLSTimeUtil = new RedCLSTimeUtil(1);
        String keyId;
        // Polls until a non-null timestamp is available, so the call blocks for as long as
        // getFormattedDate keeps returning null.
        while (tiempo==null){
            tiempo = mRedCLSTimeUtil.getFormattedDate();
        }
        baseCadena=grado+"*"+tiempo+"*"+nombre+"*"+cadenaLog;
        String textoCifrado=baseCadena;
        // With a key, the whole record is replaced by its ciphertext, and a cipher failure (null)
        // aborts before any file is touched.
        if (key!=null){
            textoCifrado = key.cipher(baseCadena);
            if (textoCifrado == null){
                Log.d("Logger","Se ha producido un error en el LOGGER a la hora de cifrar el mensaje");
                return false;
            }
            keyId=key.getKeyId();
        } else keyId="N";
        String aGuardar = "\n"+keyId+"*"+textoCifrado;
        // se guarda en un fichero log_mpos_<keyId>_<dia de la semana>.log
        try {
            int numLog;
            Calendar calendar = Calendar.getInstance();
            // DAY_OF_WEEK runs 1 (Sunday) to 7, so numLog-1 gives 0..6; on a Monday with no key
            // the file is log_mpos_N_1.log. The same name recurs each week, which is why the age
            // check below decides between overwriting and appending.
            numLog = calendar.get(Calendar.DAY_OF_WEEK);
            File carpetaLog = new File(Environment.getExternalStorageDirectory(), "/sistpv/log");
            if (!carpetaLog.exists()) {
                carpetaLog.mkdirs();
            }
            File file = new File(carpetaLog, "log_mpos_"+keyId+"_"+String.valueOf(numLog-1)+".log");
            boolean append = false;
            if (!file.exists()) {//si no existe se crea un "nuevo log.."
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    Log.wtf("Logger","Error IOException al crear fichero en Log WriteFile: "+e.getMessage());
                    return false;
                } catch (Exception e2){
                    Log.wtf("Logger","Error generico al crear fichero en Log WriteFile"+e2.getMessage());
                    return false;
                }
            }
            else {//si existe se comprueba la fecha, si tiene menos de 24hs, ok para seguir escribiendo
                long tiempoCreacion = file.lastModified();
                Date dCreacion = new Date(tiempoCreacion);
                Date ahora = new Date();
                // The hours are computed in integer arithmetic before becoming a float, so 24h59m
                // yields 24, which is not above 24 and still appends, while 25h yields 25 and
                // overwrites.
                long diffInSec = (ahora.getTime()-dCreacion.getTime() )/ (1000);
                float horasDesdeModificacion = diffInSec/60/60;
                float horasMaximas = 24;
                if (horasDesdeModificacion>horasMaximas) append=false;
                else append=true;
            }
            FileWriter fichero = null;
            try {
                // With append false, FileWriter truncates the file, discarding the previous week's
                // entries for this weekday.
                fichero = new FileWriter(file,append);
            } catch (IOException e) {
                Log.d("Logger","Error IOException creando filewriter en Log WriteFile"+e.getMessage());
                try {
                    if( null != fichero )
                        fichero.close();
                } catch (Exception e2) {
                }
                return false;
            } catch (Exception e2){
                Log.d("Logger","Error generico creando filewriter en Log WriteFile"+e2.getMessage());
                try {
                    if( null != fichero )
                        fichero.close();
                } catch (Exception e3) {
                }
                return false;
            }
            // Try-with-resources closes the BufferedWriter and with it the FileWriter, flushing
            // the entry.
            try (BufferedWriter bfchero = new BufferedWriter(fichero))
            {
                if (!append){
                    // The header goes only at the start of a new or truncated file. Because
                    // aGuardar starts with a newline, the header stays on its own line, above the
                    // first record.
                    aGuardar = buildDeviceInfo(logContext)+aGuardar;
                }
                bfchero.write(aGuardar);
            } catch (IOException e) {
                Log.d("Logger","Error IOException escribiendo en Log WriteFile"+e.getMessage());
                return false;
            } catch (Exception e2){
                Log.d("Logger","Error generico escribienddo en Log WriteFile"+e2.getMessage());
                return false;
            }
        } catch(Throwable e) {
            Log.d("Logger","Capturada exception Throwable en WriteFile");
            return false;
        }
        return true;
    }



    /**
     * Must be called before writeToFile has any effect, and before writeEntryToFile builds a
     * header.
     */
    public static void activateFileLogs (Context context){
        logContext = context;
    }

    /**
     * Silently drops the message while no context is set. Without write permission it asks for it
     * only when the context is an Activity, and the current message is not kept.
     */
    public static void writeToFile(String logMessage) {
        if (logContext != null) {
            try {
                if (!RedCLSiTPVPCUtils.hasWritePerms(logContext)) {
                    if (logContext instanceof Activity)
                        ActivityCompat.requestPermissions((Activity) logContext,
                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                            225);
                }else{
                    Log.i("Mensaje","Se tiene permiso para leer!");

                    SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    // Only files whose names end in libmPOSLog.tra count as daily logs; listFiles
                    // returns null if the folder is missing, which is handled as zero files.
                    File[] files = new File(Environment.getExternalStorageDirectory(), "sistpv/log").listFiles((dir, name) -> name.endsWith("libmPOSLog.tra"));
                    File file = null;
                    SimpleDateFormat mSimpleDateFormat2 = new SimpleDateFormat("MMdd", Locale.getDefault());
                    Date dateTime = new Date();

                    if (files!=null && files.length>1) {
                        // Sorts oldest first by last-modified time, so files[0] is the file
                        // deleted when there are too many.
                        Arrays.sort(files, new Comparator() {
                            public int compareByLastModified(File o1, File o2) {
                                long diff = o1.lastModified() - o2.lastModified();
                                if (diff > 0) {
                                    return 1;
                                }
                                else if (diff == 0) {
                                    return 0;
                                } else {
                                    return -1;
                                }
                            }
                            @Override
                            public int compare(Object o1, Object o2) {
                                return compareByLastModified((File) o1, (File) o2);
                            }
                        });
                    }

                    // With 1 to 6 files, today's file is the one starting with the MMdd date, e.g.
                    // 0314libmPOSLog.tra on 14 March; if it is absent, one is created. With 7 or
                    // more files, the oldest is removed first, and if that delete fails, the
                    // message is dropped.
                    switch (files == null ? 0 : files.length) {
                        case 0:
                            file = getDailyLogFile();
                            break;
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                            for(File f : files){
                                if (f.getName().startsWith(
                                        mSimpleDateFormat2.format(dateTime))) {
                                    file = f;
                                    break;
                                }
                            }
                            if (file==null) file = getDailyLogFile();
                            break;
                        default:
                            boolean deleted = files[0].delete();
                            if (deleted) file = getDailyLogFile();

                            break;
                    }
                    if (file != null) {
                        try (BufferedWriter buf = new BufferedWriter(
                                new FileWriter(file, true))) {
                            buf.write("[" + mSimpleDateFormat.format(dateTime) + "] : "
                                    + logMessage + "\n");
                        }

                        // Asks the media scanner to index the file so it shows up to other apps.
                        MediaScannerConnection.scanFile(logContext, new String[]{
                                file.toString()}, null, null);
                    }
                }
            } catch (IOException e) {
                Log.e("Logger", "Unable to log exception to file.");
            }
        }
    }

    /**
     * Returns today's MMdd file, creating it if needed; if it already exists, createNewFile
     * returns false and the existing file is returned for appending. The internal files directory
     * is used only when the external storage directory is null.
     */
    private static File getDailyLogFile() {
        File file;
        try {
            SimpleDateFormat mSimpleDateFormat2 = new SimpleDateFormat("MMdd", Locale.getDefault());
            Date dateTime = new Date();
            File temp;
            File sdcard = Environment.getExternalStorageDirectory();
            if (sdcard == null) temp = logContext.getFilesDir();
            else temp = sdcard;
            File folder = new File(temp, "sistpv/log/");
            if (!folder.exists()) {
                boolean success = folder.mkdirs();
                if (!success) {
                    System.out.println("was not successful.");
                }
            }
            file = new File(folder, mSimpleDateFormat2.format(dateTime) + "libmPOSLog.tra");
            boolean isCreated = file.createNewFile();
            // The header for a brand-new file is written through writeToFile, which selects
            // today's file again and appends the header before the caller's message.
            if (isCreated) {
                writeToFile(buildDeviceInfo(logContext));
            }
        } catch (IOException e) {
            // A null result makes writeToFile skip the write.
            file = null;
        }
        return file;
    }

    /**
     * Builds a single line with no trailing newline; in writeToFile the line ending comes from
     * that method's own "\n".
     */
    private static String buildDeviceInfo(Context context) {
        return "Version kernel: " + System.getProperty("os.version") +
                " - Release: " + Build.VERSION.RELEASE +
                " - Dispositivo: " + Build.DEVICE +
                " - Modelo: " + Build.MODEL +
                " - Producto: " + Build.PRODUCT +
                " - Marca: " + Build.BRAND +
                " - CPU_ABI: " + android.os.Build.CPU_ABI +
                " - CPU_ABI2: " + android.os.Build.CPU_ABI2 +
                " - Hardware: " + android.os.Build.HARDWARE +
                " - Id: " + android.os.Build.ID +
                " - Fabricante: " + android.os.Build.MANUFACTURER +
                " - User: " + android.os.Build.USER +
                " - Host: " + android.os.Build.HOST +
                " - App Version: " + RedCLSClientServicesSSMUtils.getVerApp(context) +
                " - SDK Version: " + RedCLSConfigurationLibrary.getVerSdk();
    }

}
