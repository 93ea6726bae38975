/*
 * Tests the virtual POS manager against StandInServer. Before each test, signIn logs in with an
 * app licence and merchant credentials and keeps the first merchant's terminal list, which the
 * tests index by position as the field comment describes. Link payments are requested with
 * peticionPaygold. pagoEnlace also opens the returned link to complete the customer's payment, so
 * that later date queries and refunds by order number find it. pedido() gives each test its own
 * order number.
 */
package es.lorlavan.paysys.Operative.Managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import es.lorlavan.paysys.Operative.DTO.RedCLSLoginData;
import es.lorlavan.paysys.Operative.RedCLSConfigurationLibrary;
import es.lorlavan.paysys.clientServicesSSM.RedCLSLoginSsmResponse;
import es.lorlavan.paysys.standin.StandInServer;

import java.net.URL;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RedCLSVirtualManagerTest {

    private Context context;
    /** Virtual POS terminals of the signed-in merchant: 1 SmartSys + Paygold, 2 Paygold only, 3 PinPad. */
    private List<RedCLSTerminalData> terminales;

    @Before
    public void signIn() throws Exception {
        StandInServer.start();
        RedCLSConfigurationLibrary.setiEntorno(0);
        RedCLSConfigurationLibrary.setAppLicense("LIC-DEV-PAYSYS-0001");
        context = RuntimeEnvironment.getApplication();
        // The login code must be 0; otherwise the merchant list read on the next line is not
        // asserted to exist.
        RedCLSLoginSsmResponse r = RedCLSMerchantConfigurationManager.login(new RedCLSLoginData(context, "comercio5", "Clave7890"));
        assertEquals(Integer.valueOf(0), r.getCode());
        terminales = r.getMerchantList().get(0).getTerminalList();
    }

    private static String pedido() {
        // The nanoTime remainder lies below 100,000,000; adding 100,000,000 and dropping the first
        // digit gives 8 digits with the leading zeros kept. For example, a remainder of 4321 gives
        // 100004321, then "00004321".
        return String.valueOf(System.nanoTime() % 100000000L + 100000000L).substring(1);
    }

    /** Payment link for an amount, then the customer pays through it. */
    private RedCLSVirtualPaymentResponse pagoEnlace(double importe, String pedido) throws Exception {
        RedCLSVirtualPaymentResponse res = RedCLSVirtualManager.peticionPaygold(context, new RedCLSVirtualPaymentData(
                terminales.get(0), importe, pedido, "978", "", "", "cliente@example.com", "Cena"));
        // getResponseCode sends the GET request to the payment link. Asserting 200 makes sure the
        // payment is completed before the caller queries or refunds it.
        HttpsURLConnection enlace = (HttpsURLConnection) new URL(res.getTransactionData().getUrl2Phases()).openConnection();
        assertEquals(200, enlace.getResponseCode());
        return res;
    }

    @Test
    public void paygoldDevuelveElEnlaceDePagoPorElImporte() {
        RedCLSVirtualPaymentResponse res = RedCLSVirtualManager.peticionPaygold(context, new RedCLSVirtualPaymentData(
                terminales.get(0), 19.99, pedido(), "978", "", "600000000", "", "Cena"));

        assertEquals(0, res.getStatus());
        assertEquals(19.99, res.getTransactionData().getAmount(), 0.001);
        assertTrue(res.getTransactionData().getUrl2Phases().startsWith("https://dev.payments.example:27443/"));
        // A mobile number and an empty email are sent here, and the response must report that
        // customer data was added.
        assertTrue(res.isCustomerDataAdded());
    }

    @Test
    public void paygoldSinMovilYConAmpersandEnLaDescripcion() {
        // A null mobile and an ampersand in the description must still be accepted and yield a
        // link for the full amount.
        RedCLSVirtualPaymentResponse res = RedCLSVirtualManager.peticionPaygold(context, new RedCLSVirtualPaymentData(
                terminales.get(0), 19.99, pedido(), "978", "", null, "cliente@example.com", "Cena & copas"));

        assertEquals(0, res.getStatus());
        assertEquals(19.99, res.getTransactionData().getAmount(), 0.001);
        assertTrue(res.getTransactionData().getUrl2Phases().startsWith("https://dev.payments.example:27443/"));
    }

    @Test
    public void consultaPorFechasMuestraElPagoDelEnlace() throws Exception {
        String pedido = pedido();
        pagoEnlace(12.00, pedido);

        RedCLSDateVirtualQueryResponse res = RedCLSVirtualManager.peticionConsultaFechaTPV_Virtual(context,
                new RedCLSVirtualQueryData(terminales.get(0), new Date(), new Date()));

        assertEquals(0, res.getStatus());
        // Other tests also create operations on terminal 0, so index 0 must be the payment just
        // made; the test relies on the newest-first order.
        RedCLSVirtualTransactionData op = res.getTransactionDataList().get(0);
        assertEquals(pedido, op.getOrder());
        assertEquals("0000", op.getDsResponse());
        assertEquals(6, op.getAuthorizationCode().length());
    }

    @Test
    public void devolucionDeUnPagoVirtual() throws Exception {
        String pedido = pedido();
        pagoEnlace(30.00, pedido);

        // A partial refund of 10.00 of the 30.00 link payment, located by its order number, must
        // succeed for exactly 10.00.
        RedCLSVirtualPaymentResponse res = RedCLSVirtualManager.peticionDevolucionVirtual(context,
                new RedCLSVirtualRefundData(terminales.get(0), 10.00, pedido, "978"));

        assertEquals(0, res.getStatus());
        assertEquals("0900", res.getTransactionData().getDsResponse());
        assertEquals(10.00, res.getTransactionData().getAmount(), 0.001);
    }

    @Test
    public void terminalSinElServicioSeRechaza() {
        // Terminal 1 lacks the query service and terminal 2 is PinPad-only. The date query must
        // return status 1023, and the link request must return 1022, rather than either
        // succeeding.
        RedCLSDateVirtualQueryResponse sinSmartSys = RedCLSVirtualManager.peticionConsultaFechaTPV_Virtual(context,
                new RedCLSVirtualQueryData(terminales.get(1), new Date(), new Date()));
        RedCLSVirtualPaymentResponse pinPad = RedCLSVirtualManager.peticionPaygold(context, new RedCLSVirtualPaymentData(
                terminales.get(2), 5.00, pedido(), "978", "", "", "", ""));

        assertEquals(1023, sinSmartSys.getStatus());
        assertEquals(1022, pinPad.getStatus());
    }
}
