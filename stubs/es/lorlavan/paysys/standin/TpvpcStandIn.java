/*
 * Stand-in for the iTPVPC SOAP services (PinPad operations, payments, queries, refunds, tickets, close turn, offline upload, virtual POS), served by StandInServer.
 */
package es.lorlavan.paysys.standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class TpvpcStandIn {

    static final String RUTA_ITPVPC = "/TPV_PC/services/SerClsWSiTPVPC";

    static void register(StandInServer server) {
        server.handle(RUTA_ITPVPC, TpvpcStandIn::itpvpc);
    }

    /**
     * SerClsWSiTPVPC: the PinPad operations share one URL; SOAPAction names the operation, the
     * Peticion document travels in CDATA and the session as ";jsessionid=" and in IdSesion.
     */
    static void itpvpc(HttpExchange exchange) throws IOException {
        String metodo = String.valueOf(exchange.getRequestHeaders().getFirst("SOAPAction")).replace("\"", "");
        String peticion = cdata(StandInServer.body(exchange));
        String respuesta;
        switch (metodo) {
            case "validaConfiguracionPinPad":
                respuesta = validaConfiguracionPinPad(exchange, peticion);
                break;
            default:
                StandInServer.reply(exchange, 500, "text/xml", "<faultstring>Operacion desconocida: " + metodo + "</faultstring>");
                return;
        }
        responderSoap(exchange, metodo, respuesta);
    }

    // ---------------------------------------------------------------- SOAP and session helpers

    static String cdata(String soap) {
        Matcher m = Pattern.compile("<!\\[CDATA\\[(.*?)]]>", Pattern.DOTALL).matcher(soap);
        return m.find() ? m.group(1) : "";
    }

    /** Text of the first element named tag, or null. */
    static String campo(String xml, String tag) {
        Matcher m = Pattern.compile("<" + tag + "(?:\\s[^>]*)?>(.*?)</" + tag + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    static void responderSoap(HttpExchange exchange, String metodo, String interior) throws IOException {
        String escapado = interior.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        StandInServer.reply(exchange, 200, "text/xml",
                "<?xml version=\"1.0\" encoding=\"utf-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                        + "<soapenv:Body><ns:" + metodo + "Response xmlns:ns=\"http://webservices.tpvpc.sermepa.es\"><"
                        + metodo + "Return>" + escapado + "</" + metodo + "Return></ns:" + metodo + "Response></soapenv:Body></soapenv:Envelope>");
    }

    static String hexATexto(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return new String(b, StandardCharsets.ISO_8859_1);
    }

    static String textoAHex(String texto) {
        StringBuilder sb = new StringBuilder();
        for (byte b : texto.getBytes(StandardCharsets.ISO_8859_1)) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    static String error(String codigo, String descripcion) {
        return "<Respuesta><Accion>99</Accion><Codigo>" + codigo + "</Codigo><Descripcion>" + descripcion + "</Descripcion></Respuesta>";
    }

    /** A PinPad session: the terminal it belongs to and the key loads under way in it. */
    static class Sesion {
        final String id;
        final String terminal;
        final Set<String> cajonesCargados = ConcurrentHashMap.newKeySet();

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
     * validaConfiguracionPinPad. The first report (a 2010, no Accion) opens the session. The
     * PinPad's key compartments with no key (VCCdelaCA 000000 in its 2010) are loaded first
     * (Accion 3: 2002, its 2012 answer, 2003 with the key, the 2013 result), then the terminal's
     * parameters if that PinPad has not had them (Accion 2: 3000), and a PinPad with both gets
     * Accion 1 with its offline settings.
     */
    static String validaConfiguracionPinPad(HttpExchange exchange, String peticion) {
        String fuc = campo(peticion, "Fuc");
        String numTerm = campo(peticion, "NumTerm");
        String msg2010Hex = campo(peticion, "Msg2010");
        if (fuc == null || numTerm == null || msg2010Hex == null || !msg2010Hex.matches("([0-9A-Fa-f]{2})+")) {
            return error("TPV-PC0002", "Peticion incorrecta");
        }
        String msg2010 = hexATexto(msg2010Hex);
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
        String msgPinPad = msgPinPadHex == null ? "" : hexATexto(msgPinPadHex);
        if (accion == null) {
            List<String> vacios = cajonesSinClave(msg2010);
            if (!vacios.isEmpty()) {
                return "<Respuesta><Accion>3</Accion><EnvRespPinPad>true</EnvRespPinPad><MsgPinPad>"
                        + textoAHex(cuerpo("2002", vacios.get(0))) + "</MsgPinPad>" + idSesion + "</Respuesta>";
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
                    + textoAHex(cuerpo("2003", cajon + clave + kcv)) + "</MsgPinPad>" + idSesion + "</Respuesta>";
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

    /** Parameters if the PinPad still needs them, else the end of the initialisation. */
    private static String siguientePaso(String terminal, String numSerie, String idSesion) {
        if (PARAMETROS_CARGADOS.add(terminal + "-" + numSerie)) {
            String parametros = "TERM=" + terminal + ";MONEDA=978;IDIOMA=ES;FECHA=" + System.currentTimeMillis() / 1000;
            return "<Respuesta><Accion>2</Accion><MsgPinPad>" + textoAHex(cuerpo("3000", "@" + String.format("%03d", parametros.length()) + parametros))
                    + "</MsgPinPad>" + idSesion + "</Respuesta>";
        }
        return "<Respuesta><Accion>1</Accion><permiteOff>0</permiteOff><permiteBandaOff>0</permiteBandaOff><limOpOff>0</limOpOff>"
                + "<limImpOff>0.00</limImpOff><Codigo>0</Codigo><Descripcion>Configuracion correcta</Descripcion>" + idSesion + "</Respuesta>";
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
}
