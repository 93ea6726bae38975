/*
 * Robolectric tests of the file logger, checked only through the files it leaves under sistpv/log
 * on external storage. With the storage permission granted, writeToFile appends to a journal named
 * after the month and day, and writeLog writes to a log numbered by weekday. That log line is
 * TDES-ciphered with a key's passphrase when a key is given and stays plain when it is null.
 * Without the permission nothing is written and no exception is thrown. When the journal rotates,
 * the oldest journals are dropped and the ciphered logs are kept.
 */
package es.lorlavan.paysys.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;

import es.lorlavan.paysys.Operative.Managers.RedCLSTerminalData;
import es.lorlavan.paysys.Utils.RedCLSCifradoUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

	@After
	public void sinLogs() {
		// The log context is static: later tests run in other applications without the permission
		Logger.activateFileLogs(null);
	}

	@Test
	public void escribeEnElFicheroDeLogYLaLineaCifradaSeDescifraConLaMismaClave() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		File carpeta = new File(Environment.getExternalStorageDirectory(), "sistpv/log");

		Logger.activateFileLogs(app);
		Logger.writeToFile("inicio de operativa");
		// The journal for 15 March is 0315libmPOSLog.tra; the test rebuilds that name from the
		// current date.
		String dia = new SimpleDateFormat("MMdd", Locale.getDefault()).format(new Date());
		String diario = new String(Files.readAllBytes(new File(carpeta, dia + "libmPOSLog.tra").toPath()), StandardCharsets.UTF_8);
		assertTrue(diario, diario.contains("] : inicio de operativa\n"));

		RedCLSTerminalData terminal = new RedCLSTerminalData("777888991", null, null, null, 978, null, null, null,
				Arrays.asList("100101"), null, "1", null, "COMERCIO", 2, null, "clave", "EUR", null, null, null, "claveTerminal");
		assertTrue(Logger.writeLog("RedCLSPinPadManager", "INFO", "pago aprobado", new LoggerCipherKey(terminal, "secreto")));

		// DAY_OF_WEEK runs from 1 (Sunday) to 7, so the file number runs from 0 to 6; on a
		// Wednesday (4) the file ends in _3.log.
		int numLog = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
		String log = new String(Files.readAllBytes(new File(carpeta, "log_mpos_777888991-1-2_" + numLog + ".log").toPath()), StandardCharsets.UTF_8);
		// Taking only the text after the last prefix and its asterisk means just the line written
		// above is deciphered.
		String cifrado = log.substring(log.lastIndexOf("\n777888991-1-2*") + "\n777888991-1-2*".length());
		// The same passphrase handed to LoggerCipherKey deciphers the line, and its fields are
		// split on '*'; field 1 is not checked.
		String[] campos = RedCLSCifradoUtil.decipherTdes(cifrado, "secreto").split("\\*");
		assertEquals(Arrays.asList("INFO", "RedCLSPinPadManager", "pago aprobado"), Arrays.asList(campos[0], campos[2], campos[3]));
	}

	@Test
	public void sinClaveSeGuardaLaLineaEnClaro() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Logger.activateFileLogs(app);
		assertTrue(Logger.writeLog("RedCLSPinPadManager", "INFO", "pago aprobado", null));

		int numLog = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
		// With no key, N stands in the file name where the terminal prefix would be.
		File fichero = new File(new File(Environment.getExternalStorageDirectory(), "sistpv/log"), "log_mpos_N_" + numLog + ".log");
		String log = new String(Files.readAllBytes(fichero.toPath()), StandardCharsets.UTF_8);
		assertTrue(log, log.endsWith("*RedCLSPinPadManager*pago aprobado"));
	}

	@Test
	public void sinPermisoConElContextoDeLaAplicacionNoSeEscribeNiFalla() {
		Logger.activateFileLogs(RuntimeEnvironment.getApplication());
		Logger.writeToFile("sin permiso");
		// No permission is granted in this test, so even the folder must not be created, and the
		// call above must return without throwing.
		assertTrue(!new File(Environment.getExternalStorageDirectory(), "sistpv/log").exists());
	}

	@Test
	public void conSieteDiariosSeBorranLosMasAntiguosYNoLosCifrados() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		File carpeta = new File(Environment.getExternalStorageDirectory(), "sistpv/log");
		carpeta.mkdirs();
		File cifrado = new File(carpeta, "log_mpos_N_0.log");
		// The ciphered log gets the oldest time of all (1 s); it must still survive, because
		// rotation only removes .tra journals.
		assertTrue(cifrado.createNewFile() && cifrado.setLastModified(1000));
		for (int i = 1; i <= 7; i++) {
			File diario = new File(carpeta, "010" + i + "libmPOSLog.tra");
			// Journals 0101 to 0107 get times of 2 s to 8 s, which makes 0101 the oldest and 0107
			// the newest.
			assertTrue(diario.createNewFile() && diario.setLastModified(1000 * (i + 1)));
		}

		Logger.activateFileLogs(app);
		Logger.writeToFile("rotacion");
		assertTrue(cifrado.exists());
		assertTrue(!new File(carpeta, "0101libmPOSLog.tra").exists());
		assertTrue(new File(carpeta, "0107libmPOSLog.tra").exists());
	}
}
