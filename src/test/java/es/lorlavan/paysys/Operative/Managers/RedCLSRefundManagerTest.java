/*
 * Tests the refund manager against StandInServer, using the helpers from RedCLSQueryManagerTest.
 * Each test makes a sale by reference with venta, reads it back with consultaRts, then refunds or
 * cancels it and checks the response status and the sale's stored state. Each test uses its own
 * FUC, so refunds only ever meet their own sale.
 */
package es.lorlavan.paysys.Operative.Managers;

import static es.lorlavan.paysys.Operative.Managers.RedCLSQueryManagerTest.consultaRts;
import static es.lorlavan.paysys.Operative.Managers.RedCLSQueryManagerTest.venta;
import static es.lorlavan.paysys.Operative.Managers.RedCLSQueryManagerTest.terminal;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import es.lorlavan.paysys.Operative.RedCLSConfigurationLibrary;
import es.lorlavan.paysys.standin.OperationStore;
import es.lorlavan.paysys.standin.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RedCLSRefundManagerTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        RedCLSConfigurationLibrary.setiEntorno(0);
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void devolucionDeUnaVentaAutorizada() {
        RedCLSTerminalData t = terminal("700000101");
        String rts = venta(t, 20.00);
        RedCLSTransactionData td = consultaRts(context, t, rts);

        // A full refund of the 20.00 sale must produce a DEVOLUCION transaction for 20.00 and mark
        // the original sale DEVUELTA.
        RedCLSRefundResponse res = RedCLSRefundManager.peticionDevolucion(context, new RedCLSRefundData(t, td));

        assertEquals(0, res.getStatus());
        assertEquals(OperationStore.DEVOLUCION, res.getTransactionData().getType());
        assertEquals("20.00", res.getTransactionData().getAmount());
        assertEquals(OperationStore.DEVUELTA, consultaRts(context, t, rts).getState());
    }

    @Test
    public void devolucionPorEncimaDeLoQueQuedaDeLaVentaSeRechaza() {
        RedCLSTerminalData t = terminal("700000102");
        RedCLSTransactionData td = consultaRts(context, t, venta(t, 20.00));
        // This first full refund uses up the whole 20.00, and its response is not checked. The
        // same transaction data is then refunded again.
        RedCLSRefundManager.peticionDevolucion(context, new RedCLSRefundData(t, td));

        // nothing is left of the sale: refunding its amount again exceeds it
        RedCLSRefundResponse res = RedCLSRefundManager.peticionDevolucion(context, new RedCLSRefundData(t, td));

        assertEquals(328, res.getStatus());
    }

    @Test
    public void anulacionDeUnaVenta() {
        RedCLSTerminalData t = terminal("700000103");
        RedCLSTransactionData td = consultaRts(context, t, venta(t, 9.95));

        // peticionAnulacion takes the RTS id and order and returns the status as a plain int. Here
        // that is 0, after which the sale reads ANULADA; an id and order pair the server never
        // issued gives 1057.
        assertEquals(0, RedCLSRefundManager.peticionAnulacion(t, td.getIdentifierRTS(), td.getOrder()));
        assertEquals(OperationStore.ANULADA, consultaRts(context, t, td.getIdentifierRTS()).getState());
        assertEquals(1057, RedCLSRefundManager.peticionAnulacion(t, "1234567890123456", "000000000001"));
    }
}
