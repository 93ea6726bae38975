/*
 * Stand-in for the iTPVPC SOAP services (PinPad operations, payments, queries, refunds, tickets, close turn, offline upload, virtual POS, tax-free), served by StandInServer.
 */
package es.lorlavan.paysys.standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TpvpcStandIn {

    /** Every SOAP service of the server lives under this path; the operation comes in SOAPAction. */
    static final String SOAP_PATH = "/TPV_PC/services/";
    static final String UPLOAD_PATH = "/TPV_PC_ModAdmin/services/rest/tpvpcOffline/v1/uploadFile";

    /**
     * SOAP operations by name (SOAPAction). Each area puts its own operations here in register, each
     * handler taking the request document (CDATA already unwrapped) and returning the reply document.
     */
    static final Map<String, Function<String, String>> OPERACIONES = new ConcurrentHashMap<>();

    static void register(StandInServer server) {
        server.handle(SOAP_PATH, TpvpcStandIn::soap);
        registerCard(server);
        registerPinPadInit();
        registerConsultas(server);
        registerTaxFree();
    }

    // ------------------------------------------------------------------------------------------
    // SOAP transport shared by every operation
    // ------------------------------------------------------------------------------------------

    private static void soap(HttpExchange exchange) throws IOException {
        String body = StandInServer.body(exchange);
        String metodo = exchange.getRequestHeaders().getFirst("SOAPAction");
        metodo = metodo == null ? "" : metodo.replace("\"", "").trim();
        Function<String, String> operacion = OPERACIONES.get(metodo);
        if (operacion == null) {
            StandInServer.reply(exchange, 500, "text/xml", "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                    + "<soapenv:Body><soapenv:Fault><faultcode>soapenv:Client</faultcode><faultstring>Operacion desconocida: "
                    + escape(metodo) + "</faultstring></soapenv:Fault></soapenv:Body></soapenv:Envelope>");
            return;
        }
        INTERCAMBIO.set(exchange);
        String respuesta = operacion.apply(peticion(body));
        StandInServer.reply(exchange, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
                + "<ns:" + metodo + "Response xmlns:ns=\"http://webservices.tpvpc.sermepa.es\"><" + metodo + "Return>"
                + escape(respuesta) + "</" + metodo + "Return></ns:" + metodo + "Response></soapenv:Body></soapenv:Envelope>");
    }

    /** The exchange being answered, for operations that read its path or set its headers (sessions). */
    static final ThreadLocal<HttpExchange> INTERCAMBIO = new ThreadLocal<>();

    /** The request document: the CDATA of the Body, or the Body's content when there is none. */
    static String peticion(String soap) {
        int cdata = soap.indexOf("<![CDATA[");
        if (cdata >= 0) {
            return soap.substring(cdata + 9, soap.lastIndexOf("]]>"));
        }
        String body = campo(soap, "soapenv:Body");
        return body != null ? body : soap;
    }

    /** Text of the first &lt;tag&gt;…&lt;/tag&gt; (exact name), or null. */
    static String campo(String xml, String tag) {
        if (xml == null) {
            return null;
        }
        int inicio = xml.indexOf("<" + tag + ">");
        if (inicio < 0) {
            return null;
        }
        inicio += tag.length() + 2;
        int fin = xml.indexOf("</" + tag + ">", inicio);
        return fin < 0 ? null : xml.substring(inicio, fin);
    }

    /** Key of the card-data cipher the server shares with its PinPads (they encipher, it deciphers). */
    private static final String CLAVE_TARJETAS = "7305918264";

    /** Digits shifted by the key; other characters unchanged. */
    static String cifrar(String texto) {
        return desplazar(texto, 1);
    }

    static String descifrar(String texto) {
        return desplazar(texto, -1);
    }

    private static String desplazar(String texto, int signo) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < texto.length(); i++) {
            char c = texto.charAt(i);
            if (c >= '0' && c <= '9') {
                int d = (c - '0' + signo * (CLAVE_TARJETAS.charAt(i % CLAVE_TARJETAS.length()) - '0') + 10) % 10;
                sb.append((char) ('0' + d));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String hexToString(String hex) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            sb.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
        }
        return sb.toString();
    }

    static String toHex(String text) {
        StringBuilder sb = new StringBuilder();
        for (byte b : text.getBytes(StandardCharsets.ISO_8859_1)) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------------------------------
    // Card operations: trataOperacionPinPad, token payment (trataPeticionPago), uploadFile
    // ------------------------------------------------------------------------------------------

    /** Offline settings given to a terminal (fuc-terminal) at the end of its PinPad initialisation. */
    static final Map<String, String> OFFLINE = new ConcurrentHashMap<>();

    /**
     * Lets a terminal's PinPad approve offline (stripe too when banda) up to limImpOff euros per
     * operation and limOpOff operations per file, from its next initialisation; null limits stop it.
     */
    public static void permitirOffline(String fuc, String terminal, String limImpOff, Integer limOpOff, boolean banda) {
        if (limImpOff == null || limOpOff == null) {
            OFFLINE.remove(fuc + "-" + terminal);
        } else {
            OFFLINE.put(fuc + "-" + terminal, "<permiteOff>1</permiteOff><permiteBandaOff>" + (banda ? 1 : 0)
                    + "</permiteBandaOff><limOpOff>" + limOpOff + "</limOpOff><limImpOff>" + limImpOff + "</limImpOff>");
        }
    }

    /** Amounts above this limit (euros) are declined. */
    static volatile BigDecimal limiteImporte = new BigDecimal("1000.00");

    /** Foreign card ranges (BIN prefix) offered DCC: currency code, name, symbol, rate per euro. */
    static final Map<String, String[]> DIVISAS_BIN = new ConcurrentHashMap<>(Map.of(
            "4128", new String[]{"840", "DOLAR USA", "USD", "1.0850"},
            "5425", new String[]{"826", "LIBRA ESTERLINA", "GBP", "0.8420"}));
    static final BigDecimal COMISION_DCC = new BigDecimal("3.00");

    /** Card ranges (BIN prefix) whose issuer offers deferred payment, with the options offered. */
    static final Map<String, List<String[]>> APLAZADO_BIN = new ConcurrentHashMap<>(Map.of(
            "4940", List.of(new String[]{"03", "3 MESES SIN INTERESES"}, new String[]{"06", "6 MESES"},
                    new String[]{"12", "12 MESES"})));

    /** Operation under way on each terminal (fuc-terminal), between the card read and the final reply. */
    private static final Map<String, Venta> EN_CURSO = new ConcurrentHashMap<>();

    private static final Map<String, String> TIPOS = Map.of("PAGO", OperationStore.PAGO,
            "PREAUTORIZACION", OperationStore.PREAUTORIZACION, "PREAUT_REEMPLAZO", OperationStore.REEMPLAZO,
            "ANULACION", OperationStore.ANULACION, "DEVOLUCION", OperationStore.DEVOLUCION);

    /** One card operation: what the card and the request said, what was offered and what was decided. */
    private static class Venta {
        String fuc;
        String terminal;
        String idSesion;
        String tipoOper;
        BigDecimal importe;
        String moneda;
        String factura;
        String pan;
        boolean contactless;
        String[] divisa;
        BigDecimal importeDivisa;
        boolean dccElegido;
        List<String[]> opciones;
        String opcionPago;
        OperationStore.Operacion operacion;
    }

    private static void registerCard(StandInServer server) {
        OPERACIONES.put("trataOperacionPinPad", TpvpcStandIn::trataOperacionPinPad);
        OPERACIONES.put("trataPeticionPago", TpvpcStandIn::trataPeticionPago);
        server.handle(UPLOAD_PATH, TpvpcStandIn::uploadFile);
    }

    /**
     * The PinPad operation: the library reports each PinPad message (MsgPinPad, hex of the PUP body)
     * and the reply's Accion tells it the next step.
     */
    static String trataOperacionPinPad(String peticion) {
        String fuc = campo(peticion, "Fuc");
        String terminal = campo(peticion, "NumTerm");
        String accion = campo(peticion, "Accion");
        String msgPinPad = campo(peticion, "MsgPinPad");
        if (fuc == null || terminal == null) {
            return error("TPV-PC0001", "Peticion sin comercio o terminal");
        }
        String pup = msgPinPad == null ? "" : hexToString(msgPinPad);
        String id = pup.length() >= 4 ? pup.substring(0, 4) : "";
        String clave = fuc + "-" + terminal;

        if ("LECTURAPRIVADA".equals(campo(peticion, "TipoOper"))) {
            return lecturaPrivada(pup);
        }
        if (accion == null) {
            Venta venta = nuevaVenta(peticion, fuc, terminal);
            if (venta == null) {
                return error("TPV-PC0002", "Importe o tipo de operacion no valido");
            }
            switch (id) {
                case "0100":
                    // contactless(1) lbin(2) bin(lbin) …
                    venta.contactless = pup.charAt(8) == '1';
                    venta.pan = pup.substring(11, 11 + Integer.parseInt(pup.substring(9, 11)));
                    break;
                case "0010":
                    venta.pan = panDePista2(descifrar(pistas(pup, 2)[1]));
                    break;
                case "0200":
                    venta.pan = descifrar(pup.substring(9, 28)).trim();
                    break;
                default:
                    return error("TPV-PC0003", "Mensaje del PinPad no esperado: " + id);
            }
            EN_CURSO.put(clave, venta);
            venta.divisa = divisa(venta.pan);
            venta.opciones = opcionesAplazado(venta.pan);
            if (venta.divisa != null && OperationStore.PAGO.equals(venta.tipoOper)) {
                return ofertaDcc(venta, id.equals("0100") ? 7 : id.equals("0010") ? 11 : 15);
            }
            if (venta.opciones != null && OperationStore.PAGO.equals(venta.tipoOper)) {
                return ofertaAplazado(venta, id.equals("0100") ? 20 : id.equals("0010") ? 21 : 22);
            }
            switch (id) {
                case "0100":
                    return autorizarChip(venta);
                case "0010":
                    return respuestaFinal(autorizar(venta));
                default:
                    // manual entry: the PinPad is acknowledged (0210) and the entry reported again
                    return "<Respuesta><Accion>13</Accion><Codigo>0</Codigo></Respuesta>";
            }
        }

        Venta venta = EN_CURSO.get(clave);
        if (venta == null) {
            return error("TPV-PC0004", "No hay operacion en curso en el terminal");
        }
        int numAccion = Integer.parseInt(accion.trim());
        switch (numAccion) {
            case 5:
                // 0101 without a cryptogram: the customer cancelled at the PinPad, the operation is
                // voided and the answer is empty
                if (!pup.toUpperCase().contains("9F2701")) {
                    EN_CURSO.remove(clave);
                    if (venta.operacion != null) {
                        venta.operacion.estado = OperationStore.ANULADA;
                    }
                    return "";
                }
                // 0101 after the card's cryptogram: an AAC (9F27 = 00) refuses what the server approved
                if (pup.toUpperCase().contains("9F270100") && venta.operacion != null && venta.operacion.autorizada()) {
                    venta.operacion.resultado = OperationStore.DENEGADA;
                    venta.operacion.codigoRespuesta = "129";
                    venta.operacion.codAut = null;
                }
                return respuestaFinal(venta);
            case 7:
            case 11:
            case 15:
                venta.dccElegido = Boolean.parseBoolean(campo(peticion, "MonedaTitular"));
                return numAccion == 7 ? autorizarChip(venta) : respuestaFinal(autorizar(venta));
            case 13:
                return respuestaFinal(autorizar(venta));
            case 20:
            case 21:
            case 22:
                String opcion = campo(peticion, "OpcionPago");
                if (venta.opciones == null || venta.opciones.stream().noneMatch(o -> o[0].equals(opcion))) {
                    EN_CURSO.remove(clave);
                    return error("TPV-PC0026", "Opcion de pago aplazado no ofrecida: " + opcion);
                }
                venta.opcionPago = opcion;
                return numAccion == 20 ? autorizarChip(venta) : respuestaFinal(autorizar(venta));
            default:
                return error("TPV-PC0005", "Accion no esperada: " + accion);
        }
    }

    private static Venta nuevaVenta(String peticion, String fuc, String terminal) {
        Venta venta = new Venta();
        venta.fuc = fuc;
        venta.terminal = terminal;
        venta.idSesion = campo(peticion, "IdSesion");
        venta.tipoOper = TIPOS.get(campo(peticion, "TipoOper"));
        venta.moneda = campo(peticion, "Moneda");
        venta.factura = campo(peticion, "Factura");
        try {
            venta.importe = OperationStore.importe(campo(peticion, "Importe"), false);
        } catch (RuntimeException e) {
            return null;
        }
        if (venta.tipoOper == null || venta.importe.signum() <= 0 || venta.moneda == null) {
            return null;
        }
        return venta;
    }

    /** Decides and keeps the operation: approved up to the amount limit. */
    private static Venta autorizar(Venta venta) {
        if (venta.operacion == null) {
            // Approval here depends only on the amount being at most limiteImporte. With the
            // default 1000.00, a sale of 1000.00 is approved and one of 1000.01 is declined. No
            // card issuer is asked, unlike a live card service, where the issuer gives the
            // authorisation.
            boolean autorizada = venta.importe.compareTo(limiteImporte) <= 0;
            venta.operacion = OperationStore.add(venta.fuc, venta.terminal, venta.tipoOper, venta.importe,
                    venta.moneda, null, null, venta.factura, autorizada, null);
        }
        return venta;
    }

    /** Chip (or contactless) online: the authorisation goes to the card in a 0110 (ARC 8A, code 89). */
    private static String autorizarChip(Venta venta) {
        autorizar(venta);
        OperationStore.Operacion op = venta.operacion;
        String arc = op.autorizada() ? "00" : "05";
        String tlv = "8A02" + toHex(arc) + (op.autorizada() ? "8906" + toHex(op.codAut) : "");
        String cuerpo = String.format("%04d", tlv.length()) + tlv + "00030001%" + toHex(op.resultado.toUpperCase()) + "%@000";
        String msg0110 = "0110" + String.format("%04d", cuerpo.length() + 8) + cuerpo;
        String accion = venta.contactless ? "16" : "5";
        return "<Respuesta><Accion>" + accion + "</Accion><EnvRespPinPad>true</EnvRespPinPad><MsgPinPad>"
                + toHex(msg0110) + "</MsgPinPad>" + datosOperacion(venta) + "</Respuesta>";
    }

    private static String respuestaFinal(Venta venta) {
        EN_CURSO.remove(venta.fuc + "-" + venta.terminal);
        return "<Respuesta><Accion>0</Accion>" + datosOperacion(venta) + "</Respuesta>";
    }

    /** The operation as the library reads it from the reply (and the DCC data when it was offered). */
    private static String datosOperacion(Venta venta) {
        OperationStore.Operacion op = venta.operacion;
        boolean dcc = venta.divisa != null && venta.dccElegido;
        StringBuilder sb = new StringBuilder();
        sb.append("<IdentificadorRTS>").append(op.rts).append("</IdentificadorRTS><Pedido>").append(op.pedido)
                .append("</Pedido><estado>").append(op.estado).append("</estado><resultado>").append(op.resultado)
                .append("</resultado><Importe>").append(dcc ? venta.importeDivisa.toPlainString() : op.importe.toPlainString())
                .append("</Importe><Moneda>").append(dcc ? venta.divisa[0] : op.moneda).append("</Moneda><TipoOper>")
                .append(tipoTexto(op.tipo)).append("</TipoOper><Factura>").append(op.factura == null ? "" : op.factura)
                .append("</Factura>");
        if (op.codAut != null) {
            sb.append("<CodAut>").append(op.codAut).append("</CodAut>");
        }
        if (venta.opcionPago != null) {
            sb.append("<OpcionPago>").append(venta.opcionPago).append("</OpcionPago>");
        }
        if (venta.divisa != null) {
            sb.append("<ImporteOriginal>").append(op.importe.toPlainString()).append("</ImporteOriginal><MonedaOriginal>")
                    .append(op.moneda).append("</MonedaOriginal><ImporteDivisa>").append(venta.importeDivisa.toPlainString())
                    .append("</ImporteDivisa><CodigoDivisa>").append(venta.divisa[0]).append("</CodigoDivisa>");
        }
        if (dcc) {
            sb.append("<LinLitInfCambio>TIPO DE CAMBIO</LinLitInfCambio><LinLitDivisa>").append(venta.divisa[1])
                    .append("</LinLitDivisa>");
        }
        sb.append("<Codigo>").append(op.codigoRespuesta).append("</Codigo><Descripcion>").append(op.resultado)
                .append("</Descripcion>");
        if (venta.idSesion != null) {
            sb.append("<IdSesion>").append(venta.idSesion).append("</IdSesion>");
        }
        return sb.toString();
    }

    private static String tipoTexto(String tipo) {
        for (Map.Entry<String, String> e : TIPOS.entrySet()) {
            if (e.getValue().equals(tipo)) {
                return e.getKey();
            }
        }
        return "PAGO";
    }

    /** DCC offer for a foreign card: amount in the card's currency at the rate plus commission. */
    private static String ofertaDcc(Venta venta, int accion) {
        String[] d = venta.divisa;
        BigDecimal tasaSin = new BigDecimal(d[3]);
        BigDecimal tasaCon = tasaSin.multiply(BigDecimal.ONE.add(COMISION_DCC.movePointLeft(2))).setScale(4, RoundingMode.HALF_UP);
        venta.importeDivisa = venta.importe.multiply(tasaCon).setScale(2, RoundingMode.HALF_UP);
        return "<Respuesta><Accion>" + accion + "</Accion><ImporteOriginal>" + venta.importe.toPlainString()
                + "</ImporteOriginal><MonedaOriginal>" + venta.moneda + "</MonedaOriginal><ImporteDivisa>"
                + venta.importeDivisa.toPlainString() + "</ImporteDivisa><CodigoDivisa>" + d[0] + "</CodigoDivisa><NombreDivisa>"
                + d[1] + "</NombreDivisa><SimboloDivisa>" + d[2] + "</SimboloDivisa><PorcentajeComision>"
                + COMISION_DCC.toPlainString() + "</PorcentajeComision><TasaDivisaConComision>" + tasaCon.toPlainString()
                + "</TasaDivisaConComision><TasaDivisaSinComision>" + tasaSin.toPlainString()
                + "</TasaDivisaSinComision><NombreEntTermAct>ENTIDAD DEMO</NombreEntTermAct></Respuesta>";
    }

    /** Deferred-payment offer: type 1 (chip, inside Tipo1) or types 2/3 (stripe, manual). */
    private static String ofertaAplazado(Venta venta, int accion) {
        StringBuilder sb = new StringBuilder("<Respuesta><Accion>").append(accion).append("</Accion><PagoAplazado>");
        if (accion == 20) {
            sb.append("<Tipo1>");
        }
        int i = 1;
        for (String[] o : venta.opciones) {
            sb.append("<CodigoFraccionamiento id=\"").append(i++).append("\" textoCodigoPlazos=\"").append(o[1])
                    .append("\">").append(o[0]).append("</CodigoFraccionamiento>");
        }
        if (accion == 20) {
            sb.append("</Tipo1>");
        }
        return sb.append("</PagoAplazado></Respuesta>").toString();
    }

    private static String[] divisa(String pan) {
        for (Map.Entry<String, String[]> e : DIVISAS_BIN.entrySet()) {
            if (pan.startsWith(e.getKey())) {
                return e.getValue();
            }
        }
        return null;
    }

    private static List<String[]> opcionesAplazado(String pan) {
        for (Map.Entry<String, List<String[]>> e : APLAZADO_BIN.entrySet()) {
            if (pan.startsWith(e.getKey())) {
                return e.getValue();
            }
        }
        return null;
    }

    /** Tracks of a 0010 (widths of 2 digits) or 0300 (widths of 3 digits): {pista1, pista2}. */
    private static String[] pistas(String pup, int ancho) {
        int pos = 10; // id(4) len(4) and two one-character fields
        int l1 = Integer.parseInt(pup.substring(pos, pos + ancho));
        String p1 = pup.substring(pos + ancho, pos + ancho + l1);
        pos += ancho + l1;
        int l2 = Integer.parseInt(pup.substring(pos, pos + ancho));
        return new String[]{p1, pup.substring(pos + ancho, pos + ancho + l2)};
    }

    private static String panDePista2(String pista2) {
        String p = pista2.startsWith(";") ? pista2.substring(1) : pista2;
        int sep = p.indexOf('=');
        return sep < 0 ? p : p.substring(0, sep);
    }

    /** Enciphered private-card read (0300): the server deciphers the tracks. */
    private static String lecturaPrivada(String pup) {
        if (!pup.startsWith("0300")) {
            return error("TPV-PC0003", "Mensaje del PinPad no esperado");
        }
        String[] p = pistas(pup, 3);
        String pista2 = descifrar(p[1]);
        return "<Respuesta><Pista1>" + toHex(descifrar(hexToString(p[0]))) + "</Pista1><Pista2>" + toHex(pista2)
                + "</Pista2><TarjetaPrivadaECI>00" + pup.charAt(8) + "</TarjetaPrivadaECI></Respuesta>";
    }

    private static String error(String codigo, String descripcion) {
        return "<Respuesta><Accion>99</Accion><Codigo>" + codigo + "</Codigo><Descripcion>" + descripcion
                + "</Descripcion></Respuesta>";
    }

    /**
     * trataPeticionPago: payment with a card token (pagoConReferencia). A token is a reference of at
     * least 8 letters or digits.
     */
    static String trataPeticionPago(String peticion) {
        String token = campo(peticion, "token");
        String fuc = campo(peticion, "comercio");
        String terminal = campo(peticion, "terminal");
        String importeTexto = campo(peticion, "importe");
        if (token == null || fuc == null || terminal == null || importeTexto == null) {
            return "<Respuesta><Error><codigo>SIS0018</codigo><mensaje>Peticion de pago incompleta</mensaje></Error></Respuesta>";
        }
        if (!token.matches("[0-9A-Za-z]{8,40}")) {
            return "<Respuesta><Error><codigo>SIS0054</codigo><mensaje>Referencia de pago no valida</mensaje></Error></Respuesta>";
        }
        Venta venta = new Venta();
        venta.fuc = fuc;
        venta.terminal = terminal;
        venta.tipoOper = OperationStore.PAGO;
        venta.moneda = campo(peticion, "moneda");
        venta.factura = "";
        try {
            venta.importe = OperationStore.importe(importeTexto, false);
        } catch (RuntimeException e) {
            venta.importe = BigDecimal.ZERO;
        }
        if (venta.importe.signum() <= 0) {
            return "<Respuesta><Error><codigo>SIS0018</codigo><mensaje>Importe no valido</mensaje></Error></Respuesta>";
        }
        autorizar(venta);
        return "<Respuesta>" + datosOperacion(venta) + "</Respuesta>";
    }

    /**
     * uploadFile: a file of offline operations ({"nombreFichero", "fichero" Base64}). Its name is
     * fuc + terminal(2) + PUP version(3) + yyMMddHHmm; its content the 2010 of the PinPad followed by
     * the records ["|"] amount(13) yyyyMMdd(8) date(10) number(6) PUP card message (id, length, …).
     * Each record is kept as an approved operation.
     */
    private static void uploadFile(HttpExchange exchange) throws IOException {
        String codigo;
        try {
            JsonObject json = JsonParser.parseString(StandInServer.body(exchange)).getAsJsonObject();
            String nombre = json.get("nombreFichero").getAsString();
            String contenido = new String(Base64.getDecoder().decode(json.get("fichero").getAsString()), StandardCharsets.ISO_8859_1);
            String fuc = nombre.substring(0, nombre.length() - 15);
            String terminal = String.valueOf(Integer.parseInt(nombre.substring(nombre.length() - 15, nombre.length() - 13)));
            List<String[]> registros = registrosOffline(contenido);
            for (String[] r : registros) {
                OperationStore.add(fuc, terminal, OperationStore.PAGO, OperationStore.importe(r[0], false), "978",
                        null, null, r[1], true, null);
            }
            codigo = registros.isEmpty() ? "TPVPC201" : "TPVPC200";
        } catch (RuntimeException e) {
            codigo = "TPVPC202";
        }
        StandInServer.reply(exchange, 200, "application/json", "{\"responseCode\":\"" + codigo + "\"}");
    }

    /** Records of an offline file: {amount, operation number}. */
    static List<String[]> registrosOffline(String contenido) {
        List<String[]> registros = new ArrayList<>();
        int pos = 0;
        if (contenido.startsWith("2010")) {
            pos = Integer.parseInt(contenido.substring(4, 8));
        }
        while (pos < contenido.length()) {
            if (contenido.charAt(pos) == '|') {
                pos++;
            }
            String importe = contenido.substring(pos, pos + 13);
            String numero = contenido.substring(pos + 31, pos + 37);
            pos += 37;
            int longitud = Integer.parseInt(contenido.substring(pos + 4, pos + 8));
            registros.add(new String[]{importe, numero});
            pos += longitud;
        }
        return registros;
    }

    // ------------------------------------------------------------------------------------------
    // PinPad initialisation: validaConfiguracionPinPad and its session
    // ------------------------------------------------------------------------------------------

    private static void registerPinPadInit() {
        OPERACIONES.put("validaConfiguracionPinPad", TpvpcStandIn::validaConfiguracionPinPad);
    }

    /** A PinPad session and the terminal it belongs to. */
    static class Sesion {
        final String id;
        final String terminal;

        Sesion(String id, String terminal) {
            this.id = id;
            this.terminal = terminal;
        }
    }

    static final Map<String, Sesion> SESIONES = new ConcurrentHashMap<>();
    private static final SecureRandom AZAR = new SecureRandom();

    /**
     * The session a request names, by ";jsessionid=" in its path or by IdSesion (with or without
     * the "jsessionid=" prefix); null when it names none or one this server did not open.
     */
    static Sesion sesion(HttpExchange exchange, String peticion) {
        String id = null;
        Matcher m = Pattern.compile(";jsessionid=([^;?/]*)", Pattern.CASE_INSENSITIVE).matcher(exchange.getRequestURI().getRawPath());
        if (m.find()) {
            id = m.group(1);
        } else if (campo(peticion, "IdSesion") != null) {
            id = campo(peticion, "IdSesion").replaceFirst("(?i)^jsessionid=", "");
        }
        return id == null ? null : SESIONES.get(id);
    }

    static Sesion abrirSesion(HttpExchange exchange, String terminal) {
        byte[] b = new byte[12];
        AZAR.nextBytes(b);
        StringBuilder id = new StringBuilder();
        for (byte x : b) {
            id.append(String.format("%02X", x));
        }
        Sesion s = new Sesion(id.toString(), terminal);
        SESIONES.put(s.id, s);
        exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + s.id + "; Path=/TPV_PC");
        return s;
    }

    // ---------------------------------------------------------------- PinPad initialisation

    /** Parameters already loaded, by terminal and PinPad serial number. */
    static final Set<String> PARAMETROS_CARGADOS = ConcurrentHashMap.newKeySet();

    /**
     * validaConfiguracionPinPad. The first report (a 2010, no Accion) opens the session. A PinPad
     * whose software (versionsoft of its 2010) is older than versionSoftware is updated first
     * (Accion 4: 4001, then the blocks of SOFTWARE in 4012 as the PinPad asks for them, and 4003). The
     * PinPad's key compartments with no key (VCCdelaCA 000000 in its 2010) are loaded first
     * (Accion 3: 2002, its 2012 answer, 2003 with the key, the 2013 result), then the terminal's
     * parameters if that PinPad has not had them (Accion 2: 3000), and a PinPad with both gets
     * Accion 1 with its offline settings.
     */
    static String validaConfiguracionPinPad(String peticion) {
        HttpExchange exchange = INTERCAMBIO.get();
        String fuc = campo(peticion, "Fuc");
        String numTerm = campo(peticion, "NumTerm");
        String msg2010Hex = campo(peticion, "Msg2010");
        if (fuc == null || numTerm == null || msg2010Hex == null || !msg2010Hex.matches("([0-9A-Fa-f]{2})+")) {
            return error("TPV-PC0002", "Peticion incorrecta");
        }
        String msg2010 = hexToString(msg2010Hex);
        if (!msg2010.startsWith("2010") || msg2010.length() < 55) {
            return error("TPV-PC0003", "Msg2010 incorrecto");
        }
        String terminal = fuc + "-" + numTerm;
        String numSerie = msg2010.substring(16, 26);
        String accion = campo(peticion, "Accion");
        Sesion sesion = sesion(exchange, peticion);
        if (sesion == null) {
            if (accion != null) {
                return error("SOAP-TPVPC0002", "Sesion no valida");
            }
            sesion = abrirSesion(exchange, terminal);
        } else if (!sesion.terminal.equals(terminal)) {
            return error("SOAP-TPVPC0002", "Sesion de otro terminal");
        }
        String idSesion = "<IdSesion>jsessionid=" + sesion.id + "</IdSesion>";

        String msgPinPadHex = campo(peticion, "MsgPinPad");
        String msgPinPad = msgPinPadHex == null ? "" : hexToString(msgPinPadHex);
        if (msgPinPad.startsWith("4011") || msgPinPad.startsWith("4012")) {
            return telecarga(msgPinPad, idSesion);
        }
        if (accion == null) {
            if (msg2010.substring(26, 34).compareTo(versionSoftware) < 0) {
                return "<Respuesta><Accion>4</Accion><MsgPinPad>" + toHex(cuerpo("4001", versionSoftware
                        + String.format("%08d", SOFTWARE.length()))) + "</MsgPinPad>" + idSesion + "</Respuesta>";
            }
            List<String> vacios = cajonesSinClave(msg2010);
            if (!vacios.isEmpty()) {
                return "<Respuesta><Accion>3</Accion><EnvRespPinPad>true</EnvRespPinPad><MsgPinPad>"
                        + toHex(cuerpo("2002", vacios.get(0))) + "</MsgPinPad>" + idSesion + "</Respuesta>";
            }
            return siguientePaso(terminal, numSerie, idSesion);
        }
        if (!accion.equals("03")) {
            return error("TPV-PC0004", "Accion no esperada: " + accion);
        }
        if (msgPinPad.startsWith("2012") && msgPinPad.length() >= 26) {
            String cajon = msgPinPad.substring(8, 10);
            String reto = msgPinPad.substring(10, 26);
            String clave = PinPadStandIn.huella(terminal + "-" + cajon).substring(0, 32);
            String kcv = PinPadStandIn.huella(clave + reto).substring(0, 6);
            return "<Respuesta><EnvRespPinPad>true</EnvRespPinPad><MsgPinPad>"
                    + toHex(cuerpo("2003", cajon + clave + kcv)) + "</MsgPinPad>" + idSesion + "</Respuesta>";
        }
        if (msgPinPad.startsWith("2013") && msgPinPad.length() >= 11) {
            String indicador = msgPinPad.substring(8, 11);
            if (!indicador.equals("000")) {
                return "<Respuesta><Codigo>" + indicador + "</Codigo><Descripcion>Carga de claves incorrecta</Descripcion></Respuesta>";
            }
            // With parameters still to load, the library asks for the next step; otherwise it
            // reads the PinPad again (another 2000) and is answered from its new 2010.
            if (!PARAMETROS_CARGADOS.contains(terminal + "-" + numSerie)) {
                return "<Respuesta><Codigo>0</Codigo><Descripcion>Claves cargadas</Descripcion></Respuesta>";
            }
            return "<Respuesta><Accion>1</Accion><Codigo>0</Codigo>" + idSesion + "</Respuesta>";
        }
        if (msgPinPad.isEmpty()) {
            return siguientePaso(terminal, numSerie, idSesion);
        }
        return error("TPV-PC0005", "Mensaje del PinPad no esperado");
    }

    /** Software version the PinPads are updated to, and its file (bytes made here), sent in blocks. */
    public static volatile String versionSoftware = "01.02.03";
    static final String SOFTWARE;
    static final int BLOQUE = 512;

    static {
        byte[] b = new byte[1500];
        AZAR.nextBytes(b);
        SOFTWARE = new String(b, StandardCharsets.ISO_8859_1);
    }

    /**
     * After the PinPad's 4011 the first block; after its 4012 the next one, or the 4003 with the
     * version and SHA-1 of the whole file once the PinPad says no more are expected (estado 0).
     */
    private static String telecarga(String msgPinPad, String idSesion) {
        String mensaje;
        if (msgPinPad.startsWith("4012") && msgPinPad.charAt(8) == '0') {
            mensaje = cuerpo("4003", versionSoftware + PinPadStandIn.huella(SOFTWARE));
        } else {
            int bloque = msgPinPad.startsWith("4011") ? 1 : Integer.parseInt(PinPadStandIn.datos(msgPinPad)) + 1;
            String datos = SOFTWARE.substring((bloque - 1) * BLOQUE, Math.min(bloque * BLOQUE, SOFTWARE.length()));
            byte[] b = datos.getBytes(StandardCharsets.ISO_8859_1);
            mensaje = cuerpo("4012", String.format("%04d%04d%04X@%03d", bloque, (SOFTWARE.length() + BLOQUE - 1) / BLOQUE,
                    PinPadStandIn.crc16(b, 0, b.length), b.length) + datos);
        }
        return "<Respuesta><MsgPinPad>" + toHex(mensaje) + "</MsgPinPad>" + idSesion + "</Respuesta>";
    }

    /** Parameters if the PinPad still needs them, else the end of the initialisation. */
    private static String siguientePaso(String terminal, String numSerie, String idSesion) {
        if (PARAMETROS_CARGADOS.add(terminal + "-" + numSerie)) {
            String parametros = "TERM=" + terminal + ";MONEDA=978;IDIOMA=ES;FECHA=" + System.currentTimeMillis() / 1000;
            return "<Respuesta><Accion>2</Accion><MsgPinPad>" + toHex(cuerpo("3000", "@" + String.format("%03d", parametros.length()) + parametros))
                    + "</MsgPinPad>" + idSesion + "</Respuesta>";
        }
        String offline = OFFLINE.getOrDefault(terminal, "<permiteOff>0</permiteOff><permiteBandaOff>0</permiteBandaOff><limOpOff>0</limOpOff>"
                + "<limImpOff>0.00</limImpOff>");
        return "<Respuesta><Accion>1</Accion>" + offline + "<Codigo>0</Codigo><Descripcion>Configuracion correcta</Descripcion>" + idSesion + "</Respuesta>";
    }

    /** Body id + length + fields; a data block "@000" is added unless the fields end in one. */
    private static String cuerpo(String id, String campos) {
        String resto = campos.contains("@") ? campos : campos + "@000";
        return id + String.format("%04d", resto.length() + 8) + resto;
    }

    /** Compartments of a 2010 (layout of Pup14Parser.CAMPOS_2010/CAMPOS_CAJON) with no key. */
    private static List<String> cajonesSinClave(String msg2010) {
        List<String> vacios = new ArrayList<>();
        int cajones = Integer.parseInt(msg2010.substring(53, 55));
        for (int i = 0, p = 55; i < cajones && p + 32 <= msg2010.length(); i++, p += 32) {
            if (msg2010.substring(p + 12, p + 18).equals("000000")) {
                vacios.add(msg2010.substring(p, p + 2));
            }
        }
        return vacios;
    }

    // ---------------------------------------------------------------------------------------------
    // Queries, accounting communications, voids, tickets, close turn, virtual POS

    private static void registerConsultas(StandInServer server) {
        // A merchant of the sign-in server with virtual POS terminals: 1 with SmartSys and Paygold, 2 with
        // Paygold only, 3 a PinPad terminal.
        SsmStandIn.Comercio virtual = new SsmStandIn.Comercio("999008885", "COMERCIO PRUEBA CINCO SL", "PRUEBA CINCO",
                "Zx3Cv6Bn9Mq2Wk5J", List.of("100101", "100201", "100301"), List.of(
                new SsmStandIn.Terminal("1", 1, 978, "EUR", "Gh5Jk8Lq1Wz4Xc7Vb0Nm", "Yt3Re6Wq9Az2Sx5Dc8Fv1Gb4Hn7Jm0Kl",
                        List.of("100201", "100301")),
                new SsmStandIn.Terminal("2", 1, 978, "EUR", "Pl9Ok6Ij3Uh0Yg7Tf4Rd", "Es1Wa4Qz7Xs0Cd3Vf6Bg9Nh2Mj5Ki8Lo",
                        List.of("100301")),
                new SsmStandIn.Terminal("3", 2, 978, "EUR", "Mn2Bv5Cx8Zl1Kj4Hg7Fd", "Sa0Qw3Er6Ty9Ui2Op5As8Df1Gh4Jk7Lz",
                        List.of("100101"))));
        SsmStandIn.USUARIOS.put("comercio5", new SsmStandIn.Usuario("comercio5", "Clave7890", "U0005", 1, List.of(virtual)));
        OPERACIONES.put("trataPeticionConsulta", TpvpcStandIn::trataPeticionConsulta);
        OPERACIONES.put("trataPeticionBoletas", TpvpcStandIn::trataPeticionBoletas);
        OPERACIONES.put("trataComunicacionContable", TpvpcStandIn::trataComunicacionContable);
        // voids and preauthorization replacements share trataPeticionPago with the token payment
        OPERACIONES.put("trataPeticionPago", TpvpcStandIn::peticionPago);
        server.handle("/TPV_PC/services/rest/tpvpc/v1/closeTurn", TpvpcStandIn::closeTurn);
        server.handle("/TPV_PC/services/rest/tpvVirtual/v1", TpvpcStandIn::tpvVirtual);
    }

    static String campo(String xml, String tag, String porDefecto) {
        String v = campo(xml, tag);
        return v == null ? porDefecto : v.trim();
    }

    static final int TAM_PAGINA = 10;
    /** Unknown operation (the library maps it to 1057). */
    static final String NO_ENCONTRADA = "TPV-PC0123";
    /** Operation that can no longer be voided, refunded or confirmed. */
    static final String NO_PERMITIDA = "TPV-PC0125";
    /** Missing or malformed field. */
    static final String DATOS_ERRONEOS = "TPV-PC0001";
    /** Amount over what the operation allows (the library maps it to 328). */
    static final String IMPORTE_EXCEDIDO = "SIS0057";

    static String fallo(String raiz, String codigo, String mensaje) {
        return "<" + raiz + "><Error><codigo>" + codigo + "</codigo><mensaje>" + mensaje + "</mensaje></Error></" + raiz + ">";
    }

    static String dia(java.util.Date fecha) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(fecha);
    }

    static String operacionXml(OperationStore.Operacion op) {
        return "<operacion><tipoOperacion>" + op.tipo + "</tipoOperacion><importe>" + op.importe.toPlainString()
                + "</importe><moneda>" + op.moneda + "</moneda><comercio>" + op.comercio + "</comercio><terminal>"
                + op.terminal + "</terminal><pedido>" + op.pedido + "</pedido><identificadorRTS>" + op.rts
                + "</identificadorRTS><factura>" + (op.factura == null ? "" : op.factura) + "</factura><fechaOperacion>"
                + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(op.fecha) + "</fechaOperacion><estado>"
                + op.estado + "</estado><resultado>" + op.resultado + "</resultado><codigoRespuesta>" + op.codigoRespuesta
                + "</codigoRespuesta><codigoAutorizacion>" + (op.codAut == null ? "" : op.codAut)
                + "</codigoAutorizacion></operacion>";
    }

    /** SerClsWSConsulta: totals, date, amount-range and RTS queries. */
    static String trataPeticionConsulta(String peticion) {
        String comercio = campo(peticion, "comercio", "");
        String respuesta;
        // The signature (firma) is only required to be non-empty here and is never checked against
        // any key. The same holds for the other firma and signature fields of this stub. A real
        // payment service verifies the signature of the request and refuses one that does not
        // match.
        if (comercio.isEmpty() || campo(peticion, "firma", "").isEmpty()) {
            respuesta = fallo("Consultas", DATOS_ERRONEOS, "Faltan datos obligatorios");
        } else if (peticion.contains("<consultaTotales>")) {
            respuesta = consultaTotales(peticion, comercio);
        } else if (peticion.contains("<identificadorRTS>")) {
            OperationStore.Operacion op = OperationStore.findByRts(comercio, campo(peticion, "identificadorRTS", ""));
            respuesta = op == null ? fallo("Consultas", NO_ENCONTRADA, "Operación no encontrada")
                    : "<Consultas><resultadoConsulta>" + operacionXml(op) + "</resultadoConsulta></Consultas>";
        } else {
            respuesta = consultaOperaciones(peticion, comercio);
        }
        return respuesta;
    }

    private static boolean cuenta(OperationStore.Operacion op, String tipo) {
        return op.tipo.equals(tipo) && op.autorizada() && !OperationStore.ANULADA.equals(op.estado);
    }

    private static String consultaTotales(String peticion, String comercio) {
        String terminal = campo(peticion, "terminal");
        String fecha = campo(peticion, "fecha", "");
        int ventas = 0;
        int devoluciones = 0;
        BigDecimal importeVentas = BigDecimal.ZERO;
        BigDecimal importeDevoluciones = BigDecimal.ZERO;
        int ventasTurno = 0;
        BigDecimal netoTurno = BigDecimal.ZERO;
        int turno = terminal == null ? 0 : OperationStore.turno(comercio, terminal);
        for (OperationStore.Operacion op : OperationStore.list(comercio, terminal)) {
            boolean delTurno = op.turno == turno && terminal != null;
            if (cuenta(op, OperationStore.PAGO)) {
                if (dia(op.fecha).equals(fecha)) {
                    ventas++;
                    importeVentas = importeVentas.add(op.importe);
                }
                if (delTurno) {
                    ventasTurno++;
                    netoTurno = netoTurno.add(op.importe);
                }
            } else if (cuenta(op, OperationStore.DEVOLUCION)) {
                if (dia(op.fecha).equals(fecha)) {
                    devoluciones++;
                    importeDevoluciones = importeDevoluciones.add(op.importe);
                }
                if (delTurno) {
                    netoTurno = netoTurno.subtract(op.importe);
                }
            }
        }
        String res = "<Consultas><resultadoTotales><comercio>" + comercio + "</comercio>"
                + (terminal == null ? "" : "<terminal>" + terminal + "</terminal>") + "<fecha>" + fecha + "</fecha>"
                + "<totales><numOperaciones>" + ventas + "</numOperaciones><importeOperaciones>" + importeVentas.toPlainString()
                + "</importeOperaciones><numDevoluciones>" + devoluciones + "</numDevoluciones><importeDevoluciones>"
                + importeDevoluciones.toPlainString() + "</importeDevoluciones><importeTotal>"
                + importeVentas.subtract(importeDevoluciones).toPlainString() + "</importeTotal></totales>";
        if ("S".equals(campo(peticion, "desgloseTurnos")) && terminal != null) {
            res += "<turnoActual><numTurno>" + turno + "</numTurno><numOperaciones>" + ventasTurno
                    + "</numOperaciones><importeTotal>" + netoTurno.toPlainString() + "</importeTotal></turnoActual>";
        }
        return res + "</resultadoTotales></Consultas>";
    }

    /** Date query (2.4, with filters) and amount-range query (2.2, imporMin/imporMax); newest first, paged. */
    private static String consultaOperaciones(String peticion, String comercio) {
        String ini = campo(peticion, "fechaInicio", "");
        String fin = campo(peticion, "fechaFin", "");
        if (ini.length() < 10 || fin.length() < 10) {
            return fallo("Consultas", DATOS_ERRONEOS, "Fechas no validas");
        }
        ini = ini.substring(0, 10);
        fin = fin.substring(0, 10);
        BigDecimal min = null;
        BigDecimal max = null;
        try {
            if (campo(peticion, "imporMin") != null) {
                min = OperationStore.importe(campo(peticion, "imporMin"), false);
                max = OperationStore.importe(campo(peticion, "imporMax"), false);
            }
        } catch (RuntimeException e) {
            return fallo("Consultas", DATOS_ERRONEOS, "Importes no validos");
        }
        String[][] filtros = {{"resultado", null}, {"tipoOperacion", null}, {"numpedido", null}, {"factura", null},
                {"codigoRespuesta", null}};
        for (String[] f : filtros) {
            f[1] = campo(peticion, f[0], "");
        }
        List<OperationStore.Operacion> encontradas = new ArrayList<>();
        for (OperationStore.Operacion op : OperationStore.list(comercio, campo(peticion, "terminal"))) {
            String d = dia(op.fecha);
            if (d.compareTo(ini) < 0 || d.compareTo(fin) > 0) {
                continue;
            }
            if (min != null && (op.importe.compareTo(min) < 0 || op.importe.compareTo(max) > 0)) {
                continue;
            }
            String[] valores = {op.resultado, op.tipo, op.pedido, op.factura, op.codigoRespuesta};
            boolean vale = true;
            for (int i = 0; i < filtros.length; i++) {
                vale &= filtros[i][1].isEmpty() || filtros[i][1].equalsIgnoreCase(valores[i]);
            }
            if (vale) {
                encontradas.add(op);
            }
        }
        int pagina = 1;
        try {
            pagina = Math.max(1, Integer.parseInt(campo(peticion, "numpagina", "1")));
        } catch (NumberFormatException e) {
            return fallo("Consultas", DATOS_ERRONEOS, "Pagina no valida");
        }
        StringBuilder res = new StringBuilder("<Consultas><resultadoConsulta>");
        for (int i = (pagina - 1) * TAM_PAGINA; i < Math.min(encontradas.size(), pagina * TAM_PAGINA); i++) {
            res.append(operacionXml(encontradas.get(i)));
        }
        return res.append("</resultadoConsulta></Consultas>").toString();
    }

    /** SerClsWSGestionBoletas: the receipt of an operation by RTS id. */
    static String trataPeticionBoletas(String peticion) {
        String comercio = campo(peticion, "comercio", "");
        OperationStore.Operacion op = OperationStore.findByRts(comercio, campo(peticion, "identificadorRTS", ""));
        String respuesta;
        if (op == null || !op.terminal.equals(campo(peticion, "terminal", ""))) {
            respuesta = fallo("Consultas", NO_ENCONTRADA, "Operación no encontrada");
        } else {
            String moneda = "978".equals(op.moneda) ? "EUR" : op.moneda;
            respuesta = "<Consultas><resultadoConsulta>" + operacionXml(op) + "</resultadoConsulta>"
                    + "<resultadoOperacion><Literales><autenticadoPorPin>N</autenticadoPorPin>"
                    + "<LinComercio>COMERCIO " + op.comercio + " TERMINAL " + op.terminal + "</LinComercio>"
                    + "<LinImporte>IMPORTE " + op.importe.toPlainString() + " " + moneda + "</LinImporte>"
                    + "<LinResultado>OPERACION " + op.resultado.toUpperCase(Locale.ROOT)
                    + (op.codAut == null ? "" : " AUT " + op.codAut) + "</LinResultado>"
                    + "</Literales></resultadoOperacion></Consultas>";
        }
        return respuesta;
    }

    /** trataPeticionPago: ANULACION and PREAUT_REEMPLAZO here, the token payment in trataPeticionPago. */
    static String peticionPago(String peticion) {
        String tipoPago = campo(peticion, "tipoPago", "");
        if (tipoPago.equals("ANULACION")) {
            return anulacion(peticion);
        } else if (tipoPago.equals("PREAUT_REEMPLAZO")) {
            return reemplazoPreautorizacion(peticion);
        }
        return trataPeticionPago(peticion);
    }

    private static String respuestaOperacion(String raiz, OperationStore.Operacion op, String mensaje) {
        return "<" + raiz + "><resultado>" + op.resultado + "</resultado><mensaje>" + mensaje + "</mensaje>"
                + operacionXml(op) + "</" + raiz + ">";
    }

    /**
     * comunicacionContable DEVOLUCION: against a sale it refunds it; against a pending preauthorization it
     * confirms it (the preauthorization becomes a sale for the amount sent).
     */
    static String trataComunicacionContable(String peticion) {
        Matcher m = Pattern.compile("comunicacionContable tipo=['\"](\\w+)['\"]").matcher(peticion);
        String tipo = m.find() ? m.group(1) : "";
        String comercio = campo(peticion, "comercio", "");
        String terminal = campo(peticion, "terminal", "");
        BigDecimal importe;
        try {
            importe = OperationStore.importe(campo(peticion, "importe", ""), false);
        } catch (RuntimeException e) {
            return fallo("Operaciones", DATOS_ERRONEOS, "Importe no valido");
        }
        if (campo(peticion, "firma", "").isEmpty() || importe.signum() <= 0) {
            return fallo("Operaciones", DATOS_ERRONEOS, "Datos no validos");
        }
        synchronized (OperationStore.class) {
            OperationStore.Operacion orig = OperationStore.find(comercio, terminal, campo(peticion, "pedidoBase", ""),
                    campo(peticion, "idRTSOriginal", ""));
            if (orig == null) {
                return fallo("Operaciones", NO_ENCONTRADA, "Operación no encontrada");
            }
            if (!tipo.equals("DEVOLUCION")) {
                return fallo("Operaciones", DATOS_ERRONEOS, "Tipo de comunicación no valido: " + tipo);
            }
            if (!orig.tipo.equals(OperationStore.PREAUTORIZACION)) {
                if (!orig.tipo.equals(OperationStore.PAGO) || !orig.autorizada()
                        || OperationStore.ANULADA.equals(orig.estado)) {
                    return fallo("Operaciones", NO_PERMITIDA, "La operación no admite devolución");
                }
                if (importe.compareTo(orig.pendiente()) > 0) {
                    return fallo("Operaciones", IMPORTE_EXCEDIDO, "El importe a devolver supera el permitido");
                }
                orig.devuelto = orig.devuelto.add(importe);
                if (orig.pendiente().signum() == 0) {
                    orig.estado = OperationStore.DEVUELTA;
                }
                OperationStore.Operacion dev = OperationStore.add(comercio, terminal, OperationStore.DEVOLUCION, importe,
                        orig.moneda, orig.pedido, null, campo(peticion, "factura", ""), true, null);
                dev.rtsOriginal = orig.rts;
                return "<Operaciones version='6.0'><comunicacionContable tipo='DEVOLUCION'><resultado>" + dev.resultado
                        + "</resultado>" + operacionXml(dev) + "</comunicacionContable></Operaciones>";
            } else {
                if (!orig.autorizada()
                        || !OperationStore.FINALIZADA.equals(orig.estado)) {
                    return fallo("Operaciones", NO_PERMITIDA, "La operación no es una preautorización pendiente");
                }
                if (importe.compareTo(orig.importe) > 0) {
                    return fallo("Operaciones", IMPORTE_EXCEDIDO, "El importe supera el preautorizado");
                }
                orig.tipo = OperationStore.PAGO;
                orig.importe = importe;
                return "<Operaciones version='6.0'><comunicacionContable tipo='DEVOLUCION'><resultado>" + orig.resultado
                        + "</resultado>" + operacionXml(orig) + "</comunicacionContable></Operaciones>";
            }
        }
    }

    /** ANULACION: by order + RTS (msgAnulacion) or by the ECI reference / owner data (msgAnulacionECI). */
    static String anulacion(String peticion) {
        String comercio = campo(peticion, "comercio", "");
        String terminal = campo(peticion, "terminal", "");
        if (campo(peticion, "firma", "").isEmpty()) {
            return fallo("Operaciones", DATOS_ERRONEOS, "Datos no validos");
        }
        synchronized (OperationStore.class) {
            OperationStore.Operacion orig = null;
            if (campo(peticion, "idRTSOriginal") != null) {
                orig = OperationStore.find(comercio, terminal, campo(peticion, "pedidoBase", ""),
                        campo(peticion, "idRTSOriginal", ""));
            } else {
                String referencia = campo(peticion, "referenciaAnulacionECI", "");
                for (OperationStore.Operacion op : OperationStore.list(comercio, terminal)) {
                    if (referencia.isEmpty() ? op.rts.equals(campo(peticion, "datosPropietarios", ""))
                            : op.pedido.equals(referencia)) {
                        orig = op;
                    }
                }
            }
            if (orig == null) {
                return fallo("Operaciones", NO_ENCONTRADA, "Operación no encontrada");
            }
            if (!orig.autorizada() || !OperationStore.FINALIZADA.equals(orig.estado)
                    || orig.devuelto.signum() != 0 || !(orig.tipo.equals(OperationStore.PAGO)
                    || orig.tipo.equals(OperationStore.PREAUTORIZACION))) {
                return fallo("Operaciones", NO_PERMITIDA, "La operación no se puede anular");
            }
            orig.estado = OperationStore.ANULADA;
            OperationStore.Operacion anu = OperationStore.add(comercio, terminal, OperationStore.ANULACION, orig.importe,
                    orig.moneda, orig.pedido, null, orig.factura, true, null);
            anu.rtsOriginal = orig.rts;
            return respuestaOperacion("Operaciones", anu, "Operación " + orig.rts + " anulada");
        }
    }

    /** PREAUT_REEMPLAZO: a new preauthorization for a lower amount replaces the original. */
    static String reemplazoPreautorizacion(String peticion) {
        String comercio = campo(peticion, "comercio", "");
        String terminal = campo(peticion, "terminal", "");
        BigDecimal importe;
        try {
            importe = OperationStore.importe(campo(peticion, "importe", ""), false);
        } catch (RuntimeException e) {
            return fallo("Operaciones", DATOS_ERRONEOS, "Importe no valido");
        }
        synchronized (OperationStore.class) {
            OperationStore.Operacion orig = OperationStore.find(comercio, terminal, campo(peticion, "pedidoBase", ""),
                    campo(peticion, "idRTSOriginal", ""));
            if (orig == null) {
                return fallo("Operaciones", NO_ENCONTRADA, "Operación no encontrada");
            }
            if (!orig.tipo.equals(OperationStore.PREAUTORIZACION) || !orig.autorizada()
                    || !OperationStore.FINALIZADA.equals(orig.estado)) {
                return fallo("Operaciones", NO_PERMITIDA, "La operación no es una preautorización pendiente");
            }
            if (importe.signum() <= 0 || importe.compareTo(orig.importe) >= 0) {
                return fallo("Operaciones", IMPORTE_EXCEDIDO, "El importe debe ser menor que el preautorizado");
            }
            orig.estado = OperationStore.ANULADA;
            OperationStore.Operacion nueva = OperationStore.add(comercio, terminal, OperationStore.PREAUTORIZACION, importe,
                    campo(peticion, "moneda", orig.moneda), orig.pedido, null, campo(peticion, "factura", ""), true, null);
            nueva.rtsOriginal = orig.rts;
            return respuestaOperacion("Operaciones", nueva, "Preautorización reemplazada");
        }
    }

    /** REST closeTurn: closes the terminal's shift; later operations count in the next one. */
    static void closeTurn(HttpExchange exchange) throws IOException {
        String json = StandInServer.body(exchange);
        String[] valores = new String[4];
        String[] nombres = {"comercio", "terminal", "timestamp", "firma"};
        for (int i = 0; i < nombres.length; i++) {
            Matcher m = Pattern.compile("\"" + nombres[i] + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
            valores[i] = m.find() ? m.group(1) : "";
        }
        String codigo = "TPVPC200";
        if (valores[0].isEmpty() || valores[1].isEmpty() || valores[2].length() != 15 || valores[3].isEmpty()) {
            codigo = "TPVPC202";
        } else {
            OperationStore.cerrarTurno(valores[0], valores[1]);
        }
        StandInServer.reply(exchange, 200, "application/json", "{\"responseCode\":\"" + codigo + "\"}");
    }

    // ---------------------------------------------------------------------------------------------
    // Virtual POS (form field datoEntrada, XML reply). Operations keep the virtual transaction
    // type: F payment link (Paygold), 3 refund.

    static final String VIRTUAL_PAGO = "F";
    static final String VIRTUAL_DEVOLUCION = "3";
    static final String PENDIENTE = "Pendiente";

    static void tpvVirtual(HttpExchange exchange) throws IOException {
        String ruta = exchange.getRequestURI().getPath();
        if (ruta.contains("/enlace/")) {
            pagoEnlace(exchange, ruta.substring(ruta.lastIndexOf('/') + 1));
            return;
        }
        String peticion = peticion(StandInServer.form(StandInServer.body(exchange)).getOrDefault("datoEntrada", ""));
        String respuesta;
        if (ruta.endsWith("/paygold")) {
            respuesta = paygold(exchange, peticion);
        } else if (ruta.endsWith("/consultaOperaciones")) {
            respuesta = consultaVirtual(peticion);
        } else if (ruta.endsWith("/devolucion")) {
            respuesta = devolucionVirtual(peticion);
        } else {
            StandInServer.reply(exchange, 404, "text/plain", "No encontrado");
            return;
        }
        StandInServer.reply(exchange, 200, "text/xml", respuesta);
    }

    private static String errorVirtual(String codigo, String descripcion) {
        return "<RETORNOXML><CODIGO>" + codigo + "</CODIGO><DESCRIPCION>" + descripcion + "</DESCRIPCION></RETORNOXML>";
    }

    private static String dsResponse(OperationStore.Operacion op) {
        if (PENDIENTE.equals(op.resultado)) {
            return "9998";
        }
        if (!op.autorizada()) {
            return "0190";
        }
        return op.tipo.equals(VIRTUAL_DEVOLUCION) ? "0900" : "0000";
    }

    private static String operacionVirtual(OperationStore.Operacion op, String url) {
        return "<OPERACION><Ds_Amount>" + op.importe.movePointRight(2).intValue() + "</Ds_Amount><Ds_Currency>" + op.moneda
                + "</Ds_Currency><Ds_Order>" + op.pedido + "</Ds_Order><Ds_MerchantCode>" + op.comercio
                + "</Ds_MerchantCode><Ds_Terminal>" + op.terminal + "</Ds_Terminal><Ds_Response>" + dsResponse(op)
                + "</Ds_Response><Ds_AuthorisationCode>" + (op.codAut == null ? "" : op.codAut)
                + "</Ds_AuthorisationCode><Ds_TransactionType>" + op.tipo + "</Ds_TransactionType>"
                + (url == null ? "" : "<Ds_UrlPago2Fases>" + url + "</Ds_UrlPago2Fases>") + "</OPERACION>";
    }

    /** Paygold: keeps a pending payment for the amount sent and answers the link the customer pays through. */
    static String paygold(HttpExchange exchange, String peticion) {
        String comercio = campo(peticion, "DS_MERCHANT_MERCHANTCODE", "");
        String terminal = campo(peticion, "DS_MERCHANT_TERMINAL", "");
        String pedido = campo(peticion, "DS_MERCHANT_ORDER", "");
        BigDecimal importe;
        try {
            importe = OperationStore.importe(campo(peticion, "DS_MERCHANT_AMOUNT", ""), true);
        } catch (RuntimeException e) {
            return errorVirtual("SIS0018", "Importe no valido");
        }
        if (comercio.isEmpty() || terminal.isEmpty() || pedido.length() < 4 || pedido.length() > 12
                || importe.signum() <= 0 || campo(peticion, "DS_MERCHANT_MERCHANTSIGNATURE", "").isEmpty()
                || !VIRTUAL_PAGO.equals(campo(peticion, "DS_MERCHANT_TRANSACTIONTYPE", ""))) {
            return errorVirtual("SIS0018", "Datos no validos");
        }
        OperationStore.Operacion op;
        synchronized (OperationStore.class) {
            for (OperationStore.Operacion o : OperationStore.list(comercio, terminal)) {
                if (o.pedido.equals(pedido)) {
                    return errorVirtual("SIS0051", "Pedido repetido");
                }
            }
            op = OperationStore.add(comercio, terminal, VIRTUAL_PAGO, importe, campo(peticion, "DS_MERCHANT_CURRENCY", "978"),
                    pedido, null, null, false, null);
            op.resultado = PENDIENTE;
            op.codigoRespuesta = "9998";
        }
        String url = "https://" + exchange.getRequestHeaders().getFirst("Host")
                + "/TPV_PC/services/rest/tpvVirtual/v1/enlace/" + op.rts;
        return "<RETORNOXML><CODIGO>0</CODIGO><codeNew>0</codeNew><RECIBIDO>" + peticion.trim() + "</RECIBIDO>"
                + operacionVirtual(op, url) + "</RETORNOXML>";
    }

    /** The customer opens the Paygold link: the pending payment is authorised. */
    static void pagoEnlace(HttpExchange exchange, String rts) throws IOException {
        synchronized (OperationStore.class) {
            for (OperationStore.Operacion op : OperationStore.listAll()) {
                if (op.rts.equals(rts) && PENDIENTE.equals(op.resultado)) {
                    op.resultado = OperationStore.AUTORIZADA;
                    op.codAut = OperationStore.nuevoCodAut();
                    op.codigoRespuesta = "0000";
                    StandInServer.reply(exchange, 200, "text/plain", "Pago realizado " + op.codAut);
                    return;
                }
            }
        }
        StandInServer.reply(exchange, 404, "text/plain", "Enlace no valido o ya pagado");
    }

    static String consultaVirtual(String peticion) {
        String comercio = campo(peticion, "Ds_MerchantCode", "");
        String ini = campo(peticion, "Ds_Fecha_inicio", "");
        String fin = campo(peticion, "Ds_Fecha_fin", "");
        if (comercio.isEmpty() || ini.length() < 10 || fin.length() < 10 || campo(peticion, "Signature", "").isEmpty()) {
            return errorVirtual("SIS0018", "Datos no validos");
        }
        StringBuilder res = new StringBuilder("<RETORNOXML><CODIGO>0</CODIGO>");
        for (OperationStore.Operacion op : OperationStore.list(comercio, campo(peticion, "Ds_Terminal", ""))) {
            String d = dia(op.fecha);
            if (d.compareTo(ini.substring(0, 10)) >= 0 && d.compareTo(fin.substring(0, 10)) <= 0) {
                res.append(operacionVirtual(op, null));
            }
        }
        return res.append("</RETORNOXML>").toString();
    }

    static String devolucionVirtual(String peticion) {
        String comercio = campo(peticion, "DS_MERCHANT_MERCHANTCODE", "");
        String terminal = campo(peticion, "DS_MERCHANT_TERMINAL", "");
        String pedido = campo(peticion, "DS_MERCHANT_ORDER", "");
        BigDecimal importe;
        try {
            importe = OperationStore.importe(campo(peticion, "DS_MERCHANT_AMOUNT", ""), true);
        } catch (RuntimeException e) {
            return errorVirtual("SIS0018", "Importe no valido");
        }
        if (importe.signum() <= 0 || campo(peticion, "DS_MERCHANT_MERCHANTSIGNATURE", "").isEmpty()) {
            return errorVirtual("SIS0018", "Datos no validos");
        }
        synchronized (OperationStore.class) {
            OperationStore.Operacion orig = null;
            for (OperationStore.Operacion op : OperationStore.list(comercio, terminal)) {
                if (op.pedido.equals(pedido) && op.tipo.equals(VIRTUAL_PAGO)) {
                    orig = op;
                }
            }
            if (orig == null) {
                return errorVirtual("SIS0072", "Operación no encontrada");
            }
            BigDecimal devolvible = orig.autorizada() ? orig.pendiente() : BigDecimal.ZERO;
            if (importe.compareTo(devolvible) > 0) {
                return errorVirtual(IMPORTE_EXCEDIDO, "El importe a devolver supera el permitido");
            }
            orig.devuelto = orig.devuelto.add(importe);
            OperationStore.Operacion dev = OperationStore.add(comercio, terminal, VIRTUAL_DEVOLUCION, importe, orig.moneda,
                    pedido, null, null, true, null);
            dev.rtsOriginal = orig.rts;
            return "<RETORNOXML><CODIGO>0</CODIGO><codeNew>0</codeNew>" + operacionVirtual(dev, null) + "</RETORNOXML>";
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Tax-free request (SerClsWSOperTaxFree)

    private static void registerTaxFree() {
        OPERACIONES.put("trataPeticionTaxFree", TpvpcStandIn::trataPeticionTaxFree);
    }

    /**
     * trataPeticionTaxFree: the products bought in an approved operation of the merchant and terminal
     * must add up to its amount; the answer carries code 0 and a document number made here.
     */
    static String trataPeticionTaxFree(String peticion) {
        BigDecimal importe;
        BigDecimal suma = BigDecimal.ZERO;
        try {
            importe = OperationStore.importe(campo(peticion, "importe", ""), false);
            Matcher m = Pattern.compile("<producto[^>]*>([^<]*)</producto>").matcher(peticion);
            while (m.find()) {
                suma = suma.add(OperationStore.importe(m.group(1), false));
            }
        } catch (RuntimeException e) {
            return fallo("Operaciones", DATOS_ERRONEOS, "Importe no valido");
        }
        if (campo(peticion, "firma", "").isEmpty()) {
            return fallo("Operaciones", DATOS_ERRONEOS, "Datos no validos");
        }
        OperationStore.Operacion op = OperationStore.findByRts(campo(peticion, "comercio", ""),
                campo(peticion, "identificadorRTS", ""));
        if (op == null || !op.terminal.equals(campo(peticion, "terminal", "")) || !op.autorizada()) {
            return fallo("Operaciones", NO_ENCONTRADA, "Operación no encontrada");
        }
        if (suma.compareTo(importe) != 0 || importe.compareTo(op.importe) != 0) {
            return fallo("Operaciones", DATOS_ERRONEOS, "Los productos no suman el importe");
        }
        return "<Operaciones><resultadoTaxFree><codigo>0</codigo><numDocumento>TF" + OperationStore.nuevoPedido()
                + "</numDocumento></resultadoTaxFree></Operaciones>";
    }
}
