/*
 * Stand-in for the backup cloud (BackupController, served by StandInServer): a small working replacement that keeps,
 * per merchant (FUC), categories, products with their images and sales in memory, plus VAT types per country and
 * measure units per language. It answers the queries from that store, applies the uploaded changes (gestión de
 * categorías/productos, alta de venta), serves product images (downloadImg) and refuses invalid requests with the
 * service's error codes (Sync/BackupErrorType). Requests carry one form field datoEntrada = {"mensaje":"<json>",
 * "firma":"<hex>"}; replies use the same envelope. Signatures are not verified (plain stand-in, no licence check).
 */
package es.lorlavan.paysys.standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class BackupStandIn {

    static final String BASE = "/PaysysWebService/BackupController/";

    /** The data of one merchant. Ids are the store's own, handed out on alta. */
    static final class Comercio {
        final Map<Integer, JsonObject> categorias = new TreeMap<>();
        final Map<Integer, JsonObject> productos = new TreeMap<>();
        final Map<Integer, byte[]> imagenes = new TreeMap<>();
        final List<JsonObject> ventas = new ArrayList<>();
    }

    static final Map<String, Comercio> COMERCIOS = new ConcurrentHashMap<>();
    /** VAT types per country: {codIva, porcIva}. */
    static final Map<Integer, double[][]> IVAS = new ConcurrentHashMap<>();
    /** Measure units per language: {idMedida, nombre, descripción}. */
    static final Map<Integer, String[][]> MEDIDAS = new ConcurrentHashMap<>();
    private static final AtomicInteger SIGUIENTE_ID = new AtomicInteger(100);

    static {
        IVAS.put(724, new double[][]{{1, 4}, {2, 21}, {3, 10}});
        MEDIDAS.put(2, new String[][]{{"1", "Unidades", "Unidades sueltas"}, {"2", "Kilogramos", "Peso en kg"},
                {"3", "Litros", "Volumen en l"}});
        MEDIDAS.put(1, new String[][]{{"1", "Units", "Single units"}, {"2", "Kilograms", "Weight in kg"},
                {"3", "Litres", "Volume in l"}});
    }

    interface Operacion {
        JsonObject run(Comercio comercio, JsonObject peticion);
    }

    static void register(StandInServer server) {
        // A merchant of the sign-in server that holds the backup service (100701), and its user.
        SsmStandIn.Comercio conBackup = new SsmStandIn.Comercio("999008883", "COMERCIO PRUEBA TRES SL", "PRUEBA TRES",
                "Vb5Nq8Wc2XzK7mLp", List.of("100101", "100701"),
                List.of(new SsmStandIn.Terminal("1", 2, 978, "EUR", "Rt4Yu7Io1Pa3Sd6Fg9Hj", "Qw2Er5Ty8Ui1Op4As7Df0Gh3Jk6Lz9Xc",
                        List.of("100101", "100701"))));
        SsmStandIn.USUARIOS.put("comercio3", new SsmStandIn.Usuario("comercio3", "Clave9012", "U0003", 1, List.of(conBackup)));
        operacion(server, "consultaCategoria", BackupStandIn::consultaCategoria);
        operacion(server, "gestionCategoria", BackupStandIn::gestionCategoria);
        operacion(server, "consultaProducto", BackupStandIn::consultaProducto);
        operacion(server, "gestionProducto", BackupStandIn::gestionProducto);
        operacion(server, "altaVenta", BackupStandIn::altaVenta);
        operacion(server, "consultaVenta", BackupStandIn::consultaVenta);
        operacion(server, "consultaIva", BackupStandIn::consultaIva);
        operacion(server, "consultaUdsMedida", BackupStandIn::consultaUdsMedida);
        server.handle(BASE + "downloadImg", BackupStandIn::downloadImg);
    }

    /** Empties the merchants' data (VAT types and units stay). */
    public static void vaciar() {
        COMERCIOS.clear();
    }

    static Comercio comercio(String fuc) {
        return COMERCIOS.computeIfAbsent(fuc, f -> new Comercio());
    }

    private static void operacion(StandInServer server, String nombre, Operacion op) {
        server.handle(BASE + nombre, ex -> {
            JsonObject respuesta;
            JsonObject peticion = peticion(ex);
            if (peticion == null) {
                respuesta = error(4);
            } else if (!peticion.has("mensaje")) {
                respuesta = error(5);
            } else {
                JsonObject datos;
                try {
                    JsonElement m = peticion.get("mensaje");
                    datos = m.isJsonObject() ? m.getAsJsonObject() : JsonParser.parseString(m.getAsString()).getAsJsonObject();
                } catch (RuntimeException e) {
                    datos = null;
                }
                if (datos == null) {
                    respuesta = error(5);
                } else if (!datos.has("fuc") && !nombre.startsWith("consultaIva") && !nombre.startsWith("consultaUds")) {
                    respuesta = error(615);
                } else {
                    String fuc = datos.has("fuc") ? datos.get("fuc").getAsString() : "";
                    if (datos.has("fuc") && fuc.isEmpty()) {
                        respuesta = error(615);
                    } else {
                        Comercio c = comercio(fuc);
                        synchronized (c) {
                            respuesta = op.run(c, datos);
                        }
                    }
                }
            }
            String mensaje = respuesta.toString();
            JsonObject sobre = new JsonObject();
            sobre.addProperty("mensaje", mensaje);
            sobre.addProperty("firma", sha256(mensaje));
            StandInServer.reply(ex, 200, "application/json", new Gson().toJson(sobre));
        });
    }

    /** The envelope in the single form field datoEntrada (the form is ISO-8859-1, UrlEncodedFormEntity's default). */
    private static JsonObject peticion(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            return null;
        }
        for (String par : StandInServer.body(ex).split("&")) {
            if (par.startsWith("datoEntrada=")) {
                try {
                    String sobre = URLDecoder.decode(par.substring(12), StandardCharsets.ISO_8859_1);
                    return JsonParser.parseString(sobre).getAsJsonObject();
                } catch (RuntimeException e) {
                    return new JsonObject();
                }
            }
        }
        return null;
    }

    static JsonObject ok(String desc) {
        JsonObject r = new JsonObject();
        r.addProperty("respCode", 0);
        r.addProperty("respDesc", desc);
        return r;
    }

    static JsonObject error(int code) {
        JsonObject r = new JsonObject();
        r.addProperty("respCode", code);
        r.addProperty("respDesc", "Error " + code);
        return r;
    }

    private static int entero(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsInt() : 0;
    }

    private static double decimal(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsDouble() : 0;
    }

    private static String texto(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    // ---------------------------------------------------------------- categorías

    private static JsonObject consultaCategoria(Comercio c, JsonObject p) {
        int id = entero(p, "idCategoria");
        int idioma = entero(p, "codIdioma");
        int padre = entero(p, "catPadre");
        JsonArray lista = new JsonArray();
        for (JsonObject cat : c.categorias.values()) {
            if ((id > 0 && entero(cat, "idCategoria") != id)
                    || (id <= 0 && idioma > 0 && entero(cat, "codIdioma") != idioma)
                    || (id <= 0 && padre > 0 && entero(cat, "catPadre") != padre)) {
                continue;
            }
            lista.add(cat.deepCopy());
        }
        if (lista.isEmpty()) {
            return error(612);
        }
        JsonObject r = ok("Consulta de categorías correcta");
        r.add("categorias", lista);
        return r;
    }

    private static JsonObject gestionCategoria(Comercio c, JsonObject p) {
        int accion = entero(p, "accion");
        int id = entero(p, "idCategoria");
        if (accion < 1 || accion > 3) {
            return error(616);
        }
        if (accion != 1 && !c.categorias.containsKey(id)) {
            return error(612);
        }
        if (accion == 2) {
            c.categorias.remove(id);
            JsonObject r = ok("Categoría eliminada");
            r.add("categoria", JsonNull.INSTANCE);
            return r;
        }
        if (texto(p, "nombre").isEmpty()) {
            return error(618);
        }
        if (entero(p, "ivaDefecto") < 0) {
            return error(617);
        }
        int padre = entero(p, "idCategoriaPadre");
        if (padre > 0 && !c.categorias.containsKey(padre)) {
            return error(614);
        }
        if (accion == 1) {
            id = SIGUIENTE_ID.incrementAndGet();
        }
        JsonObject cat = new JsonObject();
        cat.addProperty("idCategoria", id);
        cat.addProperty("nombre", texto(p, "nombre"));
        cat.addProperty("descripcion", texto(p, "descripcion"));
        cat.addProperty("codIdioma", entero(p, "codIdioma"));
        cat.addProperty("ivaDef", entero(p, "ivaDefecto"));
        cat.addProperty("catPadre", padre);
        c.categorias.put(id, cat);
        JsonObject r = ok(accion == 1 ? "Categoría añadida" : "Categoría modificada");
        r.add("categoria", cat.deepCopy());
        return r;
    }

    // ---------------------------------------------------------------- productos

    private static JsonObject consultaProducto(Comercio c, JsonObject p) {
        int id = entero(p, "idProducto");
        int categoria = entero(p, "idCategoria");
        int idioma = entero(p, "codIdioma");
        JsonArray lista = new JsonArray();
        for (JsonObject prod : c.productos.values()) {
            if ((id > 0 && entero(prod, "idProducto") != id)
                    || (categoria > 0 && !prod.getAsJsonArray("idCategoria").contains(new com.google.gson.JsonPrimitive(categoria)))
                    || (id <= 0 && idioma > 0 && entero(prod, "codIdioma") != idioma)) {
                continue;
            }
            lista.add(prod.deepCopy());
        }
        if (lista.isEmpty()) {
            return error(646);
        }
        JsonObject r = ok("Consulta de productos correcta");
        r.add("productos", lista);
        return r;
    }

    private static JsonObject gestionProducto(Comercio c, JsonObject p) {
        int accion = entero(p, "accion");
        int id = entero(p, "idProducto");
        if (accion < 1 || accion > 3) {
            return error(616);
        }
        if (accion != 1 && !c.productos.containsKey(id)) {
            return error(646);
        }
        if (accion == 2) {
            c.productos.remove(id);
            c.imagenes.remove(id);
            JsonObject r = ok("Producto eliminado");
            r.add("producto", JsonNull.INSTANCE);
            return r;
        }
        int categoria = entero(p, "idCategoriaNew") > 0 ? entero(p, "idCategoriaNew") : entero(p, "idCategoria");
        if (!c.categorias.containsKey(categoria)) {
            return error(636);
        }
        if (texto(p, "nombre").isEmpty()) {
            return error(accion == 1 ? 638 : 639);
        }
        if (decimal(p, "importe") <= 0) {
            return error(633);
        }
        byte[] imagen = null;
        if (!texto(p, "img64").isEmpty()) {
            try {
                imagen = Base64.getMimeDecoder().decode(texto(p, "img64"));
            } catch (IllegalArgumentException e) {
                return error(5);
            }
        }
        if (accion == 1) {
            id = SIGUIENTE_ID.incrementAndGet();
        }
        if (imagen != null) {
            c.imagenes.put(id, imagen);
        }
        JsonObject prod = new JsonObject();
        prod.addProperty("fuc", texto(p, "fuc"));
        prod.addProperty("idProducto", id);
        prod.addProperty("nombre", texto(p, "nombre"));
        prod.addProperty("descripcion", texto(p, "descripcion"));
        JsonArray cats = new JsonArray();
        cats.add(categoria);
        prod.add("idCategoria", cats);
        prod.addProperty("refProducto", texto(p, "refProducto"));
        prod.addProperty("idTipoMedida", entero(p, "idTipoMedida"));
        prod.addProperty("importe", decimal(p, "importe"));
        prod.addProperty("codMoneda", entero(p, "codMoneda"));
        prod.addProperty("codIdioma", entero(p, "codIdioma"));
        prod.addProperty("impOferta", decimal(p, "impOferta"));
        prod.addProperty("porcentDescuento", decimal(p, "porcentDescuento"));
        prod.addProperty("pais", entero(p, "pais"));
        prod.addProperty("iva", entero(p, "iva"));
        prod.addProperty("urlImagen", c.imagenes.containsKey(id)
                ? "https://dev.payments.example:" + StandInServer.PORT + BASE + "downloadImg?fuc=" + texto(p, "fuc") + "&idProducto=" + id
                : "");
        c.productos.put(id, prod);
        JsonObject r = ok(accion == 1 ? "Producto añadido" : "Producto modificado");
        r.add("producto", prod.deepCopy());
        return r;
    }

    private static void downloadImg(HttpExchange ex) throws IOException {
        String fuc = null;
        int id = 0;
        String query = ex.getRequestURI().getRawQuery();
        for (String par : query == null ? new String[0] : query.split("&")) {
            if (par.startsWith("fuc=")) {
                fuc = URLDecoder.decode(par.substring(4), StandardCharsets.UTF_8);
            } else if (par.startsWith("idProducto=")) {
                try {
                    id = Integer.parseInt(par.substring(11));
                } catch (NumberFormatException e) {
                    id = 0;
                }
            }
        }
        Comercio c = fuc == null ? null : COMERCIOS.get(fuc);
        byte[] imagen = c == null ? null : c.imagenes.get(id);
        if (imagen == null) {
            StandInServer.reply(ex, 404, "text/plain", "Error 404: imagen no encontrada");
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "image/png");
        ex.sendResponseHeaders(200, imagen.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(imagen);
        }
    }

    // ---------------------------------------------------------------- ventas

    private static JsonObject altaVenta(Comercio c, JsonObject p) {
        if (entero(p, "terminal") <= 0) {
            return error(620);
        }
        String order = texto(p, "order");
        if (order.isEmpty()) {
            return error(621);
        }
        if (p.get("fechaVenta") == null || p.get("fechaVenta").getAsLong() <= 0) {
            return error(623);
        }
        if (!Character.isLetter(texto(p, "estado").isEmpty() ? '0' : texto(p, "estado").charAt(0))) {
            return error(624);
        }
        if (entero(p, "moneda") <= 0) {
            return error(625);
        }
        if (decimal(p, "importe_inicial") <= 0) {
            return error(626);
        }
        if (decimal(p, "importe_final") <= 0) {
            return error(627);
        }
        if (entero(p, "tipo") <= 0) {
            return error(635);
        }
        for (JsonObject v : c.ventas) {
            if (order.equals(texto(v, "order")) && entero(v, "terminal") == entero(p, "terminal")) {
                return error(645);
            }
        }
        JsonObject venta = p.deepCopy();
        int id = SIGUIENTE_ID.incrementAndGet();
        venta.addProperty("idVenta", id);
        venta.add("productos", venta.has("listaProductos") ? venta.remove("listaProductos") : new JsonArray());
        c.ventas.add(venta);
        JsonObject r = ok("Venta añadida");
        r.addProperty("idVenta", id);
        return r;
    }

    private static JsonObject consultaVenta(Comercio c, JsonObject p) {
        int numPag = entero(p, "numPag");
        int elemPag = entero(p, "elemPag");
        long desde = p.has("fechaInicio") ? p.get("fechaInicio").getAsLong() : 0;
        long hasta = p.has("fechaFin") ? p.get("fechaFin").getAsLong() : 0;
        if (elemPag < 1) {
            return error(628);
        }
        if (numPag < 0) {
            return error(629);
        }
        if (desde > hasta) {
            return error(642);
        }
        List<JsonObject> encontradas = new ArrayList<>();
        for (JsonObject v : c.ventas) {
            long f = v.get("fechaVenta").getAsLong();
            if (f >= desde && f <= hasta) {
                encontradas.add(v);
            }
        }
        if (encontradas.isEmpty()) {
            return error(643);
        }
        JsonArray pagina = new JsonArray();
        for (int i = numPag * elemPag; i < Math.min(encontradas.size(), (numPag + 1) * elemPag); i++) {
            pagina.add(encontradas.get(i).deepCopy());
        }
        JsonObject r = ok("Consulta de ventas correcta");
        r.addProperty("numElem", pagina.size());
        r.addProperty("paginaActual", numPag);
        r.addProperty("totalPaginas", (encontradas.size() + elemPag - 1) / elemPag);
        r.add("ventas", pagina);
        return r;
    }

    // ---------------------------------------------------------------- IVA y unidades

    private static JsonObject consultaIva(Comercio c, JsonObject p) {
        int pais = entero(p, "codPais");
        JsonArray lista = new JsonArray();
        for (double[] iva : IVAS.getOrDefault(pais, new double[0][])) {
            JsonObject t = new JsonObject();
            t.addProperty("codIva", (int) iva[0]);
            t.addProperty("idIva", (int) iva[0]);
            t.addProperty("codPais", pais);
            t.addProperty("porcIva", iva[1]);
            lista.add(t);
        }
        JsonObject r = ok("Consulta de tipos de IVA correcta");
        r.add("tiposIva", lista);
        return r;
    }

    private static JsonObject consultaUdsMedida(Comercio c, JsonObject p) {
        int idioma = entero(p, "idioma");
        JsonArray lista = new JsonArray();
        for (String[] m : MEDIDAS.getOrDefault(idioma, new String[0][])) {
            JsonObject t = new JsonObject();
            t.addProperty("idMedida", Integer.parseInt(m[0]));
            t.addProperty("codIdioma", idioma);
            t.addProperty("nombreMedida", m[1]);
            t.addProperty("descripcionMedida", m[2]);
            lista.add(t);
        }
        JsonObject r = ok("Consulta de unidades de medida correcta");
        r.add("medidas", lista);
        return r;
    }

    private static String sha256(String texto) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(texto.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        StandInServer.main(args);
    }
}
