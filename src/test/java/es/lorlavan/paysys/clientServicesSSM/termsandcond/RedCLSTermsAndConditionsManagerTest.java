/*
 * Checks RedCLSTermsAndConditionsManager after an autoLogin, which takes only a user name.
 * dameListaComerciosSinAceptar reduces the login's merchant list to the FUCs whose terms are not
 * accepted. The second test queries the versions, accepts the version found for one FUC, and
 * queries again. Before acceptance there is no acceptance date; afterwards there is one. The login
 * response is passed to each manager call.
 */
package es.lorlavan.paysys.clientServicesSSM.termsandcond;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import es.lorlavan.paysys.Operative.Managers.RedCLSMerchantConfigurationManager;
import es.lorlavan.paysys.Operative.RedCLSConfigurationLibrary;
import es.lorlavan.paysys.clientServicesSSM.RedCLSLoginTransAutoLoginData;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.RedCLSLoginTransLoginResponse;
import es.lorlavan.paysys.standin.StandInServer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RedCLSTermsAndConditionsManagerTest {

    @Test
    public void dameListaComerciosSinAceptar() throws Exception {
        // There is no @Before in this class, so each test starts the server and sets environment 0
        // itself.
        StandInServer.start();
        RedCLSConfigurationLibrary.setiEntorno(0);
        Context ctx = RuntimeEnvironment.getApplication();
        RedCLSLoginTransLoginResponse login = RedCLSMerchantConfigurationManager.autoLogin(ctx, new RedCLSLoginTransAutoLoginData(ctx, "comercio2"));

        List<String> sinAceptar = RedCLSTermsAndConditionsManager.dameListaComerciosSinAceptar(login.getMerchantList());
        // For comercio2, only one of its FUCs is expected to lack acceptance.
        assertEquals(List.of("999008882"), sinAceptar);
    }

    @Test
    public void consultaYAceptacionDeTerminos() throws Exception {
        StandInServer.start();
        RedCLSConfigurationLibrary.setiEntorno(0);
        Context ctx = RuntimeEnvironment.getApplication();
        RedCLSLoginTransLoginResponse login = RedCLSMerchantConfigurationManager.autoLogin(ctx, new RedCLSLoginTransAutoLoginData(ctx, "comercio1"));

        RedCLSTermsAndCondQueryVersionResponse antes = RedCLSTermsAndConditionsManager.queryTermsVersions(ctx,
                new RedCLSTermsAndCondQueryVersionData("comercio1"), login);
        assertEquals(0, antes.getCode());
        RedCLSTermsAndCondQueryVersionResponse.listadoTerminos terminos = antes.getListadoHistorico().get(0);
        assertEquals("999008881", terminos.getFuc());
        // A null acceptance date marks terms that are not yet accepted.
        assertNull(terminos.getFechaAceptacion());

        // The acceptance names the FUCs, the user and the version read from the query, so it
        // accepts exactly the version that was offered.
        RedCLSTermsAndCondAcceptPetitionResponse aceptacion = RedCLSTermsAndConditionsManager.aceptTerms(ctx,
                new RedCLSTermsAndCondAcceptPetitionData(List.of("999008881"), "comercio1", terminos.getVersionTYC()), login);
        assertEquals(0, aceptacion.getCode());

        RedCLSTermsAndCondQueryVersionResponse despues = RedCLSTermsAndConditionsManager.queryTermsVersions(ctx,
                new RedCLSTermsAndCondQueryVersionData("comercio1"), login);
        // The same query now returns a date for that FUC, which shows the acceptance was stored.
        assertNotNull(despues.getListadoHistorico().get(0).getFechaAceptacion());
    }
}
