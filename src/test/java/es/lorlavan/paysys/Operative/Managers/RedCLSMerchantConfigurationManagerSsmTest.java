/*
 * Checks RedCLSMerchantConfigurationManager's user-and-password calls against the StandInServer,
 * which is started once for the class, with environment 0 and the licence set before each test.
 * Login responses are checked down to merchant, terminal, user and session. A second login with
 * the same credentials must open a new session. A password change is followed by logins with the
 * new and the old password. updateSession is checked through the renewal count SsmStandIn keeps
 * for each session id, and a lost network is simulated through Robolectric's ConnectivityManager
 * shadow.
 */
package es.lorlavan.paysys.Operative.Managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import es.lorlavan.paysys.Operative.DTO.RedCLSChangePassData;
import es.lorlavan.paysys.Operative.DTO.RedCLSLoginData;
import es.lorlavan.paysys.Operative.RedCLSConfigurationLibrary;
import es.lorlavan.paysys.clientServicesSSM.RedCLSLoginSsmResponse;
import es.lorlavan.paysys.clientServicesSSM.RedCLSMerchantData;
import es.lorlavan.paysys.standin.SsmStandIn;
import es.lorlavan.paysys.standin.StandInServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * SSM sign-in jobs as an app calls them, against the HTTPS stand-in (users comercio1/Clave1234 and
 * comercio4/Clave3456, whose password the change test changes, are the stand-in's own data). Each test starts on a device with no stored enrolment.
 */
@RunWith(RobolectricTestRunner.class)
public class RedCLSMerchantConfigurationManagerSsmTest {

	private Context ctx;

	/**
	 * The server runs for every test of the class; what each test sets up afresh is only the
	 * Context and the static library settings in entorno.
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

	@Test
	public void loginPrimeraVezEnrolaYDevuelveComerciosTerminalesYSesion() {
		// First login on a device with no stored enrolment. The response must hold one merchant
		// with two terminals, and the first terminal's user must carry the same JSESSIONID as the
		// response itself.
		RedCLSLoginSsmResponse r = RedCLSMerchantConfigurationManager.login(new RedCLSLoginData(ctx, "comercio1", "Clave1234"));

		assertEquals(Integer.valueOf(0), r.getCode());
		assertEquals(1, r.getMerchantList().size());
		RedCLSMerchantData comercio = r.getMerchantList().get(0);
		assertEquals("999008881", comercio.getFuc());
		assertEquals(2, comercio.getTerminalList().size());
		RedCLSTerminalData tpv = comercio.getTerminalList().get(0);
		assertEquals("1", tpv.getTerminal());
		assertEquals(2, tpv.getType());
		// The second terminal's first service code must be 100301.
		assertEquals("100301", comercio.getTerminalList().get(1).getServices().get(0));
		assertTrue(r.getJsession().startsWith("JSESSIONID="));
		assertEquals(r.getJsession(), tpv.getUser().getJsession());
		assertEquals("comercio1", tpv.getUser().getName());
	}

	@Test
	public void loginYaEnroladoHaceSoloLogin() {
		// Two logins in a row with the same credentials: both succeed, and the second opens a
		// session whose id differs from the first.
		RedCLSLoginSsmResponse primero = RedCLSMerchantConfigurationManager.login(new RedCLSLoginData(ctx, "comercio1", "Clave1234"));
		RedCLSLoginSsmResponse segundo = RedCLSMerchantConfigurationManager.login(new RedCLSLoginData(ctx, "comercio1", "Clave1234"));

		assertEquals(Integer.valueOf(0), primero.getCode());
		assertEquals(Integer.valueOf(0), segundo.getCode());
		assertEquals("999008881", segundo.getMerchantList().get(0).getFuc());
		assertNotEquals(primero.getJsession(), segundo.getJsession());
	}

	@Test
	public void loginDemoSinServidor() {
		// Takes no credentials and no Context, yet answers code 0 with demo merchant 777888991,
		// terminal 1.
		RedCLSLoginSsmResponse r = RedCLSMerchantConfigurationManager.loginDemo();

		assertEquals(Integer.valueOf(0), r.getCode());
		assertEquals("777888991", r.getMerchantList().get(0).getFuc());
		assertEquals("1", r.getMerchantList().get(0).getTerminalList().get(0).getTerminal());
	}

	@Test
	public void cambioDeContrasenaYLoginConLaNueva() {
		// Changes comercio4's password from Clave3456 to Nueva3456. Afterwards the new one logs in
		// to merchant 999008884, and the old one is refused with 12, the same code a wrong
		// password gets.
		RedCLSChangePassData cambio = new RedCLSChangePassData(ctx, "comercio4", "Clave3456", "Nueva3456");
		assertEquals(Integer.valueOf(0), RedCLSMerchantConfigurationManager.changePass(cambio).getCode());

		RedCLSLoginSsmResponse conNueva = RedCLSMerchantConfigurationManager.login(new RedCLSLoginData(ctx, "comercio4", "Nueva3456"));
		assertEquals(Integer.valueOf(0), conNueva.getCode());
		assertEquals("999008884", conNueva.getMerchantList().get(0).getFuc());
		RedCLSLoginSsmResponse conVieja = RedCLSMerchantConfigurationManager.login(new RedCLSLoginData(ctx, "comercio4", "Clave3456"));
		assertEquals(Integer.valueOf(12), conVieja.getCode());
	}

	@Test
	public void updateSessionRenuevaLaSesionDelLogin() {
		RedCLSLoginSsmResponse r = RedCLSMerchantConfigurationManager.login(new RedCLSLoginData(ctx, "comercio1", "Clave1234"));

		RedCLSQueryManager.updateSession(ctx);

		assertEquals(1, SsmStandIn.renovaciones(r.getJsession()));
	}

	@Test
	public void contrasenaIncorrectaSeRechaza() {
		RedCLSLoginSsmResponse r = RedCLSMerchantConfigurationManager.login(new RedCLSLoginData(ctx, "comercio1", "Mala0000"));

		assertEquals(Integer.valueOf(12), r.getCode());
		// A refused login carries no merchant list, so a caller must check getCode before reading
		// the list.
		assertNull(r.getMerchantList());
	}

	@Test
	public void sinConexionDa1004() {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The shadow makes the active network a disconnected WiFi, so login must end with 1004
		// rather than reach the server.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));

		RedCLSLoginSsmResponse r = RedCLSMerchantConfigurationManager.login(new RedCLSLoginData(ctx, "comercio1", "Clave1234"));

		assertEquals(Integer.valueOf(1004), r.getCode());
	}
}
