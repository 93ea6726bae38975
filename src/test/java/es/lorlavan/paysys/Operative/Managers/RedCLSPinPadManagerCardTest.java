package es.lorlavan.paysys.Operative.Managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import es.lorlavan.paysys.Operative.DTO.RedCLSConfigurationPinPadData;
import es.lorlavan.paysys.Operative.RedCLSConfigurationLibrary;
import es.lorlavan.paysys.Operative.RedCLSPinPadInterface;
import es.lorlavan.paysys.Utils.RedCLSTaxfreeProduct;
import es.lorlavan.paysys.Utils.RedCLSXmlParser;
import es.lorlavan.paysys.Utils.TpvLibUtils;
import es.lorlavan.paysys.standin.OperationStore;
import es.lorlavan.paysys.standin.PinPadStandIn.Tarjeta;
import es.lorlavan.paysys.standin.PinPadTarjetasStandIn;
import es.lorlavan.paysys.standin.StandInServer;
import es.lorlavan.paysys.standin.TpvpcStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.Arrays;

/**
 * Card operations on an initialised PinPad: the PinPad stand-in presents the card the test
 * chooses and the iTPVPC stand-in authorises it.
 */
@RunWith(RobolectricTestRunner.class)
public class RedCLSPinPadManagerCardTest {

    /**
     * Merchant and terminal shared by the terminal data, the offline settings and every
     * OperationStore lookup.
     */
    private static final String FUC = "999008881";
    private static final String TERMINAL = "1";

    private static PinPadTarjetasStandIn pinpad;
    private static int puerto;

    private Application app;
    private RedCLSPinPadManager manager;
    /**
     * Set by the conexionPinPadRealizada callback and polled by the wait loop in setUp.
     */
    private volatile boolean conectado;
    /** Currency code the app chooses when DCC is offered, and the deferred option it picks. */
    private String monedaElegida;
    private String opcionElegida;
    /**
     * Offers as the app received them, kept so tests can check what was proposed. JUnit builds a
     * new instance per test, so both start null.
     */
    private RedCLSDccSelectionData dccOfrecido;
    private RedCLSDeferPaymentData aplazadoOfrecido;

    @Before
    public void setUp() throws Exception {
        RedCLSConfigurationLibrary.setiEntorno(0);
        StandInServer.start();
        if (pinpad == null) {
            pinpad = new PinPadTarjetasStandIn("0000000006", 1);
            // Port 0 lets the system pick a free port, which the PinPad configuration below then
            // uses.
            puerto = pinpad.escucharTcp(0);
        }
        // Per-test defaults: chip card, this PAN, ciphered track data, no cancellation and no
        // extra reading states before the card.
        pinpad.setTarjeta(Tarjeta.CHIP);
        pinpad.pan = "4548812049400004";
        pinpad.cifrada = true;
        pinpad.cancelar = false;
        pinpad.estadosPrevios = 0;
        // Resets this terminal's offline settings with null values; operacionOfflineYSuSubida sets
        // a 100.00 amount limit of its own.
        TpvpcStandIn.permitirOffline(FUC, TERMINAL, null, null, false);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // Terminal 1 of FUC in euros (978, EUR) with service 100101; the other arguments are fixed
        // test data.
        RedCLSTerminalData terminal = new RedCLSTerminalData(FUC, "43", null, "SsQKdemoConfigurationData", 978, "88", "3", null,
                Arrays.asList("100101"), "125478", TERMINAL, "343", "COMERCIO DEMO", 2, "9999", "oV0y1KP9apg=", "EUR",
                null, null, null, "oV0y1KP9apg=");
        RedCLSConfigurationPinPadData conf = new RedCLSConfigurationPinPadData(2, "PINPAD", "127.0.0.1", puerto, "1.0", 8000, 8000);
        manager = new RedCLSPinPadManager(new Aplicacion(), conf, terminal);
        manager.connectWithPinPad();
        // Up to 200 rounds of 25 ms, about 5 s, waiting for the connection callback. The main
        // looper is idled each round so anything posted to it runs.
        for (int i = 0; i < 200 && !conectado; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(conectado);
        // Card operations need an initialised PinPad. The received list is then cleared under its
        // own lock, so checks such as the one in ventaConChipOnline see only this test's messages.
        assertEquals(0, manager.inicializarPinPad().getStatus());
        synchronized (pinpad.recibidos) {
            pinpad.recibidos.clear();
        }
    }

    @After
    public void tearDown() {
        manager.cerrarConexiones();
    }

    /** The app: answers the PinPad link and the DCC and deferred-payment choices. */
    private class Aplicacion implements RedCLSPinPadInterface {
        @Override
        public Context getContext() {
            return app;
        }

        @Override
        public void conexionPinPadRealizada() {
            conectado = true;
        }

        @Override
        public void pinPadNoEncontrado() {
        }

        @Override
        public String seleccionMonedaPagoDCC(RedCLSDccSelectionData dccSelectionData) {
            dccOfrecido = dccSelectionData;
            return monedaElegida;
        }

        @Override
        public String selectionDeferPayment(RedCLSDeferPaymentData deferPaymentData) {
            aplazadoOfrecido = deferPaymentData;
            return opcionElegida;
        }
    }

    private RedCLSOperativeWithCardResponse venta(double importe, String factura) {
        // A plain sale of the given amount and invoice, with the data's default operation type.
        return manager.operativaConTarjeta(new RedCLSOperativeWithCardData(importe, factura));
    }

    /** The result carries what the server approved, and the server keeps the operation. */
    private void assertAutorizada(RedCLSOperativeWithCardResponse r, String importe) {
        // Passing r.toString() as the message prints the whole response whenever the status is not
        // 0.
        assertEquals(r.toString(), 0, r.getStatus());
        assertEquals("Autorizada", r.getResult());
        // The response amount is a double, compared within 0.001. The stored amount is compared as
        // BigDecimal text, so 12.5 must be stored as 12.50.
        assertEquals(Double.parseDouble(importe), r.getAmount(), 0.001);
        assertTrue(r.getAuthorizationCode(), r.getAuthorizationCode().matches("\\d{6}"));
        // Finds the server's copy by merchant and RTS identifier; its amount and authorisation
        // code must match the response.
        OperationStore.Operacion op = OperationStore.findByRts(FUC, r.getIdentifierRTS());
        assertNotNull(op);
        assertEquals(importe, op.importe.toPlainString());
        assertEquals(r.getAuthorizationCode(), op.codAut);
    }

    @Test
    public void ventaConChipOnline() {
        RedCLSOperativeWithCardResponse r = venta(12.5, "F-CHIP");
        assertAutorizada(r, "12.50");
        assertEquals("F-CHIP", r.getInvoice());
        assertEquals("00", r.getArc());
        // the card's cryptogram step: the authorisation went to the card in a 0110
        assertTrue(pinpad.recibidos.containsAll(Arrays.asList("1000", "0110")));
    }

    @Test
    public void ventaConChipTrasOtrosEstadosDeLectura() {
        pinpad.estadosPrevios = 2;
        assertAutorizada(venta(12.5, "F-ESTADOS"), "12.50");
    }

    @Test
    public void cancelacionEnElPinPadInterrumpeLaOperacion() {
        // The PinPad cancels mid-operation, and the manager must report status 1005 with its own
        // message.
        pinpad.cancelar = true;
        RedCLSOperativeWithCardResponse r = venta(12.5, "F-CANCEL");
        assertEquals(1005, r.getStatus());
        assertEquals("Operaci\u00f3n interrumpida o cancelada", r.getMsgKO());
    }

    @Test
    public void ventaSinContacto() {
        pinpad.setTarjeta(Tarjeta.CONTACTLESS);
        assertAutorizada(venta(8.4, "F-CTLS"), "8.40");
    }

    @Test
    public void ventaConBanda() {
        pinpad.setTarjeta(Tarjeta.BANDA);
        assertAutorizada(venta(20.0, "F-BANDA"), "20.00");
    }

    @Test
    public void ventaConEntradaManual() {
        pinpad.setTarjeta(Tarjeta.MANUAL);
        assertAutorizada(venta(33.33, "F-MANUAL"), "33.33");
    }

    @Test
    public void devolucionesYPreautorizacionesSegunLosDatos() {
        // Indexed by tipo: the operation type each tipoPago must produce. Indexes 0, 1 and 5 are
        // never used. For example, tipo 3 must give PREAUT_REEMPLAZO and tipo 7 DEVOLUCION.
        String[] tipos = {null, "PAGO", "PREAUTORIZACION", "PREAUT_REEMPLAZO", "ANULACION", null, "ANULACION", "DEVOLUCION"};
        for (int tipo : new int[]{2, 3, 4, 6, 7}) {
            RedCLSOperativeWithCardData datos = new RedCLSOperativeWithCardData(15.0, "F-T" + tipo);
            datos.setTipoPago(tipo);
            RedCLSOperativeWithCardResponse r = manager.operativaConTarjeta(datos);
            assertAutorizada(r, "15.00");
            assertEquals(tipos[tipo], r.getOperationType());
        }
    }

    @Test
    public void ventaPorEncimaDelLimiteSeDeniega() {
        // The exchange itself succeeds with status 0, but the result is Denegada with no
        // authorisation code, and the server stores the operation as Denegada.
        RedCLSOperativeWithCardResponse r = venta(1500.0, "F-LIMITE");
        assertEquals(0, r.getStatus());
        assertEquals("Denegada", r.getResult());
        assertNull(r.getAuthorizationCode());
        assertEquals("Denegada", OperationStore.findByRts(FUC, r.getIdentifierRTS()).resultado);
    }

    @Test
    public void dccEnLaMonedaDeLaTarjeta() {
        pinpad.pan = "4128003300000002";
        monedaElegida = "840";
        RedCLSOperativeWithCardResponse r = venta(100.0, "F-DCC");
        assertEquals("100.00", dccOfrecido.getOriginalAmount());
        assertEquals("840", dccOfrecido.getCurrencyChangeCode());
        // 1.0850 per euro plus 3 % commission
        assertEquals(111.76, dccOfrecido.getCurrencyChangeAmount(), 0.001);
        assertEquals(0, r.getStatus());
        assertEquals("00", r.getArc());
        assertEquals("Autorizada", r.getResult());
        assertTrue(r.getAuthorizationCode().matches("\\d{6}"));
        assertEquals("840", r.getCurrency());
        assertEquals(111.76, r.getAmount(), 0.001);
        assertTrue(r.getDccSelectionData().getIsDCCOperation());
        assertEquals("TIPO DE CAMBIO", dccOfrecido.getLiteralLinLitInfCambio());
        assertEquals("DOLAR USA", dccOfrecido.getLiteralLinLitDivisa());
    }

    @Test
    public void dccEligiendoLaMonedaOriginal() {
        // With this PAN the offer is in 826. Choosing 978 keeps the original euro amount and marks
        // the operation as not DCC.
        pinpad.pan = "5425001100000003";
        monedaElegida = "978";
        RedCLSOperativeWithCardResponse r = venta(50.0, "F-DCC978");
        assertEquals("826", dccOfrecido.getCurrencyChangeCode());
        assertAutorizada(r, "50.00");
        assertEquals("978", r.getCurrency());
        assertFalse(r.getDccSelectionData().getIsDCCOperation());
    }

    @Test
    public void pagoAplazado() {
        pinpad.pan = "4940190000000007";
        opcionElegida = "06";
        RedCLSOperativeWithCardResponse r = venta(300.0, "F-APLAZ");
        assertEquals(3, aplazadoOfrecido.getPaymentOptions().size());
        assertEquals("06", aplazadoOfrecido.getPaymentOptions().get(1).getDeferPaymentCode());
        assertAutorizada(r, "300.00");

        // an indented chip offer gives its options as a compact one does
        RedCLSDeferPaymentData indentado = new RedCLSDeferPaymentData("<Respuesta>\n  <PagoAplazado>\n    <Tipo1>\n"
                + "      <CodigoFraccionamiento id=\"1\" textoCodigoPlazos=\"3 MESES\">03</CodigoFraccionamiento>\n"
                + "    </Tipo1>\n  </PagoAplazado>\n</Respuesta>", 1);
        assertEquals("03", indentado.getPaymentOptions().get(0).getDeferPaymentCode());
    }

    @Test
    public void opcionDeAplazamientoNoOfrecidaSeRechaza() {
        pinpad.pan = "4940190000000007";
        // 24 is not among the options offered for this PAN, so the sale ends with status 1026.
        opcionElegida = "24";
        assertEquals(1026, venta(300.0, "F-APLAZ24").getStatus());
    }

    @Test
    public void operacionOfflineYSuSubida() throws Exception {
        // Allows offline sales up to 100.00 and initialises again while the network is still
        // present.
        TpvpcStandIn.permitirOffline(FUC, TERMINAL, "100.00", 10, false);
        assertEquals(0, manager.inicializarPinPad().getStatus());
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo red = cm.getActiveNetworkInfo();
        // With no active network the sale cannot reach the server. It must be approved offline and
        // written as one file in the app's mPosOfflineOperations directory.
        shadowOf(cm).setActiveNetworkInfo(null);

        RedCLSOperativeWithCardResponse r = venta(25.0, "F-OFF");
        assertEquals(r.toString(), 0, r.getStatus());
        assertTrue(r.isOffline());
        assertEquals("Autorizada", r.getResult());
        File dir = app.getDir("mPosOfflineOperations", Context.MODE_PRIVATE);
        assertEquals(1, dir.listFiles().length);
        // The server's count before the upload, so the check after it can require exactly one more
        // operation.
        int antes = OperationStore.list(FUC, TERMINAL).size();
        // over the offline amount limit: its own error, not the card's refusal (1006)
        assertEquals(TpvLibUtils.OFFLINE_LIMITE_IMPORTE, venta(150.0, "F-OFFMAX").getStatus());
        // 150.00 is over the 100.00 offline limit, so no second file may appear.
        assertEquals(1, dir.listFiles().length);

        // server reachable again: the next initialisation uploads the file and removes it
        shadowOf(cm).setActiveNetworkInfo(red);
        assertEquals(0, manager.inicializarPinPad().getStatus());
        // The upload is checked by polling: up to 200 rounds of 25 ms, idling the main looper,
        // until the directory is empty.
        for (int i = 0; i < 200 && dir.listFiles().length > 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertEquals(0, dir.listFiles().length);
        assertEquals(antes + 1, OperationStore.list(FUC, TERMINAL).size());
        // The first operation the server lists must be the uploaded sale, stored as 25.00.
        assertEquals("25.00", OperationStore.list(FUC, TERMINAL).get(0).importe.toPlainString());
    }

    @Test
    public void pagoConReferencia() {
        // Pays with a stored reference token instead of a presented card, and is checked like any
        // authorised sale.
        RedCLSOperativeWithCardResponse r = manager.pagoConReferencia("REF0001TOKEN", 42.1);
        assertAutorizada(r, "42.10");
    }

    /**
     * Tax-free request for two products whose amounts add up to 7.50 + 5.00 = 12.50, the same
     * total as the sale, in 978 and tied to the sale through its RTS.
     */
    private String taxfree(String rts) {
        return manager.peticionTaxfree(new RedCLSTaxfreeData(Arrays.asList(
                new RedCLSTaxfreeProduct("CAMISA", "1", "21", "7.50"), new RedCLSTaxfreeProduct("LIBRO", "2", "4", "5.00")),
                "US", rts, FUC, TERMINAL, "12.50", "978"));
    }

    @Test
    public void taxfreeDeUnaVentaConDosProductos() {
        String r = taxfree(venta(12.5, "F-TAXFREE").getIdentifierRTS());
        // Reply code 0 and a document number made of TF plus twelve digits.
        assertEquals(r, "0", RedCLSXmlParser.parserCampoRespuesta(r, "codigo"));
        assertTrue(r, RedCLSXmlParser.parserCampoRespuesta(r, "numDocumento").matches("TF\\d{12}"));
    }

    @Test
    public void taxfreeDeUnRtsDesconocidoDaError() {
        // An RTS that no sale has, so the reply code is TPV-PC0123 and there is no document
        // number.
        String r = taxfree("0000000000000000");
        assertEquals(r, "TPV-PC0123", RedCLSXmlParser.parserCampoRespuesta(r, "codigo"));
        assertNull(RedCLSXmlParser.parserCampoRespuesta(r, "numDocumento"));
    }

    @Test
    public void lecturaPista2EnClaroYCifrada() {
        // Reads track 2 first with clear track data, then with ciphered data; the caller must get
        // identical track 1 and track 2 text both times.
        pinpad.cifrada = false;
        RedCLSReadPrivateCardResponse claro = manager.lecturaPista2(2, new RedCLSOperativeWithCardData(1.0, ""), FUC, TERMINAL);
        assertEquals(0, claro.getStatus());
        assertEquals("099", claro.getTipoTarjetaPrivada());
        assertTrue(claro.getPista2().startsWith(";4548812049400004="));

        pinpad.cifrada = true;
        RedCLSReadPrivateCardResponse cifrada = manager.lecturaPista2(2, new RedCLSOperativeWithCardData(1.0, ""), FUC, TERMINAL);
        assertEquals(claro.getPista2(), cifrada.getPista2());
        assertEquals(claro.getPista1(), cifrada.getPista1());
    }

    @Test
    public void lecturaTarjetaPrivada() {
        // With this PAN the read must flag a private card and return track 2 starting with the
        // same number.
        pinpad.pan = "9724000012345678";
        RedCLSReadPrivateCardResponse r = manager.lecturaTarjetaPrivada();
        assertEquals(0, r.getStatus());
        assertTrue(r.isTarjetaPrivada());
        assertTrue(r.getPista2().startsWith(";9724000012345678="));
    }
}
