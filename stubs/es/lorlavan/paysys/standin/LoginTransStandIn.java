/*
 * Stand-in for the transparent-login server (LoginTransController: /solicitudLogin, /activacionTerminal, /ackClaves,
 * /iniciarSesion, /login, /nuevoTerminal, /desactivaLogin, /autoLogin), the terms-and-conditions server (TYCController:
 * /consultaTerminos, /aceptaTerminos) and the password reminder (gestionUsuario/v1/recordarPassword), served by StandInServer.
 * Merchants, terminals and users are SsmStandIn's. It issues an activation code for each access request (handed out of
 * band: codigoActivacion), makes each device's keys and sends them encrypted with keys derived from that code, checks the
 * HMAC signatures the device makes with them, keeps each device's terminals, state and sessions, and the terms accepted
 * per merchant. The message transform is the one the client uses (CifradoUtil). It checks no licence.
 */
package es.lorlavan.paysys.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import es.lorlavan.paysys.clientServicesSSM.logintransparente.CifradoUtil;

import java.io.IOException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Serves each route from static maps that nothing in this class clears, so requests within one
 * process, across tests too, see each other's requests, devices, sessions and acceptances. A
 * device is ACTIVO only after solicitudLogin (or autoLogin), then activacionTerminal signed with
 * the activation code, then ackClaves; login also needs an unused session id from iniciarSesion.
 * For routes wrapped by sobre, failures inside an action, exceptions included, come back as HTTP
 * 200 with the result code inside the message.
 */
public class LoginTransStandIn {

    static final String BASE = "/PaysysWebService/LoginTransController";
    static final String TYC = "/PaysysWebService/TYCController";
    static final String RECORDAR = "/psa-front-end-web/management/gestionUsuario/v1/recordarPassword";
    /** Terms version in force; an acceptance must name it. */
    static final String VERSION_TYC = "2.1";

    static final int OK = 0;
    static final int PETICION_INCORRECTA = 20;
    static final int FIRMA_INCORRECTA = 21;
    static final int SOLICITUD_DESCONOCIDA = 22;
    static final int TERMINAL_DESCONOCIDO = 23;
    static final int DISPOSITIVO_NO_ACTIVO = 24;
    static final int SESION_DESCONOCIDA = 25;
    static final int USUARIO_DESCONOCIDO = 26;
    static final int TERMINAL_YA_ANADIDO = 27;
    static final int VERSION_TYC_INCORRECTA = 28;

    static final class Solicitud {
        final long id;
        final String codAct;
        final String fuc;
        final int terminal;
        final int tipo;
        final String idDisp;
        volatile boolean usada;

        Solicitud(long id, String codAct, String fuc, int terminal, int tipo, String idDisp) {
            this.id = id;
            this.codAct = codAct;
            this.fuc = fuc;
            this.terminal = terminal;
            this.tipo = tipo;
            this.idDisp = idDisp;
        }
    }

    enum Estado { ACTIVANDO, ACTIVO, DESACTIVADO }

    static final class Dispositivo {
        final long idTerm;
        final Solicitud solicitud;
        final String claveCifra;
        final String claveFirma;
        final List<Integer> terminales = new ArrayList<>();
        volatile Estado estado = Estado.ACTIVANDO;

        Dispositivo(long idTerm, Solicitud solicitud, String claveCifra, String claveFirma) {
            this.idTerm = idTerm;
            this.solicitud = solicitud;
            this.claveCifra = claveCifra;
            this.claveFirma = claveFirma;
            terminales.add(solicitud.terminal);
        }
    }

    static final Map<Long, Solicitud> SOLICITUDES = new ConcurrentHashMap<>();
    static final Map<Long, Dispositivo> DISPOSITIVOS = new ConcurrentHashMap<>();
    /** Session id to the device logged in it (0 while none). */
    static final Map<String, Long> SESIONES = new ConcurrentHashMap<>();
    /** Accepted terms by merchant code: {nombreUsuario, fuc, versionTYC, urlTYC, fechaAceptacion}. */
    static final Map<String, JsonObject> ACEPTACIONES = new ConcurrentHashMap<>();
    private static final AtomicLong SIGUIENTE_SOLICITUD = new AtomicLong(70000);
    private static final AtomicLong SIGUIENTE_DISPOSITIVO = new AtomicLong(880000);
    private static final SecureRandom RANDOM = new SecureRandom();

    private interface Accion {
        /** Inner reply message (plain JSON or ciphertext) for the request's message and signature. */
        String run(String mensaje, JsonObject datos, String firma, HttpExchange ex) throws Exception;
    }

    static void register(StandInServer server) {
        server.handle(BASE + "/solicitudLogin", ex -> sobre(ex, LoginTransStandIn::solicitudLogin));
        server.handle(BASE + "/activacionTerminal", ex -> sobre(ex, LoginTransStandIn::activacionTerminal));
        server.handle(BASE + "/ackClaves", ex -> sobre(ex, LoginTransStandIn::ackClaves));
        server.handle(BASE + "/iniciarSesion", LoginTransStandIn::iniciarSesion);
        server.handle(BASE + "/login", ex -> sobre(ex, LoginTransStandIn::login));
        server.handle(BASE + "/nuevoTerminal", ex -> sobre(ex, LoginTransStandIn::nuevoTerminal));
        server.handle(BASE + "/desactivaLogin", ex -> sobre(ex, LoginTransStandIn::desactivaLogin));
        server.handle(BASE + "/autoLogin", ex -> sobre(ex, LoginTransStandIn::autoLogin));
        server.handle(TYC + "/consultaTerminos", ex -> sobre(ex, LoginTransStandIn::consultaTerminos));
        server.handle(TYC + "/aceptaTerminos", ex -> sobre(ex, LoginTransStandIn::aceptaTerminos));
        server.handle(RECORDAR, LoginTransStandIn::recordarPassword);
    }

    /** The activation code issued for an access request, as the merchant receives it out of band; null if unknown. */
    public static String codigoActivacion(String codSolicitud) {
        Solicitud s = SOLICITUDES.get(Long.parseLong(codSolicitud));
        return s == null ? null : s.codAct;
    }

    /** Form field datoEntrada = {"mensaje":"<JSON>","firma":".."}; the reply is the same envelope. */
    private static void sobre(HttpExchange ex, Accion accion) throws IOException {
        String dato = StandInServer.form(StandInServer.body(ex)).get("datoEntrada");
        String respuesta;
        try {
            JsonObject sobre = JsonParser.parseString(dato).getAsJsonObject();
            String mensaje = sobre.get("mensaje").getAsString();
            String firma = sobre.has("firma") ? sobre.get("firma").getAsString() : "";
            respuesta = accion.run(mensaje, JsonParser.parseString(mensaje).getAsJsonObject(), firma, ex);
        } catch (Exception e) {
            respuesta = resultado("code", PETICION_INCORRECTA, "Peticion incorrecta: " + e).toString();
        }
        JsonObject sobre = new JsonObject();
        sobre.addProperty("mensaje", respuesta);
        StandInServer.reply(ex, 200, "application/json", sobre.toString());
    }

    private static String solicitudLogin(String mensaje, JsonObject d, String firma, HttpExchange ex) throws Exception {
        if (!firma.matches("[0-9a-f]{64}")) {
            return resultado("code", FIRMA_INCORRECTA, "Firma incorrecta").toString();
        }
        Solicitud s = nuevaSolicitud(d.get("fuc").getAsString(), d.get("terminal").getAsInt(), d.get("tipo").getAsInt(),
                d.get("idDisp").getAsString());
        if (s == null) {
            return resultado("code", TERMINAL_DESCONOCIDO, "Comercio o terminal desconocido").toString();
        }
        JsonObject r = resultado("code", OK, "Solicitud registrada");
        r.addProperty("codSolicitud", String.valueOf(s.id));
        return r.toString();
    }

    /** The device proves the activation code with HMAC(sha256(code)); its keys go back encrypted under that code. */
    private static String activacionTerminal(String mensaje, JsonObject d, String firma, HttpExchange ex) throws Exception {
        Solicitud s = SOLICITUDES.get(d.get("idSolicitud").getAsLong());
        if (s == null || s.usada || !s.idDisp.equals(d.get("idDisp").getAsString()) || !s.fuc.equals(d.get("fuc").getAsString())
                || s.terminal != d.get("terminal").getAsInt()) {
            return resultado("code", SOLICITUD_DESCONOCIDA, "Solicitud desconocida").toString();
        }
        if (!firma.equals(CifradoUtil.firmaDatosHMAC(mensaje, CifradoUtil.sha256(s.codAct)))) {
            return resultado("code", FIRMA_INCORRECTA, "Codigo de activacion incorrecto").toString();
        }
        s.usada = true;
        Dispositivo disp = new Dispositivo(SIGUIENTE_DISPOSITIVO.incrementAndGet(), s, hex(32), hex(16));
        DISPOSITIVOS.put(disp.idTerm, disp);
        JsonObject claves = new JsonObject();
        claves.addProperty("claveCifra", disp.claveCifra);
        claves.addProperty("claveFirma", disp.claveFirma);
        claves.addProperty("idTerm", disp.idTerm);
        return CifradoUtil.encryptMobileMessage(claves.toString(), CifradoUtil.generaClaveDerivacion(s.codAct),
                CifradoUtil.sha256(s.codAct));
    }

    /** "OK" encrypted with the new AES key shows the device read its keys: the device becomes active. */
    private static String ackClaves(String mensaje, JsonObject d, String firma, HttpExchange ex) throws Exception {
        Dispositivo disp = DISPOSITIVOS.get(d.get("idTerm").getAsLong());
        if (disp == null || !firma.equals(CifradoUtil.firmaDatosHMAC(mensaje, disp.claveFirma))) {
            return resultado("code", FIRMA_INCORRECTA, "Firma incorrecta").toString();
        }
        String ok = CifradoUtil.decryptMobileMessage(d.get("codCifrado").getAsString(), disp.claveCifra,
                CifradoUtil.sha256(disp.solicitud.codAct));
        if (!"OK".equals(ok) || (d.has("idSolicitud") && d.get("idSolicitud").getAsLong() != disp.solicitud.id)) {
            return resultado("code", PETICION_INCORRECTA, "Confirmacion de claves incorrecta").toString();
        }
        disp.estado = Estado.ACTIVO;
        return resultado("code", OK, "Claves confirmadas").toString();
    }

    /** Opens a session: its id in the message and in the cookie (JSESSIONID=0000<id>:lt). */
    private static void iniciarSesion(HttpExchange ex) throws IOException {
        StandInServer.body(ex);
        String id = String.valueOf(1_000_000_000L + (RANDOM.nextLong() & Long.MAX_VALUE) % 8_000_000_000L);
        SESIONES.put(id, 0L);
        ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=0000" + id + ":lt; Path=/");
        JsonObject r = resultado("code", OK, "Sesion iniciada");
        r.addProperty("idSesion", id);
        JsonObject sobre = new JsonObject();
        sobre.addProperty("mensaje", r.toString());
        StandInServer.reply(ex, 200, "application/json", sobre.toString());
    }

    /** An active device logs in a fresh session: its merchant and terminals, encrypted with its AES key and sha256(session). */
    private static String login(String mensaje, JsonObject d, String firma, HttpExchange ex) throws Exception {
        Dispositivo disp = DISPOSITIVOS.get(d.get("idTerm").getAsLong());
        if (disp == null || !firma.equals(CifradoUtil.firmaDatosHMAC(mensaje, disp.claveFirma))) {
            return resultado("codeNew", FIRMA_INCORRECTA, "Firma incorrecta").toString();
        }
        if (disp.estado != Estado.ACTIVO) {
            return resultado("codeNew", DISPOSITIVO_NO_ACTIVO, "Dispositivo no activo").toString();
        }
        String idSesion = d.get("idSesion").getAsString();
        Long actual = SESIONES.get(idSesion);
        if (actual == null || actual != 0L) {
            return resultado("codeNew", SESION_DESCONOCIDA, "Sesion desconocida").toString();
        }
        SESIONES.put(idSesion, disp.idTerm);
        SsmStandIn.Usuario u = usuarioDe(disp.solicitud.fuc);
        SsmStandIn.Comercio c = comercio(disp.solicitud.fuc);
        JsonObject r = resultado("codeNew", OK, "Login correcto");
        r.addProperty("tipoUsuario", u.tipoUsuario);
        JsonObject jc = new JsonObject();
        jc.addProperty("fuc", c.fuc);
        jc.addProperty("nombreCompleto", c.nombreCompleto);
        jc.addProperty("nombreReducido", c.nombreReducido);
        jc.addProperty("claveComercio", c.claveComercio);
        jc.addProperty("aceptaTYC", ACEPTACIONES.containsKey(c.fuc));
        jc.add("servicios", SsmStandIn.array(c.servicios));
        JsonArray terminales = new JsonArray();
        synchronized (disp.terminales) {
            for (SsmStandIn.Terminal t : c.terminales) {
                if (disp.terminales.contains(Integer.parseInt(t.terminal))) {
                    terminales.add(t.json());
                }
            }
        }
        jc.add("terminales", terminales);
        JsonArray comercios = new JsonArray();
        comercios.add(jc);
        r.add("comercios", comercios);
        return CifradoUtil.encryptMobileMessage(r.toString(), disp.claveCifra, CifradoUtil.sha256(idSesion));
    }

    /** Another terminal of the device's merchant, signed by the device. */
    private static String nuevoTerminal(String mensaje, JsonObject d, String firma, HttpExchange ex) throws Exception {
        Dispositivo disp = DISPOSITIVOS.get(d.get("idTerm").getAsLong());
        if (disp == null || !firma.equals(CifradoUtil.firmaDatosHMAC(mensaje, disp.claveFirma))) {
            return resultado("code", FIRMA_INCORRECTA, "Firma incorrecta").toString();
        }
        if (disp.estado != Estado.ACTIVO) {
            return resultado("code", DISPOSITIVO_NO_ACTIVO, "Dispositivo no activo").toString();
        }
        int terminal = d.get("terminal").getAsInt();
        if (!disp.solicitud.fuc.equals(d.get("fuc").getAsString()) || terminal(comercio(disp.solicitud.fuc), terminal) == null) {
            return resultado("code", TERMINAL_DESCONOCIDO, "Terminal desconocido").toString();
        }
        synchronized (disp.terminales) {
            if (disp.terminales.contains(terminal)) {
                return resultado("code", TERMINAL_YA_ANADIDO, "Terminal ya anadido").toString();
            }
            disp.terminales.add(terminal);
        }
        return resultado("code", OK, "Terminal anadido").toString();
    }

    /** The message carries only a timestamp: the device is the active one whose key made the signature. */
    private static String desactivaLogin(String mensaje, JsonObject d, String firma, HttpExchange ex) throws Exception {
        Dispositivo disp = firmante(mensaje, firma);
        if (disp == null) {
            return resultado("code", FIRMA_INCORRECTA, "Firma incorrecta").toString();
        }
        disp.estado = Estado.DESACTIVADO;
        return resultado("code", OK, "Login transparente desactivado").toString();
    }

    /** A known user gets an access request for his first merchant's first terminal; the code goes encrypted for the device. */
    private static String autoLogin(String mensaje, JsonObject d, String firma, HttpExchange ex) throws Exception {
        SsmStandIn.Usuario u = SsmStandIn.USUARIOS.get(d.get("usuario").getAsString());
        if (u == null || !firma.matches("[0-9a-f]{64}")) {
            return resultado("code", USUARIO_DESCONOCIDO, "Usuario desconocido").toString();
        }
        SsmStandIn.Comercio c = u.comercios.get(0);
        SsmStandIn.Terminal t = c.terminales.get(0);
        String idDisp = d.get("idDisp").getAsString();
        Solicitud s = nuevaSolicitud(c.fuc, Integer.parseInt(t.terminal), t.tipo, idDisp);
        JsonObject datos = new JsonObject();
        datos.addProperty("codAct", CifradoUtil.encryptMobileMessage(s.codAct, CifradoUtil.generaClaveDerivacion(idDisp),
                CifradoUtil.sha256(idDisp)));
        datos.addProperty("fuc", c.fuc);
        datos.addProperty("terminal", t.terminal);
        datos.addProperty("tipo", t.tipo);
        datos.addProperty("idSolicitud", s.id);
        JsonObject r = resultado("code", OK, "Autologin correcto");
        r.add("datosActivacion", datos);
        return r.toString();
    }

    /** Terms of each of the user's merchants: the accepted version and date, or the version in force not yet accepted. */
    private static String consultaTerminos(String mensaje, JsonObject d, String firma, HttpExchange ex) throws Exception {
        SsmStandIn.Usuario u = usuarioTyc(mensaje, d, firma);
        if (u == null) {
            return resultado("respCode", USUARIO_DESCONOCIDO, "Usuario o firma incorrectos").toString();
        }
        JsonArray lista = new JsonArray();
        for (SsmStandIn.Comercio c : u.comercios) {
            JsonObject aceptado = ACEPTACIONES.get(c.fuc);
            if (aceptado != null) {
                lista.add(aceptado);
            } else {
                JsonObject t = new JsonObject();
                t.addProperty("nombreUsuario", u.nombre);
                t.addProperty("fuc", c.fuc);
                t.addProperty("versionTYC", VERSION_TYC);
                t.addProperty("urlTYC", urlTyc());
                lista.add(t);
            }
        }
        JsonObject r = resultado("respCode", OK, "Consulta correcta");
        r.add("listadoTerminos", lista);
        return r.toString();
    }

    /** Acceptance of the version in force for the listed merchants (all the user's when none listed). */
    private static String aceptaTerminos(String mensaje, JsonObject d, String firma, HttpExchange ex) throws Exception {
        SsmStandIn.Usuario u = usuarioTyc(mensaje, d, firma);
        if (u == null) {
            return resultado("respCode", USUARIO_DESCONOCIDO, "Usuario o firma incorrectos").toString();
        }
        if (!VERSION_TYC.equals(d.has("versionTYC") ? d.get("versionTYC").getAsString() : null)) {
            return resultado("respCode", VERSION_TYC_INCORRECTA, "Version de terminos incorrecta").toString();
        }
        List<SsmStandIn.Comercio> comercios = new ArrayList<>();
        if (d.has("listaFuc")) {
            for (JsonElement fuc : d.getAsJsonArray("listaFuc")) {
                SsmStandIn.Comercio c = u.comercios.stream().filter(x -> x.fuc.equals(fuc.getAsString())).findFirst().orElse(null);
                if (c == null) {
                    return resultado("respCode", TERMINAL_DESCONOCIDO, "Comercio desconocido: " + fuc.getAsString()).toString();
                }
                comercios.add(c);
            }
        } else {
            comercios.addAll(u.comercios);
        }
        String fecha = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date());
        for (SsmStandIn.Comercio c : comercios) {
            JsonObject t = new JsonObject();
            t.addProperty("nombreUsuario", u.nombre);
            t.addProperty("fuc", c.fuc);
            t.addProperty("versionTYC", VERSION_TYC);
            t.addProperty("urlTYC", urlTyc());
            t.addProperty("fechaAceptacion", fecha);
            ACEPTACIONES.put(c.fuc, t);
            c.aceptaTYC = true;
        }
        return resultado("respCode", OK, "Terminos aceptados").toString();
    }

    /** JSON {"body":{"usuario":".."}}: answered {"mensajeError":"0"} for a known user only. */
    private static void recordarPassword(HttpExchange ex) throws IOException {
        String usuario = null;
        try {
            usuario = JsonParser.parseString(StandInServer.body(ex)).getAsJsonObject().getAsJsonObject("body").get("usuario").getAsString();
        } catch (RuntimeException e) {
            StandInServer.reply(ex, 400, "application/json", "{\"mensajeError\":\"" + PETICION_INCORRECTA + "\"}");
            return;
        }
        String error = SsmStandIn.USUARIOS.containsKey(usuario) ? "0" : String.valueOf(USUARIO_DESCONOCIDO);
        StandInServer.reply(ex, 200, "application/json", "{\"mensajeError\":\"" + error + "\"}");
    }

    /** Named user, signed either by an active device of his (HMAC) or, without one, with a SHA-256 digest. */
    private static SsmStandIn.Usuario usuarioTyc(String mensaje, JsonObject d, String firma) throws Exception {
        SsmStandIn.Usuario u = SsmStandIn.USUARIOS.get(d.get("nombreUsuario").getAsString());
        if (u == null) {
            return null;
        }
        Dispositivo disp = firmante(mensaje, firma);
        if (disp != null) {
            return u.comercios.stream().anyMatch(c -> c.fuc.equals(disp.solicitud.fuc)) ? u : null;
        }
        return firma.matches("[0-9a-f]{64}") ? u : null;
    }

    private static Dispositivo firmante(String mensaje, String firma) throws Exception {
        for (Dispositivo disp : DISPOSITIVOS.values()) {
            if (disp.estado == Estado.ACTIVO && firma.equals(CifradoUtil.firmaDatosHMAC(mensaje, disp.claveFirma))) {
                return disp;
            }
        }
        return null;
    }

    private static Solicitud nuevaSolicitud(String fuc, int terminal, int tipo, String idDisp) {
        if (terminal(comercio(fuc), terminal) == null) {
            return null;
        }
        Solicitud s = new Solicitud(SIGUIENTE_SOLICITUD.incrementAndGet(), String.format("%08d", RANDOM.nextInt(100_000_000)),
                fuc, terminal, tipo, idDisp);
        SOLICITUDES.put(s.id, s);
        return s;
    }

    private static SsmStandIn.Comercio comercio(String fuc) {
        SsmStandIn.Usuario u = usuarioDe(fuc);
        return u == null ? null : u.comercios.stream().filter(c -> c.fuc.equals(fuc)).findFirst().orElse(null);
    }

    private static SsmStandIn.Usuario usuarioDe(String fuc) {
        for (SsmStandIn.Usuario u : SsmStandIn.USUARIOS.values()) {
            if (u.comercios.stream().anyMatch(c -> c.fuc.equals(fuc))) {
                return u;
            }
        }
        return null;
    }

    private static SsmStandIn.Terminal terminal(SsmStandIn.Comercio c, int terminal) {
        return c == null ? null : c.terminales.stream().filter(t -> t.terminal.equals(String.valueOf(terminal))).findFirst().orElse(null);
    }

    private static String urlTyc() {
        return "https://dev.payments.example:" + StandInServer.PORT + "/tyc/" + VERSION_TYC + ".pdf";
    }

    private static JsonObject resultado(String campoCodigo, int code, String desc) {
        JsonObject json = new JsonObject();
        json.addProperty(campoCodigo, code);
        json.addProperty(campoCodigo.equals("respCode") ? "respDesc" : "desc", desc);
        return json;
    }

    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }
}
