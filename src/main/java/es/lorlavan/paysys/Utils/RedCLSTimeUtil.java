package es.lorlavan.paysys.Utils;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * ***
 * 
 * FUNCION:
 * 
 * Proporciona las funcionalidades necesarias de tratamiento de datos de fecha y
 * sincronizaci&oacute;n.
 * 
 */

@SuppressLint("SimpleDateFormat")
public class RedCLSTimeUtil {

	/**
	 * The background sync sets this and every formatter clears it. Each synced time can therefore
	 * be formatted once, and getFormattedDate returns null until the next sync finishes.
	 * Volatile: callers poll getFormattedDate on their own thread until the sync thread sets it.
	 */
	static private volatile Date syncedDate;

	/**
	 * These formatters are shared statics, and SimpleDateFormat is not thread-safe, so concurrent
	 * use needs outside locking. They use the device zone until a sync task has set CET.
	 */
	static private SimpleDateFormat monthDayHourFormat = new SimpleDateFormat("MMddHH", Locale.US);
	static private SimpleDateFormat signTimeFormat = new SimpleDateFormat("ddMMyyHHmm", Locale.US);
	static private SimpleDateFormat fullTimeFormat = new SimpleDateFormat("yyyyMMdd HHmmss", Locale.US);
	static private SimpleDateFormat isoMillisFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S", Locale.US);
	static private SimpleDateFormat momentFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	static private SimpleDateFormat compactDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);

	static private SntpSyncTask syncTask;

	/**
	 * Selects the format in getFormattedDate: 0 gives MMddHH, 1 gives yyyy-MM-dd HH:mm:ss, 2 gives
	 * yyyyMMdd HHmmss, and 3 or any other value gives ddMMyyHHmm.
	 */
	private int mode;

	/****************************************************************************/
	/********************************* GETTERS **********************************/
	/****************************************************************************/

	public String getFormattedDate() {
		String date = null;
		// Null while a sync is running or after a formatter has used the last synced date.
		if (syncedDate != null) {
			switch (mode) {
			case 0:
				date = getCurrentMonthDayHour(syncedDate);
				break;
			case 1:
				date = getMoment(syncedDate);
				break;
			case 2:
				date = getCurrentTime(syncedDate);
				break;
			case 3:
				date = getCurrentTimeParaFirma(syncedDate);
				break;
			default:
				date = getCurrentTimeParaFirma(syncedDate);
				break;
			}
		}
		return date;
	}

	/****************************************************************************/
	/******************************* CONSTRUCTORES ******************************/
	/****************************************************************************/

	public RedCLSTimeUtil() {

	}

	/**
	 * Each construction starts a new sync and replaces the static task reference. The no-arg
	 * constructor starts none and leaves mode at 0.
	 */
	public RedCLSTimeUtil(int mode) {

		this.mode = mode;

		syncTask = new SntpSyncTask();
		// From Honeycomb on, execute() runs tasks one at a time. The thread pool lets this sync
		// run alongside other AsyncTasks.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					(Void[]) null);
		} else {
			syncTask.execute((Void[]) null);
		}
	}

	/****************************************************************************/
	/*********************** METODOS FUNCIONALES DEL FORM ***********************/
	/****************************************************************************/

	/**
	 * Devuelve la fecha sincronizada en formato MMddHH
	 * 
	 * @return String con formato de fecha
	 */
	public String getCurrentMonthDayHour(Date date) {

		// For example, 2 January at 03:04 formats as "010203".
		String result = monthDayHourFormat.format(date);

		// Once it has been used, this field is set to null again, forcing
		// the method to be used to update this field.
		syncedDate = null;

		return result;
	}

	/**
	 * Devuelve la fecha sincronizada en formato yyyy-MM-dd HH:mm:ss
	 * 
	 * @return String con formato de fecha
	 */
	public static String getMoment(Date date) {

		String result = momentFormat.format(date);

		// Once it has been used, this field is set to null again, forcing
		// the method to be used to update this field.
		syncedDate = null;

		return result;
	}

	/**
	 * Devuelve la fecha sincronizada en formato yyyyMMdd HHmmss
	 * 
	 * @return String con formato de fecha
	 */
	public static String getCurrentTime(Date date) {

		String result = fullTimeFormat.format(date);

		// Once it has been used, this field is set to null again, forcing
		// the method to be used to update this field.
		syncedDate = null;

		return result;
	}

	/**
	 * Devuelve la fecha sincronizada en formato ddMMyyHHmm
	 * 
	 * @return String con formato de fecha
	 */
	public static String getCurrentTimeParaFirma(Date date) {

		String result = signTimeFormat.format(date);

		// Once it has been used, this field is set to null again, forcing
		// the method to be used to update this field.
		syncedDate = null;

		return result;
	}
	
	/**
	 * For example, "2020-01-02 03:04:05.6" gives "02/01/2020 03:04:05". Unparsable input gives
	 * "00/00/00 00:00:00".
	 */
	public static String getFechaEntendibleSoap(String strFecha){
		Date fecha = null;
		try {
			
			fecha = isoMillisFormat.parse(strFecha);
		} catch (ParseException e) {
			Log.e("TimeUtil", e.getLocalizedMessage());
			return new String("00/00/00 00:00:00");
		}
		
		// The output formatter uses the device zone, while parsing uses CET once a sync has
		// started, so the hour can shift by the zone difference.
		SimpleDateFormat spf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		return spf.format(fecha);
	}
	
	public static String getFechaSoap(String strFecha){
		Date fecha = null;
		try {
			
			fecha = isoMillisFormat.parse(strFecha);
		} catch (ParseException e) {
			Log.e("TimeUtil", e.getLocalizedMessage());
			return new String("00/00/00");
		}
		
		SimpleDateFormat spf = new SimpleDateFormat("dd/MM/yyyy");
		return spf.format(fecha); 
	}
	
	/**
	 * Same result as getFechaSoap: the date part only, as dd/MM/yyyy.
	 */
	public static String getFechaCifrado(String strFecha) {
		Date fecha = null;
		try {
			fecha = isoMillisFormat.parse(strFecha);
		} catch (ParseException e) {
			Log.e("TimeUtil", e.getLocalizedMessage());
			return new String("00/00/00");
		}

		SimpleDateFormat spf = new SimpleDateFormat("dd/MM/yyyy");
		return spf.format(fecha);
	}
	
	public static String getHoraSoap(String strFecha){
		Date fecha;
		
		try {
			
			fecha = isoMillisFormat.parse(strFecha);
		} catch (ParseException e) {
			Log.e("TimeUtil", e.getLocalizedMessage());
			return new String("00:00");
		}
		
		SimpleDateFormat spf = new SimpleDateFormat("HH:mm");
		return spf.format(fecha);
	}
	
	/**
	 * Input is yyyyMMdd, so "20200102" gives "2020". On parse failure, the fixed string "2012" is
	 * returned rather than an error.
	 */
	public static String getAnoTimestamp(String fechaCompacta){
		Date fecha = null;
		try {
			
			fecha = compactDateFormat.parse(fechaCompacta);
		} catch (ParseException e) {
			Log.e("TimeUtil", e.getLocalizedMessage());
			return new String("2012");
		}
		
		SimpleDateFormat spf = new SimpleDateFormat("yyyy");
		return spf.format(fecha);
	}
	
	public static String getMesTimestamp(String fechaCompacta){
		Date fecha = null;
		try {
			
			fecha = compactDateFormat.parse(fechaCompacta);
		} catch (ParseException e) {
			Log.e("TimeUtil", e.getLocalizedMessage());
			return new String("11");
		}
		
		SimpleDateFormat spf = new SimpleDateFormat("MM");
		return spf.format(fecha);
	}
	
	public static String getDiaTimestamp(String fechaCompacta) {
		Date fecha = null;
		try {

			fecha = compactDateFormat.parse(fechaCompacta);
		} catch (ParseException e) {
			Log.e("TimeUtil", e.getLocalizedMessage());
			return new String("24");
		}

		SimpleDateFormat spf = new SimpleDateFormat("dd");
		return spf.format(fecha);
	}

	/**
	 * These Date overloads always format in the device zone, not CET.
	 */
	public static String getAnoTimestamp(Date fecha) {
		return new SimpleDateFormat("yyyy").format(fecha);
	}

	public static String getMesTimestamp(Date fecha) {
		return new SimpleDateFormat("MM").format(fecha);
	}

	public static String getDiaTimestamp(Date fecha) {
		return new SimpleDateFormat("dd").format(fecha);
	}

	/****************************************************************************/
	/******************************** METODOS SNTP *******************************/
	/****************************************************************************/

	class SntpSyncTask extends AsyncTask<Void, Void, Date> {

		private SntpClient sntpClient;
		private List<String> serverList = new ArrayList<String>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Only one server is listed. syncTime tries each server in order until one answers.
			serverList.add("nist1-lv.ustiming.org");

			// Cleared so that getFormattedDate returns null while this sync is in progress.
			syncedDate = null;

			// CET is applied to the shared formatters only here, so formatting before the first
			// sync uses the device zone.
			monthDayHourFormat.setTimeZone(TimeZone.getTimeZone("CET"));
			signTimeFormat.setTimeZone(TimeZone.getTimeZone("CET"));
			fullTimeFormat.setTimeZone(TimeZone.getTimeZone("CET"));
			isoMillisFormat.setTimeZone(TimeZone.getTimeZone("CET"));
			momentFormat.setTimeZone(TimeZone.getTimeZone("CET"));
			compactDateFormat.setTimeZone(TimeZone.getTimeZone("CET"));
		}

		@SuppressWarnings("deprecation")
		@Override
		protected Date doInBackground(Void... params) {
			return syncTime(params);
		}

		protected Date syncTime(Void... arg0) {
			sntpClient = new SntpClient();

			Boolean result = false;
			int i = 0;
			while (i < serverList.size() && !result) {
				result = sntpClient.requestTime(serverList.get(i));
				i++;
			}
			if (result) {
				// Date treats the value as milliseconds since the epoch.
				syncedDate = new Date(sntpClient.getNtpTime());
			} else {
				// Falls back to the device clock, so syncedDate is always set once the task runs.
				syncedDate = new Date(); // HORA.SINCRO.ERR=La Sincronización de la Hora
											// ha Fallado, usando hora del
											// dispositivo
			}

			return syncedDate;
		}

		@Override
		protected void onPostExecute(Date result) {
			// syncedDate was already set on the background thread, and nothing more is done with
			// the result here.
			finishSync(result);
		}

		protected void finishSync(Date result) {
			super.onPostExecute(result);
		}
	}

}
