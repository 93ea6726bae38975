/*
 * Tests the query manager against StandInServer and defines the static helpers terminal, venta and
 * consultaRts, which the preauthorization and refund tests import. Each test builds a terminal
 * with its own FUC and makes sales paid by reference token through RedCLSPinPadManager, without
 * connecting a PinPad. It then queries the day's totals, date ranges, amount ranges with paging, a
 * single RTS id or a receipt, and checks closing a shift. setUp starts the server and selects
 * environment 0 before each test.
 */
package es.lorlavan.paysys.Operative.Managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import es.lorlavan.paysys.Operative.DTO.RedCLSConfigurationPinPadData;
import es.lorlavan.paysys.Operative.RedCLSConfigurationLibrary;
import es.lorlavan.paysys.Operative.RedCLSPinPadInterface;
import es.lorlavan.paysys.Utils.RedCLSConstantes;
import es.lorlavan.paysys.standin.OperationStore;
import es.lorlavan.paysys.standin.StandInServer;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RedCLSQueryManagerTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        RedCLSConfigurationLibrary.setiEntorno(0);
        context = RuntimeEnvironment.getApplication();
    }

    /** A PinPad terminal (type 2) of its own merchant, so each test sees only its own operations. */
    static RedCLSTerminalData terminal(String fuc) {
        // Only the FUC varies between calls; every other field is fixed, so a distinct FUC is what
        // keeps each test's operations apart.
        return new RedCLSTerminalData(fuc, "43", null, "SsQKcfg", 978, "88", "3", null,
                Arrays.asList("100101", "100201"), "125478", "1", "343", "COMERCIO PRUEBA", 2, "9999",
                "qPx8MZkR2vTa5LwN", "EUR", null, null, null, "sq7HjrUOBfKmC48Vaaj1");
    }

    /** A sale paid by reference (token), as the app makes one without the PinPad; returns its RTS id. */
    static String venta(RedCLSTerminalData t, double importe) {
        // This helper never calls connectWithPinPad: the sale goes through pagoConReferencia with
        // a fixed reference token. The configuration is still required to build the manager.
        RedCLSPinPadManager manager = new RedCLSPinPadManager(new RedCLSPinPadInterface() {
            public Context getContext() {
                return RuntimeEnvironment.getApplication();
            }

            public void conexionPinPadRealizada() {
            }

            public void pinPadNoEncontrado() {
            }

            public String seleccionMonedaPagoDCC(RedCLSDccSelectionData dcc) {
                return null;
            }

            public String selectionDeferPayment(RedCLSDeferPaymentData aplazado) {
                return null;
            }
        }, new RedCLSConfigurationPinPadData(2, "PINPAD", "127.0.0.1", 9), t);
        RedCLSOperativeWithCardResponse r = manager.pagoConReferencia("REF0001TOKEN", importe);
        // The RTS id is returned without checking the result, so declined sales (such as the
        // 1500.00 one below) go through this helper too.
        return r.getIdentifierRTS();
    }

    /**
     * The status is asserted here, so a failed lookup stops the calling test at this point instead
     * of surfacing later as null transaction data.
     */
    static RedCLSTransactionData consultaRts(Context context, RedCLSTerminalData terminal, String rts) {
        RedCLSQueryData data = new RedCLSQueryData(terminal);
        data.setIdRts(rts);
        RedCLSRtsQueryResponse res = RedCLSQueryManager.peticionConsultaRts(context, data);
        assertEquals(0, res.getStatus());
        return res.getTransactionData();
    }

    @Test
    public void totalesDelDiaSumanLasVentasAutorizadas() {
        RedCLSTerminalData t = terminal("700000001");
        venta(t, 12.50);
        venta(t, 7.50);
        venta(t, 1500.00); // over the server's limit: declined, not counted

        RedCLSTotalsQueryResponse res = RedCLSQueryManager.peticionConsultaTotalesDia(context,
                new RedCLSQueryData(t, new Date()));

        assertEquals(0, res.getStatus());
        // Only the two authorized sales count: 12.50 + 7.50 = 20.00 across 2 operations.
        assertEquals(2, res.getNumOperations());
        assertEquals(20.00, res.getTotalAmount(), 0.001);
    }

    @Test
    public void consultaPorFechaDevuelveLaMasRecientePrimero() {
        RedCLSTerminalData t = terminal("700000002");
        venta(t, 5.00);
        // The second sale's id is kept because the date query is expected to list the newest
        // operation first, so index 0 must be this 6.00 sale.
        String ultima = venta(t, 6.00);

        RedCLSDateQueryResponse res = RedCLSQueryManager.peticionConsultaFecha(context,
                new RedCLSQueryData(t, new Date(), new Date()));

        assertEquals(0, res.getStatus());
        assertEquals(2, res.getTransactionDataList().size());
        assertEquals(ultima, res.getTransactionDataList().get(0).getIdentifierRTS());
        assertEquals("6.00", res.getTransactionDataList().get(0).getAmount());
    }

    @Test
    public void consultaSinOperacionesEnLasFechasDevuelveListaVacia() {
        RedCLSTerminalData t = terminal("700000003");
        venta(t, 8.00);
        // Yesterday is now minus 86,400,000 ms. A range of only that day excludes today's sale and
        // must still give status 0 with an empty list, not an error.
        Date ayer = new Date(System.currentTimeMillis() - 24L * 3600 * 1000);

        RedCLSDateQueryResponse res = RedCLSQueryManager.peticionConsultaFecha(context, new RedCLSQueryData(t, ayer, ayer));

        assertEquals(0, res.getStatus());
        assertTrue(res.getTransactionDataList().isEmpty());
    }

    @Test
    public void consultaPorRangoDeImportesFiltraYPagina() {
        RedCLSTerminalData t = terminal("700000004");
        // Thirteen sales of 1.00 to 13.00; the range 2.0 to 13.0 keeps twelve of them. The
        // assertions expect pages of 10 in descending amount order: page 1 runs from 13.00 down to
        // 4.00, and page 2 holds 3.00 and then 2.00.
        for (int i = 1; i <= 13; i++) {
            venta(t, i);
        }

        List<RedCLSTransactionData> pagina1 = RedCLSQueryManager.peticionConsultaRangoImportes(context,
                new RedCLSQueryData(t, new Date(), new Date(), 2.0, 13.0, 1)).getTransactionDataList();
        List<RedCLSTransactionData> pagina2 = RedCLSQueryManager.peticionConsultaRangoImportes(context,
                new RedCLSQueryData(t, new Date(), new Date(), 2.0, 13.0, 2)).getTransactionDataList();

        assertEquals(10, pagina1.size());
        assertEquals("13.00", pagina1.get(0).getAmount());
        assertEquals(2, pagina2.size());
        assertEquals("2.00", pagina2.get(1).getAmount());
    }

    @Test
    public void consultaPorRtsDevuelveLaOperacionOElError() {
        RedCLSTerminalData t = terminal("700000005");
        String rts = venta(t, 15.30);

        RedCLSTransactionData td = consultaRts(context, t, rts);
        assertEquals("15.30", td.getAmount());
        assertEquals(OperationStore.AUTORIZADA, td.getResult());

        RedCLSQueryData desconocida = new RedCLSQueryData(t);
        // An RTS id the server has never issued must give status 1057 in the response rather than
        // an exception.
        desconocida.setIdRts("9999999999999999");
        assertEquals(1057, RedCLSQueryManager.peticionConsultaRts(context, desconocida).getStatus());
    }

    @Test
    public void consultaDeBoletaDevuelveElReciboYSePuedePasarEntreActividades() {
        RedCLSTerminalData t = terminal("700000006");
        String rts = venta(t, 42.10);

        RedCLSQueryTicketCloudResponse res = RedCLSQueryManager.queryTicket(new RedCLSQueryTicketCloudData(t, rts));
        assertEquals(0, res.getStatus());
        assertEquals("42.10", res.getTransactionData().getAmount());
        assertTrue(res.getTransactionData().getLiterals().contains("IMPORTE 42.10 EUR"));

        // Round-tripping through a Parcel checks that the response can be passed between
        // activities. setDataPosition(0) rewinds the parcel before reading, since the write leaves
        // the position at the end.
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(res, 0);
        parcel.setDataPosition(0);
        RedCLSQueryTicketCloudResponse copia = parcel.readParcelable(RedCLSQueryTicketCloudResponse.class.getClassLoader());
        assertEquals(rts, copia.getTransactionData().getIdentifierRTS());
    }

    @Test
    public void cierreDeTurnoCierraLosTotalesDelTurno() {
        RedCLSTerminalData t = terminal("700000007");
        venta(t, 10.00);
        RedCLSQueryData totales = new RedCLSQueryData(t, new Date());
        // The same query object, with the shift breakdown requested, is sent before and after the
        // close, so both responses carry getShift and getShiftOperations.
        totales.setDesgloseTurnos(true);
        RedCLSTotalsQueryResponse antes = RedCLSQueryManager.peticionConsultaTotalesDia(context, totales);
        assertEquals(1, antes.getShiftOperations());

        RedCLSQueryManager.cierreTurno(t);

        RedCLSTotalsQueryResponse despues = RedCLSQueryManager.peticionConsultaTotalesDia(context, totales);
        // Closing the shift moves the shift number up by one and empties the new shift's count.
        // The day total still counts the one sale.
        assertEquals(antes.getShift() + 1, despues.getShift());
        assertEquals(0, despues.getShiftOperations());
        assertEquals(1, despues.getNumOperations());

        // in production the shift is closed at the production close-turn service
        RedCLSConfigurationLibrary.setiEntorno(RedCLSConstantes.ENTORNO_REAL);
        assertEquals("https://payments.example/TPV_PC/services/rest/tpvpc/v1/closeTurn", ServiceEndpoints.getCloseTurnUrl());
        // setUp also sets environment 0 before each test, so if the assertion above fails, later
        // tests do not stay on the production setting.
        RedCLSConfigurationLibrary.setiEntorno(0);
    }
}
