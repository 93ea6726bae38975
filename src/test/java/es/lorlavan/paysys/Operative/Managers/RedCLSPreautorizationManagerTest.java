/*
 * Tests the preauthorization manager end to end against StandInServer. Each test first makes an
 * authorized chip-card preauthorization through a PinPadTarjetasStandIn listening on a local TCP
 * port, then reads it back by its RTS id with the consultaRts helper from RedCLSQueryManagerTest.
 * It then confirms, cancels or replaces that preauthorization and checks the state the server now
 * reports. Each test uses its own terminal FUC, so totals and lookups see only that test's
 * operations. setUp must run before the helper, because it starts the server, selects environment
 * 0 and supplies the Context the callbacks return.
 */
package es.lorlavan.paysys.Operative.Managers;

import static es.lorlavan.paysys.Operative.Managers.RedCLSQueryManagerTest.consultaRts;
import static es.lorlavan.paysys.Operative.Managers.RedCLSQueryManagerTest.terminal;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import es.lorlavan.paysys.Operative.DTO.RedCLSConfigurationPinPadData;
import es.lorlavan.paysys.Operative.RedCLSConfigurationLibrary;
import es.lorlavan.paysys.Operative.RedCLSPinPadInterface;
import es.lorlavan.paysys.Utils.RedCLSXmlParser;
import es.lorlavan.paysys.standin.OperationStore;
import es.lorlavan.paysys.standin.PinPadTarjetasStandIn;
import es.lorlavan.paysys.standin.StandInServer;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RedCLSPreautorizationManagerTest {

    private static PinPadTarjetasStandIn pinpad;
    /**
     * Port returned by escucharTcp(0); the PinPad configuration in preautorizacion dials it on
     * 127.0.0.1.
     */
    private static int puerto;

    private Context context;
    /**
     * Volatile so that the write made in conexionPinPadRealizada is seen by the polling loop in
     * preautorizacion, whichever thread runs the callback.
     */
    private volatile boolean conectado;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        // The null check creates the PinPad and its listener only while pinpad is still null, so
        // later tests in the class reuse the same instance and port instead of opening another
        // listener.
        if (pinpad == null) {
            pinpad = new PinPadTarjetasStandIn("0000000007", 1);
            puerto = pinpad.escucharTcp(0);
        }
        // setUp selects environment 0 before every test, so a test that switches environments
        // cannot leak that setting into the requests made here.
        RedCLSConfigurationLibrary.setiEntorno(0);
        context = RuntimeEnvironment.getApplication();
    }

    /** A card preauthorization on the PinPad (chip card), as the app makes one; returns its RTS id. */
    private String preautorizacion(RedCLSTerminalData t, double importe) throws InterruptedException {
        RedCLSPinPadManager manager = new RedCLSPinPadManager(new RedCLSPinPadInterface() {
            public Context getContext() {
                return context;
            }

            public void conexionPinPadRealizada() {
                conectado = true;
            }

            public void pinPadNoEncontrado() {
            }

            public String seleccionMonedaPagoDCC(RedCLSDccSelectionData dcc) {
                return null;
            }

            public String selectionDeferPayment(RedCLSDeferPaymentData aplazado) {
                return null;
            }
        }, new RedCLSConfigurationPinPadData(2, "PINPAD", "127.0.0.1", puerto, "1.0", 8000, 8000), t);
        // The connection is reported asynchronously, so the loop below polls at most 200 times
        // with a 25 ms sleep (about 5 s). Each round idles Robolectric's main looper, so that
        // callbacks posted to it, such as the one that sets conectado, actually run.
        manager.connectWithPinPad();
        for (int i = 0; i < 200 && !conectado; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertEquals(0, manager.inicializarPinPad().getStatus());
        RedCLSOperativeWithCardData datos = new RedCLSOperativeWithCardData(importe, "F-PRE");
        datos.setTipoPago(2);
        RedCLSOperativeWithCardResponse r = manager.operativaConTarjeta(datos);
        // Connections are closed before the result is asserted, so a declined operation still
        // releases the PinPad link for the next test.
        manager.cerrarConexiones();
        assertEquals(OperationStore.AUTORIZADA, r.getResult());
        return r.getIdentifierRTS();
    }

    @Test
    public void confirmacionConvierteLaPreautorizacionEnVenta() throws Exception {
        RedCLSTerminalData t = terminal("700000201");
        // With 30.00 preauthorized on a fresh terminal, confirming it must turn its type into
        // PAGO. The day's total then equals exactly 30.00, because it is the terminal's only
        // operation.
        String pre = preautorizacion(t, 30.00);
        RedCLSTransactionData td = consultaRts(context, t, pre);

        RedCLSConfirmationResponse res = RedCLSPreautorizationManager.peticionConfirmacion(context, new RedCLSRefundData(t, td));

        assertEquals(0, res.getStatus());
        assertEquals(OperationStore.PAGO, consultaRts(context, t, pre).getType());
        assertEquals(30.00, RedCLSQueryManager.peticionConsultaTotalesDia(context, new RedCLSQueryData(t, new Date()))
                .getTotalAmount(), 0.001);
    }

    @Test
    public void anulacionDeUnaPreautorizacion() throws Exception {
        RedCLSTerminalData t = terminal("700000202");
        String pre = preautorizacion(t, 80.00);
        RedCLSTransactionData td = consultaRts(context, t, pre);

        // Cancellation returns a message string rather than a response object, so the test checks
        // that the string contains the RTS id and then reads the stored state, which must be
        // ANULADA.
        String mensaje = RedCLSPreautorizationManager.peticionAnulacionPreautorizacion(t, td);

        assertTrue(mensaje.contains(pre));
        assertEquals(OperationStore.ANULADA, consultaRts(context, t, pre).getState());
    }

    @Test
    public void reemplazoPorUnImporteMenor() throws Exception {
        RedCLSTerminalData t = terminal("700000203");
        // A 50.00 preauthorization replaced by 35.00 must come back authorized with the new
        // amount, and the original RTS must be cancelled.
        String pre = preautorizacion(t, 50.00);
        RedCLSTransactionData td = consultaRts(context, t, pre);

        // the first argument is what the request carries as <importe>
        String respuesta = RedCLSPreautorizationManager.peticionReemplazoPreautorizacion("35.00", t, td);

        assertEquals("Autorizada", RedCLSXmlParser.parserCampoRespuesta(respuesta, "resultado"));
        assertEquals("35.00", RedCLSXmlParser.parserCampoRespuesta(respuesta, "importe"));
        assertEquals(OperationStore.ANULADA, consultaRts(context, t, pre).getState());
    }
}
