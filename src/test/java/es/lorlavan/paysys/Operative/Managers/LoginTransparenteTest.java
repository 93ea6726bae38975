/*
 * Drives RedCLSMerchantConfigurationManager's transparent-login calls end to end against the
 * StandInServer, using the Robolectric application as Context. Most tests build on two helpers.
 * solicitar sends an access request for FUC, terminal 1. activar feeds the code LoginTransStandIn
 * issued for that request back through setActivationCode, so later calls such as loginWithoutUser,
 * addTerminal and disableLoginTrans run on an activated device. terminales checks that the first
 * merchant returned is FUC and counts its terminals. After the request and after activation, the
 * tests read the login state back through getCurrentLoginTransState.
 */
package es.lorlavan.paysys.Operative.Managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import es.lorlavan.paysys.Operative.RedCLSConfigurationLibrary;
import es.lorlavan.paysys.clientServicesSSM.LoginTransState;
import es.lorlavan.paysys.clientServicesSSM.RedCLSLoginTransAutoLoginData;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.RedCLSLoginTransLoginResponse;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.RedCLSLoginTransPetNuevoTerminal;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.RedCLSLoginTransSolicitudAccesoData;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.RedCLSLoginTransSolicitudAccesoResponse;
import es.lorlavan.paysys.standin.LoginTransStandIn;
import es.lorlavan.paysys.standin.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Transparent login as an app runs it, against the stand-in: access request, activation with the code
 * the merchant receives, login without user, autologin, another terminal, deactivation, password reminder.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTransparenteTest {

    /**
     * Merchant code every request uses; terminales also checks that the first merchant in a login
     * response carries it.
     */
    private static final String FUC = "999008881";
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        // The environment and licence are set through static calls, so every test sets them again
        // before any manager call.
        RedCLSConfigurationLibrary.setiEntorno(0);
        RedCLSConfigurationLibrary.setAppLicense("LIC-DEV-PAYSYS-0001");
        ctx = RuntimeEnvironment.getApplication();
    }

    /**
     * Sends an access request for terminal 1 with tipo 2. LoginTransStandIn keys the activation
     * code it issues on the returned getCodSolicitud.
     */
    private RedCLSLoginTransSolicitudAccesoResponse solicitar() {
        RedCLSLoginTransSolicitudAccesoData data = new RedCLSLoginTransSolicitudAccesoData(ctx);
        data.setFuc(FUC);
        data.setTerminal(1);
        data.setTipo(2);
        return RedCLSMerchantConfigurationManager.solicitudAcceso(ctx, data);
    }

    private RedCLSLoginTransLoginResponse activar() {
        String codigo = LoginTransStandIn.codigoActivacion(solicitar().getCodSolicitud());
        return RedCLSMerchantConfigurationManager.setActivationCode(codigo, ctx);
    }

    /**
     * Asserts the first merchant is FUC and returns its terminal count. A null merchant list
     * throws NullPointerException here, and an empty one IndexOutOfBoundsException, before any
     * count is returned.
     */
    private static int terminales(RedCLSLoginTransLoginResponse r) {
        assertEquals(FUC, r.getMerchantList().get(0).getFuc());
        return r.getMerchantList().get(0).getTerminalList().size();
    }

    @Test
    public void solicitudAcceso() {
        RedCLSLoginTransSolicitudAccesoResponse r = solicitar();
        assertEquals(0, r.getCode());
        assertNotNull(LoginTransStandIn.codigoActivacion(r.getCodSolicitud()));
        assertEquals(LoginTransState.SOLICITUD_ENVIADA, RedCLSMerchantConfigurationManager.getCurrentLoginTransState(ctx));
    }

    @Test
    public void setActivationCode() {
        RedCLSLoginTransSolicitudAccesoResponse s = solicitar();
        String codigo = LoginTransStandIn.codigoActivacion(s.getCodSolicitud());
        // The spaces around the code check that setActivationCode trims it: the stored
        // getActivationCode must equal the bare code.
        RedCLSLoginTransLoginResponse r = RedCLSMerchantConfigurationManager.setActivationCode(" " + codigo + " ", ctx);
        assertEquals(Integer.valueOf(0), r.getCode());
        assertEquals(1, terminales(r));
        assertTrue(r.getJsession().startsWith("JSESSIONID="));
        assertEquals(codigo, RedCLSMerchantConfigurationManager.getActivationCode());
        assertEquals(LoginTransState.CODIGO_ACTIVADO, RedCLSMerchantConfigurationManager.getCurrentLoginTransState(ctx));
    }

    @Test
    public void setActivationCodeIncorrecto() {
        solicitar();
        // This code was never issued, so the manager must answer 41 and leave the state short of
        // CODIGO_ACTIVADO.
        RedCLSLoginTransLoginResponse r = RedCLSMerchantConfigurationManager.setActivationCode("1234X", ctx);
        assertEquals(Integer.valueOf(41), r.getCode());
        assertNotEquals(LoginTransState.CODIGO_ACTIVADO, RedCLSMerchantConfigurationManager.getCurrentLoginTransState(ctx));
    }

    @Test
    public void loginWithoutUser() {
        activar();
        RedCLSLoginTransLoginResponse r = RedCLSMerchantConfigurationManager.loginWithoutUser(ctx);
        assertEquals(Integer.valueOf(0), r.getCode());
        assertEquals(1, terminales(r));
    }

    @Test
    public void addTerminal() {
        activar();
        // Adds terminal 2 for FUC. A fresh loginWithoutUser then lists two terminals: the
        // activated one plus the added one.
        assertEquals(0, RedCLSMerchantConfigurationManager.addTerminal(ctx, new RedCLSLoginTransPetNuevoTerminal(FUC, 2, 1)).getCode());
        assertEquals(2, terminales(RedCLSMerchantConfigurationManager.loginWithoutUser(ctx)));
    }

    @Test
    public void disableLoginTransRechazaElLogin() {
        activar();
        // Once login is disabled, a login without user must come back with code 24 and no merchant
        // list.
        RedCLSMerchantConfigurationManager.disableLoginTrans(ctx);
        RedCLSLoginTransLoginResponse r = RedCLSMerchantConfigurationManager.loginWithoutUser(ctx);
        assertEquals(Integer.valueOf(24), r.getCode());
        assertNull(r.getMerchantList());
    }

    @Test
    public void autoLogin() {
        RedCLSLoginTransLoginResponse r = RedCLSMerchantConfigurationManager.autoLogin(ctx, new RedCLSLoginTransAutoLoginData(ctx, "comercio1"));
        assertEquals(Integer.valueOf(0), r.getCode());
        assertEquals(1, terminales(r));
        assertTrue(r.getJsession().startsWith("JSESSIONID="));
    }

    @Test
    public void recordarPassword() {
        assertTrue(RedCLSMerchantConfigurationManager.recordarPassword(ctx, "comercio1"));
        assertFalse(RedCLSMerchantConfigurationManager.recordarPassword(ctx, "nadie"));
    }
}
