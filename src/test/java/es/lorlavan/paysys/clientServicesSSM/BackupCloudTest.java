/*
 * Drives RedCLSBackupProductsManager end to end. Local changes are queued with the local* calls
 * and sent with the upload* calls, using the merchant data that an SSM login returns. They are
 * then read back with the cloud* and local* queries or pulled with the download* calls. Every
 * manager call answers through a callback into got, which fills the shared out array; llamar
 * clears that array, runs the call and pumps the main looper until a slot is set. signIn runs
 * before each test: it starts the server, calls BackupStandIn.vaciar(), sets environment 0 and a
 * licence, logs in and creates the local database.
 */
package es.lorlavan.paysys.clientServicesSSM;

import static es.lorlavan.paysys.clientServicesSSM.RedCLSBackupProductsManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import es.lorlavan.paysys.Operative.DTO.RedCLSLoginData;
import es.lorlavan.paysys.Operative.Managers.RedCLSMerchantConfigurationManager;
import es.lorlavan.paysys.Operative.RedCLSConfigurationLibrary;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.BackupException;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.ConsultaCategoriaDTO;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.ConsultaIvaDTO;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.ConsultaProductosDTO;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.ConsultaUnidadesMedida;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.ConsultaVentasDTO;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.DataCategoria;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.DataProducto;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.GestionProductosDTO;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.RespuestaAltaVentaDTO;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.RespuestaConsultaCategoriaDTO;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.RespuestaConsultaProductosDTO;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.RespuestaConsultaVentasDTO;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.RespuestaGestionCategoriasDTO;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.RespuestaGestionProductosDTO;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.RespuestaIVADTO;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.RespuestaUnidadesMedidaDTO;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.TiposIva;
import es.lorlavan.paysys.standin.BackupStandIn;
import es.lorlavan.paysys.standin.StandInServer;

/** Product backup against the backup cloud stand-in, after a sign-in, as an app calls RedCLSBackupProductsManager. */
@RunWith(RobolectricTestRunner.class)
public class BackupCloudTest {

    /**
     * Robolectric's application context, passed to every manager call and used for the local
     * database.
     */
    final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Slot 0 holds the last callback result and slot 1 its BackupException.
     */
    final Object[] out = new Object[2];
    /**
     * Merchant from the login in signIn. Its first terminal's FUC, kept in fuc, keys the local
     * queue and the local queries.
     */
    RedCLSMerchantData comercio;
    String fuc;

    /**
     * Callback target passed as this::got to every manager call. It overwrites both slots, so only
     * the latest answer is kept.
     */
    void got(Object r, BackupException e) {
        out[0] = r;
        out[1] = e;
    }

    /** Makes the call and runs the main looper until its callback has answered. */
    void llamar(Runnable llamada) throws InterruptedException {
        // Both slots are cleared first, because the loop below stops as soon as either one is
        // non-null, and a stale answer would end it at once.
        out[0] = null;
        out[1] = null;
        llamada.run();
        // The loop runs at most 3000 rounds of 10 ms, about 30 s. Idling the main looper lets
        // callbacks posted to it run, and the sleep gives work on other threads time. If nothing
        // answers, the loop simply ends and the caller sees nulls.
        for (int i = 0; i < 3000 && out[0] == null && out[1] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The answer of a call that must succeed. */
    Object esperar(Runnable llamada) throws InterruptedException {
        llamar(llamada);
        BackupException e = (BackupException) out[1];
        // When the callback reported a BackupException, the test fails with that error's code and
        // message as the assertion text.
        assertNull(e == null ? null : e.getErrorCode() + " " + e.getMsgReturn(), e);
        return out[0];
    }

    /**
     * Unlike esperar, this does not check that an error came back. A call that succeeds returns
     * null here.
     */
    BackupException esperarError(Runnable llamada) throws InterruptedException {
        llamar(llamada);
        return (BackupException) out[1];
    }

    @Before
    public void signIn() throws Exception {
        StandInServer.start();
        BackupStandIn.vaciar();
        // The environment and the licence are set before the login below, which is the first
        // server call in each test.
        RedCLSConfigurationLibrary.setiEntorno(0);
        RedCLSConfigurationLibrary.setAppLicense("LIC-DEV-PAYSYS-0001");
        comercio = login("comercio3", "Clave9012");
        // Only the first terminal of the first merchant is used.
        fuc = comercio.getTerminalList().get(0).getFuc();
        // createLocalDAO returns null on success, so this asserts that the local database was
        // created.
        assertNull(createLocalDAO(ctx));
    }

    /** SSM sign-in; the merchant data it gives is what the app hands to the backup calls. */
    RedCLSMerchantData login(String usuario, String clave) {
        // Code 0 is the only accepted login result; any other code fails the test before the
        // merchant list is read.
        RedCLSLoginSsmResponse r = RedCLSMerchantConfigurationManager.login(new RedCLSLoginData(ctx, usuario, clave));
        assertEquals(Integer.valueOf(0), r.getCode());
        return r.getMerchantList().get(0);
    }

    /** Local changes of each kind reach the store; the local pending lists empty and the store's answers show them. */
    @Test
    public void subidaDeCambiosLocales() throws Exception {
        // Id 0 queues an alta, and the store assigns the real id, read back below. Local calls
        // answer before they return, as BackupLocalTest shows, so no waiting is needed here.
        localAltaCategoria(ctx, fuc, BackupLocalTest.categoria(0, "Refrescos"), this::got);
        RespuestaGestionCategoriasDTO subidas = (RespuestaGestionCategoriasDTO) esperar(() -> uploadLocalCategoriasForMerchan(ctx, comercio, this::got));
        // One queued change gives one entry in the upload answer, and the pending queue is emptied
        // afterwards.
        assertEquals(1, subidas.getOperacionesCategorias().size());
        assertTrue(localPendientesGestionesCategoriasForfuc(ctx, fuc).isEmpty());
        // After the upload the category is readable locally. In BackupLocalTest, the same query
        // with only queued changes answers 612 instead of a list.
        DataCategoria cat = ((RespuestaConsultaCategoriaDTO) esperar(() -> localConsultarCategoria(ctx, fuc, new ConsultaCategoriaDTO(), this::got))).getCategorias().get(0);
        assertEquals("Refrescos", cat.getNombre());

        // A modification carries the store's id, taken from cat. The size check below shows the
        // upload replaces the name rather than adding a second category.
        localModificarCategoria(ctx, fuc, BackupLocalTest.categoria(cat.getIdCategoria(), "Bebidas"), this::got);
        esperar(() -> uploadLocalCategoriasForMerchan(ctx, comercio, this::got));
        List<DataCategoria> nube = ((RespuestaConsultaCategoriaDTO) esperar(() -> cloudConsultarCategoria(ctx, comercio, new ConsultaCategoriaDTO(), this::got))).getCategorias();
        assertEquals(1, nube.size());
        assertEquals("Bebidas", nube.get(0).getNombre());

        GestionProductosDTO prod = BackupLocalTest.producto(0, "Cola");
        // The product points at the uploaded category. subidaRechazadaPorLaNube shows that an
        // unknown category is refused.
        prod.setIdCategoria(cat.getIdCategoria());
        localAltaProducto(ctx, fuc, prod, this::got);
        assertEquals(1, ((RespuestaGestionProductosDTO) esperar(() -> uploadLocalProductosForMerchan(ctx, comercio, this::got))).getOperacionesProductos().size());
        assertTrue(localPendientesGestionesProductosForfuc(ctx, fuc).isEmpty());
        DataProducto p = ((RespuestaConsultaProductosDTO) esperar(() -> cloudConsultarProducto(ctx, comercio, new ConsultaProductosDTO(), this::got))).getProductos().get(0);
        assertEquals("Cola", p.getNombre());
        // On a product, getIdCategoria is a list, and its first entry must be the category set
        // above.
        assertEquals(cat.getIdCategoria(), p.getIdCategoria().get(0).intValue());

        // A baja is sent with the store's id. After the upload no product is left, and the cloud
        // query reports code 646 instead of a list.
        localBajaProducto(ctx, fuc, BackupLocalTest.producto(p.getIdProducto(), "Cola"), this::got);
        esperar(() -> uploadLocalProductosForMerchan(ctx, comercio, this::got));
        assertEquals(646, ((RespuestaConsultaProductosDTO) esperar(() -> cloudConsultarProducto(ctx, comercio, new ConsultaProductosDTO(), this::got))).getRespCode());

        localAltaVenta(ctx, fuc, BackupLocalTest.venta("000777", 4.5), this::got);
        RespuestaAltaVentaDTO ventas = (RespuestaAltaVentaDTO) esperar(() -> uploadLocalVentasForMerchan(ctx, comercio, this::got));
        // The upload answer carries the store's id for the new sale, which is positive.
        assertTrue(ventas.getIdVenta() > 0);
        assertTrue(localPendientesAltasVentasForfuc(ctx, fuc).isEmpty());
        ConsultaVentasDTO consulta = new ConsultaVentasDTO();
        // A range from 1 to now in epoch milliseconds covers the sale, which BackupLocalTest.venta
        // dates one minute back. Ten elements per page is enough for one sale.
        consulta.setFechaInicio(1);
        consulta.setFechaFin(System.currentTimeMillis());
        consulta.setElemPag(10);
        RespuestaConsultaVentasDTO v = (RespuestaConsultaVentasDTO) esperar(() -> cloudConsultarVentas(ctx, comercio, consulta, this::got));
        assertEquals(1, v.getVentas().size());
        assertEquals("000777", v.getVentas().get(0).getOrder());
        // The id in the store's list matches the one the upload returned, so both refer to the
        // same sale.
        assertEquals(ventas.getIdVenta(), v.getVentas().get(0).getIdVenta());
        // The local query now finds the uploaded sale, whereas before the upload BackupLocalTest
        // gets 643 from it.
        assertEquals(4.5, ((RespuestaConsultaVentasDTO) esperar(() -> localConsultarVentas(ctx, fuc, consulta, this::got))).getVentas().get(0).getImporte_final(), 0.001);
    }

    /** An alta of a product with an image, uploaded, gives the merchant's product id in the store. */
    int productoSubido(String nombre, byte[] imagen) throws Exception {
        localAltaCategoria(ctx, fuc, BackupLocalTest.categoria(0, "Refrescos"), this::got);
        esperar(() -> uploadLocalCategoriasForMerchan(ctx, comercio, this::got));
        // The local query answers synchronously, so out[0] already holds its result without
        // esperar. The first category is the one just uploaded.
        localConsultarCategoria(ctx, fuc, new ConsultaCategoriaDTO(), this::got);
        GestionProductosDTO prod = BackupLocalTest.producto(0, nombre);
        prod.setIdCategoria(((RespuestaConsultaCategoriaDTO) out[0]).getCategorias().get(0).getIdCategoria());
        // The image bytes are sent Base64-encoded because setImg64 takes text.
        prod.setImg64(Base64.getEncoder().encodeToString(imagen));
        localAltaProducto(ctx, fuc, prod, this::got);
        RespuestaGestionProductosDTO r = (RespuestaGestionProductosDTO) esperar(() -> uploadLocalProductosForMerchan(ctx, comercio, this::got));
        // The id comes from the first operation in the upload answer, which is the product just
        // added.
        return r.getOperacionesProductos().get(0).getIdProducto();
    }

    @Test
    public void descargaDeLaNube() throws Exception {
        int id = productoSubido("Cola", new byte[]{1, 2, 3});
        // Deleting the local database and recreating it leaves only what the store holds, so the
        // local reads below show that the downloads filled it.
        ctx.deleteDatabase("bkproductosredsys");
        assertNull(createLocalDAO(ctx));

        // The download answers with the store's categories and also writes them locally, as the
        // local query further down confirms.
        RespuestaConsultaCategoriaDTO cats = (RespuestaConsultaCategoriaDTO) esperar(() -> downloadCategoriasForMerchan(ctx, comercio, this::got));
        assertEquals("Refrescos", cats.getCategorias().get(0).getNombre());
        esperar(() -> downloadProductosForMerchan(ctx, comercio, this::got));
        localConsultarCategoria(ctx, fuc, new ConsultaCategoriaDTO(), this::got);
        assertEquals("Refrescos", ((RespuestaConsultaCategoriaDTO) out[0]).getCategorias().get(0).getNombre());
        localConsultarProducto(ctx, fuc, new ConsultaProductosDTO(), this::got);
        DataProducto p = ((RespuestaConsultaProductosDTO) out[0]).getProductos().get(0);
        // The local product keeps the store's id and the price of 1.5 set by
        // BackupLocalTest.producto.
        assertEquals(id, p.getIdProducto().intValue());
        assertEquals("Cola", p.getNombre());
        assertEquals(1.5, p.getImporte(), 0.001);
    }

    @Test
    public void ivaYUnidadesDeLaNube() throws Exception {
        ConsultaIvaDTO pais = new ConsultaIvaDTO();
        // The store answers three rates for this country, and the local query with the same key is
        // then expected to give three as well, with 10.0 as the third.
        pais.setCodPais(724);
        RespuestaIVADTO iva = (RespuestaIVADTO) esperar(() -> cloudConsultarTiposIva(ctx, comercio, pais, this::got));
        assertEquals(3, iva.getTiposIva().size());
        localConsultarTiposIva(ctx, fuc, pais, this::got);
        List<TiposIva> local = ((RespuestaIVADTO) out[0]).getTiposIva();
        assertEquals(3, local.size());
        assertEquals(10.0, local.get(2).getPorcIva(), 0.001);

        ConsultaUnidadesMedida idioma = new ConsultaUnidadesMedida();
        idioma.setIdioma(2);
        // Three units come from the store for this language, and the local query then has
        // Kilogramos second.
        RespuestaUnidadesMedidaDTO uds = (RespuestaUnidadesMedidaDTO) esperar(() -> cloudConsultarUnidadesMedida(ctx, comercio, idioma, this::got));
        assertEquals(3, uds.getMedidas().size());
        localConsultarUnidadesMedida(ctx, fuc, idioma, this::got);
        assertEquals("Kilogramos", ((RespuestaUnidadesMedidaDTO) out[0]).getMedidas().get(1).getNombreMedida());
    }

    @Test
    public void imagenDeProducto() throws Exception {
        // A 3 × 2 RGB image encoded as PNG, so the size of the downloaded bitmap can be checked
        // against it.
        BufferedImage png = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(png, "png", bytes);
        int id = productoSubido("Cola", bytes.toByteArray());

        ImageView nube = new ImageView(ctx);
        // The fill completes asynchronously, so imagen pumps the looper until the view holds a
        // drawable.
        cloudFillImageview(ctx, comercio, id, nube, null, false);
        Bitmap descargada = imagen(nube);
        assertEquals(3, descargada.getWidth());
        assertEquals(2, descargada.getHeight());

        ImageView local = new ImageView(ctx);
        // The local fill takes the FUC instead of the merchant data; only a non-null bitmap is
        // checked here.
        localFillImageview(ctx, fuc, id, local, null);
        assertNotNull(imagen(local));
    }

    /**
     * This is the same waiting loop as llamar, but it ends when the view gets a drawable. The cast
     * expects a BitmapDrawable, and if the view is still empty after about 30 s, getBitmap is
     * called on null.
     */
    Bitmap imagen(ImageView v) throws InterruptedException {
        for (int i = 0; i < 3000 && v.getDrawable() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return ((BitmapDrawable) v.getDrawable()).getBitmap();
    }

    @Test
    public void comercioSinServicioDeBackup() throws Exception {
        // The comercio2 merchant's download fails with error 518, while comercio3 works in the
        // other tests.
        RedCLSMerchantData sinServicio = login("comercio2", "Clave5678");
        assertEquals(518, esperarError(() -> downloadCategoriasForMerchan(ctx, sinServicio, this::got)).getErrorCode());
    }

    @Test
    public void subidaRechazadaPorLaNube() throws Exception {
        GestionProductosDTO prod = BackupLocalTest.producto(0, "Cola");
        // Category 424242 was never uploaded, so the store refuses the product with 636.
        prod.setIdCategoria(424242);
        localAltaProducto(ctx, fuc, prod, this::got);
        BackupException e = esperarError(() -> uploadLocalProductosForMerchan(ctx, comercio, this::got));
        assertEquals(636, e.getErrorCode());
        // The refused change leaves the queue and does not reach the store.
        assertTrue(localPendientesGestionesProductosForfuc(ctx, fuc).isEmpty());
        RespuestaConsultaProductosDTO nube = (RespuestaConsultaProductosDTO) esperar(() -> cloudConsultarProducto(ctx, comercio, new ConsultaProductosDTO(), this::got));
        // 646 is the same answer the store gives after its only product is deleted, so the refused
        // product was not stored.
        assertEquals(646, nube.getRespCode());
    }
}
