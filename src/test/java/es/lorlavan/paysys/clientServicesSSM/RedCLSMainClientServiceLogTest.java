/*
 * Uploads a log file through RedCLSMainClientService.sendSSMPetition with SEND_LOG, which writes
 * its outcome into a RedCLSChangePassSsmResponse. The first test logs in so that the HTTP client
 * holds session cookies, then writes a two-line file under PaySys on external storage. It expects
 * code 0 and the received byte count. The second test clears the cookie store, so the request
 * carries no session and the HTTP failure becomes code 41.
 */
package es.lorlavan.paysys.clientServicesSSM;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Environment;

import es.lorlavan.paysys.Operative.DTO.RedCLSLoginData;
import es.lorlavan.paysys.Operative.Managers.RedCLSMerchantConfigurationManager;
import es.lorlavan.paysys.Operative.RedCLSConfigurationLibrary;
import es.lorlavan.paysys.Utils.RedCLSHttpPetition;
import es.lorlavan.paysys.standin.StandInServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Log upload (SEND_LOG): the fixed log file goes to /logTer in the session the login opened.
 */
@RunWith(RobolectricTestRunner.class)
public class RedCLSMainClientServiceLogTest {

	private Context ctx;

	/**
	 * The server is started once for the class and shared by both tests.
	 */
	@BeforeClass
	public static void servidor() throws Exception {
		StandInServer.start();
	}

	@Before
	public void entorno() {
		ctx = RuntimeEnvironment.getApplication();
		RedCLSConfigurationLibrary.setiEntorno(0);
		RedCLSConfigurationLibrary.setAppLicense("LIC-DEV-PAYSYS-0001");
	}

	private RedCLSGenericLibraryData datosLog() {
		// Only generateXML is overridden. Its fixed XML names the FUC and the terminal that go
		// with the log.
		RedCLSGenericLibraryData datos = new RedCLSGenericLibraryData() {
			@Override
			public String generateXML() {
				return "<logTer><fuc>999008881</fuc><terminal>1</terminal></logTer>";
			}
		};
		datos.setContext(ctx);
		return datos;
	}

	@Test
	public void subidaDelLogEnLaSesion() throws Exception {
		RedCLSMerchantConfigurationManager.login(new RedCLSLoginData(ctx, "comercio1", "Clave1234"));
		File dir = new File(Environment.getExternalStorageDirectory(), "PaySys");
		dir.mkdirs();
		// The file holds 16 bytes, "linea 1\n" and "linea 2\n" at 8 each, which is the count the
		// expected description repeats.
		Files.write(new File(dir, "log_paysys_777888991-1-2_2.log").toPath(), "linea 1\nlinea 2\n".getBytes(StandardCharsets.UTF_8));

		RedCLSChangePassSsmResponse r = new RedCLSChangePassSsmResponse();
		RedCLSMainClientService.sendSSMPetition(datosLog(), r, RedCLSMainClientService.SEND_LOG);

		assertEquals(Integer.valueOf(0), r.getCode());
		assertEquals("Log recibido: 16 bytes", r.getDesc());
	}

	@Test
	public void respuestaHttpDistintaDe200Da41() {
		// Sin sesion abierta el servidor responde 401
		RedCLSHttpPetition.getClienteHttp().getCookieStore().clear();

		RedCLSChangePassSsmResponse r = new RedCLSChangePassSsmResponse();
		RedCLSMainClientService.sendSSMPetition(datosLog(), r, RedCLSMainClientService.SEND_LOG);

		// The 401 becomes code 41, with the HTTP status carried in the description.
		assertEquals(Integer.valueOf(41), r.getCode());
		assertEquals("ERROR: HTTP Error CODE:401", r.getDesc());
	}
}
