/*
 * Exercises the local half of RedCLSBackupProductsManager without any login. Changes to
 * categories, products and sales are queued per FUC, read back as pending lists, and discarded.
 * Local calls answer through got before they return, so each test reads out right after the call.
 * Each pending entry's getBajaLogica tells its kind: 1 for an alta, 3 for a modification, 2 for a
 * baja. The static builders categoria, producto and venta are shared with BackupCloudTest.
 */
package es.lorlavan.paysys.clientServicesSSM;

import static es.lorlavan.paysys.clientServicesSSM.RedCLSBackupProductsManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import es.lorlavan.paysys.clientServicesSSM.Sync.RedCLSRespuestaAltaVentaDTO;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.AltaVentaDTO;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.BackupException;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.ConsultaCategoriaDTO;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.ConsultaIvaDTO;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.ConsultaProductosDTO;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.ConsultaUnidadesMedida;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.ConsultaVentasDTO;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.DataCategoria;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.DataProducto;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.DataProductoVenta;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.GestionCategoriasDTO;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.GestionProductosDTO;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.RespuestaConsultaCategoriaDTO;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.RespuestaConsultaProductosDTO;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.RespuestaConsultaVentasDTO;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.RespuestaIVADTO;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.RespuestaUnidadesMedidaDTO;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.Ventas;

/** Product backup, local part (SQLite and preferences), as an app calls RedCLSBackupProductsManager. */
@RunWith(RobolectricTestRunner.class)
public class BackupLocalTest {

    /**
     * No login is made here; the local calls take this FUC directly.
     */
    static final String FUC = "999008881";
    final Context ctx = RuntimeEnvironment.getApplication();
    final Object[] out = new Object[2];

    /**
     * Writes both slots on every callback, so a success leaves out[1] null.
     */
    void got(Object r, BackupException e) {
        out[0] = r;
        out[1] = e;
    }

    /**
     * Category builder. Id 0 is used for altas and a real id for modifications and bajas; the
     * description and VAT id 2 are fixed.
     */
    static GestionCategoriasDTO categoria(int id, String nombre) {
        GestionCategoriasDTO g = new GestionCategoriasDTO();
        g.setIdCategoria(id);
        g.setNombre(nombre);
        g.setDescripcion("Bebidas frías");
        g.setIvaDefecto(2);
        return g;
    }

    /**
     * Product builder with category 4, unit type 1, price 1.5 in currency 978 and VAT id 2.
     * BackupCloudTest overrides the category, and the image where it needs real bytes.
     */
    static GestionProductosDTO producto(int id, String nombre) {
        GestionProductosDTO g = new GestionProductosDTO();
        g.setIdProducto(id);
        g.setIdCategoria(4);
        g.setNombre(nombre);
        g.setDescripcion("Lata 33 cl");
        g.setRefProducto("REF-1");
        g.setIdTipoMedida(1);
        g.setImporte(1.5);
        g.setCodMoneda(978);
        g.setIva(2);
        g.setImg64("iVBORw0KGgo=");
        return g;
    }

    @Test
    public void categoriasLocales() {
        // createLocalDAO returns null on success, and only after it does existeBaseLocal turn
        // true.
        assertFalse(existeBaseLocal(ctx));
        assertNull(createLocalDAO(ctx));
        assertTrue(existeBaseLocal(ctx));

        // A null error follows each call on success. The order alta, modification, baja fixes the
        // order of the pending list below.
        localAltaCategoria(ctx, FUC, categoria(0, "Refrescos"), this::got);
        assertNull(out[1]);
        localModificarCategoria(ctx, FUC, categoria(7, "Zumos"), this::got);
        assertNull(out[1]);
        localBajaCategoria(ctx, FUC, categoria(8, "Vinos"), this::got);
        assertNull(out[1]);

        List<DataCategoria> pend = localPendientesGestionesCategoriasForfuc(ctx, FUC);
        // Entries come back in queue order, each with its kind marker.
        assertEquals(3, pend.size());
        assertEquals("Refrescos", pend.get(0).getNombre());
        assertEquals(1, pend.get(0).getBajaLogica());
        assertEquals(7, pend.get(1).getIdCategoria());
        assertEquals("Zumos", pend.get(1).getNombre());
        assertEquals(3, pend.get(1).getBajaLogica());
        assertEquals(8, pend.get(2).getIdCategoria());
        assertEquals(2, pend.get(2).getBajaLogica());

        // Pending changes are not yet categories of the merchant: they reach the store on upload.
        localConsultarCategoria(ctx, FUC, new ConsultaCategoriaDTO(), this::got);
        // The answer comes as a response code in out[0], 612 here, not as an exception in out[1].
        assertEquals(612, ((RespuestaConsultaCategoriaDTO) out[0]).getRespCode());

        // Discarding returns null on success and empties the whole queue for this FUC.
        assertNull(localDescartarGestionesCategoriasForfuc(ctx, FUC));
        assertTrue(localPendientesGestionesCategoriasForfuc(ctx, FUC).isEmpty());
    }

    @Test
    public void productosLocales() {
        localAltaProducto(ctx, FUC, producto(0, "Cola"), this::got);
        assertNull(out[1]);
        localModificarProducto(ctx, FUC, producto(5, "Cola zero"), this::got);
        assertNull(out[1]);
        localBajaProducto(ctx, FUC, producto(6, "Tónica"), this::got);
        assertNull(out[1]);

        List<DataProducto> pend = localPendientesGestionesProductosForfuc(ctx, FUC);
        assertEquals(3, pend.size());
        assertEquals("Cola", pend.get(0).getNombre());
        // Pending products keep the image text and the price exactly as queued.
        assertEquals("iVBORw0KGgo=", pend.get(0).getImg64());
        assertEquals(1.5, pend.get(0).getImporte(), 0.001);
        assertEquals(1, pend.get(0).getBajaLogica());
        assertEquals(5, pend.get(1).getIdProducto().intValue());
        assertEquals(3, pend.get(1).getBajaLogica());
        assertEquals(6, pend.get(2).getIdProducto().intValue());
        assertEquals(2, pend.get(2).getBajaLogica());

        localConsultarProducto(ctx, FUC, new ConsultaProductosDTO(), this::got);
        // As with categories, queued products do not appear in the query, which answers 646.
        assertEquals(646, ((RespuestaConsultaProductosDTO) out[0]).getRespCode());

        assertNull(localDescartarGestionesProductosForfuc(ctx, FUC));
        assertTrue(localPendientesGestionesProductosForfuc(ctx, FUC).isEmpty());
    }

    /**
     * Sale builder: terminal 1, state 'A', currency 978, dated one minute back so that a query
     * ending now covers it. Its one line has two units at half the total each, so the line adds up
     * to the sale's amount, for example 3.0 = 2 × 1.5.
     */
    static AltaVentaDTO venta(String order, double importe) {
        AltaVentaDTO v = new AltaVentaDTO();
        v.setTerminal(1);
        v.setOrder(order);
        v.setTipo(1);
        v.setFechaVenta(System.currentTimeMillis() - 60000);
        v.setEstado('A');
        v.setSistema_procesa('0');
        v.setMoneda(978);
        v.setImporte_inicial(importe);
        v.setImporte_final(importe);
        DataProductoVenta linea = new DataProductoVenta();
        linea.setIdProducto(5);
        linea.setTipoMedida(1);
        linea.setImporteUnidad(importe / 2);
        linea.setUnidades(2);
        v.setListaProductos(Arrays.asList(linea));
        return v;
    }

    @Test
    public void ventasLocales() {
        AltaVentaDTO v = venta("000123", 3.0);
        // The coordinates are optional extras, and the pending sale must keep them, as the
        // longitude check shows.
        v.setLatitud(28.1);
        v.setLongitud(-15.4);
        localAltaVenta(ctx, FUC, v, this::got);
        assertNull(out[1]);

        List<Ventas> pend = localPendientesAltasVentasForfuc(ctx, FUC);
        assertEquals(1, pend.size());
        assertEquals("000123", pend.get(0).getOrder());
        assertEquals(3.0, pend.get(0).getImporte_final(), 0.001);
        assertEquals(2.0, pend.get(0).getProductos().get(0).getUnidades(), 0.001);
        assertEquals(-15.4, pend.get(0).getLongitud(), 0.0001);

        ConsultaVentasDTO consulta = new ConsultaVentasDTO();
        consulta.setFechaInicio(1);
        consulta.setFechaFin(System.currentTimeMillis());
        consulta.setElemPag(10);
        localConsultarVentas(ctx, FUC, consulta, this::got);
        // A queued sale is not yet in the sale query, which answers 643.
        assertEquals(643, ((RespuestaConsultaVentasDTO) out[0]).getRespCode());

        assertNull(localDescartarAltasVentasForfuc(ctx, FUC));
        assertTrue(localPendientesAltasVentasForfuc(ctx, FUC).isEmpty());
    }

    @Test
    public void respuestaDeAltaDeVentaEnLatin1() {
        RedCLSRespuestaAltaVentaDTO r = new RedCLSRespuestaAltaVentaDTO();
        // The ó is a single ISO-8859-1 byte, which is not valid UTF-8. The parse must still
        // succeed, return null, and yield idVenta 42.
        byte[] b = "{\"firma\":\"x\",\"mensaje\":{\"respCode\":0,\"respDesc\":\"Operaci\u00f3n correcta\",\"idVenta\":42}}"
                .getBytes(StandardCharsets.ISO_8859_1);
        assertNull(r.setupFromServerResponse(ByteBuffer.wrap(b)));
        assertEquals(42, r.getIdVenta());
    }

    @Test
    public void ivaYUnidadesLocales() {
        // The local VAT query answers even without a download in this test: the first rate has id
        // 2 at 21.0.
        localConsultarTiposIva(ctx, FUC, new ConsultaIvaDTO(), this::got);
        RespuestaIVADTO iva = (RespuestaIVADTO) out[0];
        assertEquals(2, iva.getTiposIva().get(0).getIdIva());
        assertEquals(21.0, iva.getTiposIva().get(0).getPorcIva(), 0.001);

        localConsultarUnidadesMedida(ctx, FUC, new ConsultaUnidadesMedida(), this::got);
        RespuestaUnidadesMedidaDTO uds = (RespuestaUnidadesMedidaDTO) out[0];
        assertEquals(1, uds.getMedidas().get(0).getIdMedida());
        assertEquals("Metros", uds.getMedidas().get(0).getNombreMedida());

        // a unit downloaded without a description
        ctx.getSharedPreferences("BkpMedidas", 0).edit().putString("CODIDIOMA2UNIDADESMEDIDA", "#7$Cajas$").commit();
        localConsultarUnidadesMedida(ctx, FUC, new ConsultaUnidadesMedida(), this::got);
        uds = (RespuestaUnidadesMedidaDTO) out[0];
        assertEquals("Cajas", uds.getMedidas().get(0).getNombreMedida());
        assertEquals("", uds.getMedidas().get(0).getDescripcionMedida());
    }

    @Test
    public void elementoInvalidoRechazado() {
        // An empty name is refused with error 999 and a message naming the field, and nothing is
        // queued.
        localAltaCategoria(ctx, FUC, categoria(0, ""), this::got);
        assertEquals("Error en dato: nombre", ((BackupException) out[1]).getMsgReturn());
        assertEquals(999, ((BackupException) out[1]).getErrorCode());
        assertTrue(localPendientesGestionesCategoriasForfuc(ctx, FUC).isEmpty());
    }
}
