package es.lorlavan.paysys.Operative.Managers;

import static es.lorlavan.paysys.Operative.Managers.RedCLSQueryManagerTest.consultaRts;
import static es.lorlavan.paysys.Operative.Managers.RedCLSQueryManagerTest.operacion;
import static es.lorlavan.paysys.Operative.Managers.RedCLSQueryManagerTest.terminal;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import es.lorlavan.paysys.Operative.RedCLSConfigurationLibrary;
import es.lorlavan.paysys.Utils.RedCLSXmlParser;
import es.lorlavan.paysys.standin.OperationStore;
import es.lorlavan.paysys.standin.StandInServer;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RedCLSPreautorizationManagerTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        RedCLSConfigurationLibrary.setiEntorno(0);
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void confirmacionConvierteLaPreautorizacionEnVenta() {
        RedCLSTerminalData t = terminal("700000201");
        OperationStore.Operacion pre = operacion("700000201", OperationStore.PREAUTORIZACION, "30.00");
        RedCLSTransactionData td = consultaRts(context, t, pre.rts);

        RedCLSConfirmationResponse res = RedCLSPreautorizationManager.peticionConfirmacion(context, new RedCLSRefundData(t, td));

        assertEquals(0, res.getStatus());
        assertEquals(OperationStore.PAGO, consultaRts(context, t, pre.rts).getType());
        assertEquals(30.00, RedCLSQueryManager.peticionConsultaTotalesDia(context, new RedCLSQueryData(t, new Date()))
                .getTotalAmount(), 0.001);
    }

    @Test
    public void anulacionDeUnaPreautorizacion() {
        RedCLSTerminalData t = terminal("700000202");
        OperationStore.Operacion pre = operacion("700000202", OperationStore.PREAUTORIZACION, "80.00");
        RedCLSTransactionData td = consultaRts(context, t, pre.rts);

        String mensaje = RedCLSPreautorizationManager.peticionAnulacionPreautorizacion(t, td);

        assertTrue(mensaje.contains(pre.rts));
        assertEquals(OperationStore.ANULADA, consultaRts(context, t, pre.rts).getState());
    }

    @Test
    public void reemplazoPorUnImporteMenor() {
        RedCLSTerminalData t = terminal("700000203");
        OperationStore.Operacion pre = operacion("700000203", OperationStore.PREAUTORIZACION, "50.00");
        RedCLSTransactionData td = consultaRts(context, t, pre.rts);

        // the first argument is what the request carries as <importe>
        String respuesta = RedCLSPreautorizationManager.peticionReemplazoPreautorizacion("35.00", t, td);

        assertEquals("Autorizada", RedCLSXmlParser.parserCampoRespuesta(respuesta, "resultado"));
        assertEquals("35.00", RedCLSXmlParser.parserCampoRespuesta(respuesta, "importe"));
        assertEquals(OperationStore.ANULADA, consultaRts(context, t, pre.rts).getState());
    }
}
