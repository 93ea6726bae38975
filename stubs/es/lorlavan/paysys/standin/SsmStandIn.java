/*
 * Stand-in for the SSM sign-in server (/init, /registro, /login, /cambiopwd, /logTer, /mantenerSesion), served by StandInServer.
 * It holds a small fixed set of users (password hash, merchants, terminals), enrols devices (init + registro),
 * logs them in with a session cookie, changes passwords, keeps uploaded logs and renews sessions.
 * It is a plain sign-in stand-in: it checks no licence (the hc signatures are not verified).
 */
package es.lorlavan.paysys.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SsmStandIn {

    /** Base path of the SSM service (RedCLSClientServicesSSMUtils.dameURLSSM, environment 0). */
    static final String BASE = "/PaysysWebService/SSMController";

    /**
     * The user name travels TDES-ciphered with a key made from the device id and the app licence, so the
     * server must know the licence it issued to the app to read the name (it does not check it).
     */
    static final String LICENCIA = System.getProperty("standin.licencia", "LIC-DEV-PAYSYS-0001");

    static final int OK = 0;
    static final int USUARIO_DESCONOCIDO = 10;
    static final int TERMINAL_NO_REGISTRADO = 11;
    static final int PASSWORD_INCORRECTA = 12;
    static final int DC_REPETIDO = 13;

    static final class Terminal {
        final String terminal;
        final int tipo;
        final int moneda;
        final String monedaAlfa;
        final String claveTerminal;
        final String datosConfiguracion;
        final List<String> servicios;

        Terminal(String terminal, int tipo, int moneda, String monedaAlfa, String claveTerminal,
                 String datosConfiguracion, List<String> servicios) {
            this.terminal = terminal;
            this.tipo = tipo;
            this.moneda = moneda;
            this.monedaAlfa = monedaAlfa;
            this.claveTerminal = claveTerminal;
            this.datosConfiguracion = datosConfiguracion;
            this.servicios = servicios;
        }

        JsonObject json() {
            JsonObject jt = new JsonObject();
            jt.addProperty("terminal", terminal);
            jt.addProperty("tipo", tipo);
            jt.addProperty("moneda", moneda);
            jt.addProperty("monedaAlfa", monedaAlfa);
            jt.addProperty("claveTerminal", claveTerminal);
            jt.addProperty("datosConfiguracion", datosConfiguracion);
            jt.add("servicios", array(servicios));
            return jt;
        }
    }

    static final class Comercio {
        final String fuc;
        final String nombreCompleto;
        final String nombreReducido;
        final String claveComercio;
        final List<String> servicios;
        final List<Terminal> terminales;
        volatile boolean aceptaTYC;

        Comercio(String fuc, String nombreCompleto, String nombreReducido, String claveComercio,
                 List<String> servicios, List<Terminal> terminales) {
            this.fuc = fuc;
            this.nombreCompleto = nombreCompleto;
            this.nombreReducido = nombreReducido;
            this.claveComercio = claveComercio;
            this.servicios = servicios;
            this.terminales = terminales;
        }
    }

    static final class Usuario {
        final String nombre;
        final String usuarioId;
        final int tipoUsuario;
        final List<Comercio> comercios;
        /** SHA1(password + usuarioId), the form in which the client sends it. */
        volatile String pwd;
        volatile long pwdDesde = System.currentTimeMillis();

        Usuario(String nombre, String password, String usuarioId, int tipoUsuario, List<Comercio> comercios) {
            this.nombre = nombre;
            this.usuarioId = usuarioId;
            this.tipoUsuario = tipoUsuario;
            this.comercios = comercios;
            this.pwd = sha1(password + usuarioId);
        }
    }

    /** One device enrolment: made by init, completed by registro. */
    static final class Alta {
        final Usuario usuario;
        final String terminalId;
        final String aplicacionId;
        final String codAct;
        final String idDisp;
        volatile boolean registrado;
        volatile int ultimoDc;

        Alta(Usuario usuario, String terminalId, String aplicacionId, String codAct, String idDisp) {
            this.usuario = usuario;
            this.terminalId = terminalId;
            this.aplicacionId = aplicacionId;
            this.codAct = codAct;
            this.idDisp = idDisp;
        }
    }

    static final class Sesion {
        final Alta alta;
        final AtomicInteger renovaciones = new AtomicInteger();
        final List<byte[]> logs = new ArrayList<>();

        Sesion(Alta alta) {
            this.alta = alta;
        }
    }

    /** The server's own users, by name. */
    static final Map<String, Usuario> USUARIOS = new ConcurrentHashMap<>();
    static final Map<String, Alta> ALTAS = new ConcurrentHashMap<>();
    static final Map<String, Sesion> SESIONES = new ConcurrentHashMap<>();
    private static final Map<String, String> APLICACIONES = new ConcurrentHashMap<>();
    private static final AtomicInteger SIGUIENTE_TERMINAL = new AtomicInteger(5000);
    private static final SecureRandom RANDOM = new SecureRandom();

    static {
        List<Terminal> t1 = new ArrayList<>();
        t1.add(new Terminal("1", 2, 978, "EUR", "sq7HjrUOBfKmC48Vaaj1", "Kx9bTq2LmP4vRz8sWd3nYc6hJf1gUe5a",
                List.of("100101", "100201")));
        t1.add(new Terminal("2", 1, 978, "EUR", "pW3nVb8cXz1mQa6sEd4r", "Hd7kLp2QwZ9xRt5yUi3oPa8sDf6gJh1k",
                List.of("100301")));
        Comercio c1 = new Comercio("999008881", "COMERCIO PRUEBA UNO SL", "PRUEBA UNO", "qPx8MZkR2vTa5LwN",
                List.of("100101", "100201", "100301"), t1);
        add(new Usuario("comercio1", "Clave1234", "U0001", 1, List.of(c1)));

        List<Terminal> t2 = new ArrayList<>();
        t2.add(new Terminal("1", 2, 978, "EUR", "zT6yHn2BvLq9WcXe4Rm8", "Mn4bVc7XzLk2JhGf9DsA1qWe5RtY8uIo",
                List.of("100101")));
        Comercio c2 = new Comercio("999008882", "COMERCIO PRUEBA DOS SA", "PRUEBA DOS", "Lw2Qn7Xc4VbM9kPz",
                List.of("100101"), t2);
        add(new Usuario("comercio2", "Clave5678", "U0002", 1, List.of(c2)));

        // Its password is changed by the password-change job, so no other flow should rely on it.
        List<Terminal> t4 = new ArrayList<>();
        t4.add(new Terminal("1", 2, 978, "EUR", "Yh5Nm3Bv7Cx1Za9Sd2Fg", "Pl0Ok9Ij8Uh7Yg6Tf5Rd4Es3Wa2Qz1Xc",
                List.of("100101")));
        Comercio c4 = new Comercio("999008884", "COMERCIO PRUEBA CUATRO SL", "PRUEBA CUATRO", "Kj8Hg6Fd4Sa2Qw0E",
                List.of("100101"), t4);
        add(new Usuario("comercio4", "Clave3456", "U0004", 1, List.of(c4)));
    }

    private static void add(Usuario u) {
        USUARIOS.put(u.nombre, u);
    }

    static void register(StandInServer server) {
        server.handle(BASE + "/init", ex -> responder(ex, "init", SsmStandIn::init));
        server.handle(BASE + "/registro", ex -> responder(ex, "registro", SsmStandIn::registro));
        server.handle(BASE + "/login", ex -> responder(ex, "login", SsmStandIn::login));
        server.handle(BASE + "/cambiopwd", ex -> responder(ex, "cambiopwd", SsmStandIn::cambiopwd));
        server.handle(BASE + "/logTer", SsmStandIn::logTer);
        server.handle(BASE + "/mantenerSesion", SsmStandIn::mantenerSesion);
    }

    private interface Accion {
        JsonObject run(String xml, HttpExchange ex);
    }

    /** POST with one form field named after the action holding its XML; anything else is a bad request. */
    private static void responder(HttpExchange ex, String campo, Accion accion) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            StandInServer.reply(ex, 405, "text/plain", "POST only");
            return;
        }
        String xml = StandInServer.form(StandInServer.body(ex)).get(campo);
        if (xml == null || !xml.startsWith("<" + campo + ">")) {
            StandInServer.reply(ex, 400, "text/plain", "missing or malformed field " + campo);
            return;
        }
        JsonObject json = accion.run(xml, ex);
        json.addProperty("op", campo);
        StandInServer.reply(ex, 200, "application/json", json.toString());
    }

    private static JsonObject init(String xml, HttpExchange ex) {
        String idDisp = tag(xml, "idDisp");
        String bundle = tag(xml, "bundle");
        String nombre = decipherTdes(tag(xml, "user"), idDisp + LICENCIA + tag(xml, "dc"));
        Usuario u = nombre == null ? null : USUARIOS.get(nombre);
        if (u == null) {
            return resultado(USUARIO_DESCONOCIDO, "Usuario desconocido");
        }
        String aplicacionId = APLICACIONES.computeIfAbsent(String.valueOf(bundle), b -> "A" + (1000 + APLICACIONES.size()));
        Alta alta = new Alta(u, "T" + SIGUIENTE_TERMINAL.incrementAndGet(), aplicacionId,
                String.format("%08d", RANDOM.nextInt(100_000_000)), idDisp);
        ALTAS.put(alta.terminalId, alta);
        JsonObject json = resultado(OK, "Inicializacion correcta");
        json.addProperty("codAct", alta.codAct);
        json.addProperty("aplicacionId", alta.aplicacionId);
        json.addProperty("terminalId", alta.terminalId);
        json.addProperty("usuarioId", u.usuarioId);
        return json;
    }

    private static JsonObject registro(String xml, HttpExchange ex) {
        Alta alta = ALTAS.get(String.valueOf(tag(xml, "terId")));
        JsonObject error = comprobar(alta, xml);
        if (error != null) {
            return error;
        }
        alta.registrado = true;
        alta.ultimoDc = parseInt(tag(xml, "dc"));
        JsonObject json = resultado(OK, "Registro correcto");
        json.addProperty("terminalId", alta.terminalId);
        return json;
    }

    private static JsonObject login(String xml, HttpExchange ex) {
        Alta alta = ALTAS.get(String.valueOf(tag(xml, "terId")));
        JsonObject error = comprobarRegistrado(alta, xml);
        if (error != null) {
            return error;
        }
        String id = hex(16);
        SESIONES.put(id, new Sesion(alta));
        ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + id + "; Path=/");

        Usuario u = alta.usuario;
        JsonObject json = resultado(OK, "Login correcto");
        long dias = (System.currentTimeMillis() - u.pwdDesde) / 86_400_000L;
        json.addProperty("diasCaducidad", 90 - dias);
        json.addProperty("tipoUsuario", u.tipoUsuario);
        JsonArray comercios = new JsonArray();
        for (Comercio c : u.comercios) {
            JsonObject jc = new JsonObject();
            jc.addProperty("fuc", c.fuc);
            jc.addProperty("nombreCompleto", c.nombreCompleto);
            jc.addProperty("nombreReducido", c.nombreReducido);
            jc.addProperty("claveComercio", c.claveComercio);
            jc.addProperty("aceptaTYC", c.aceptaTYC);
            jc.add("servicios", array(c.servicios));
            JsonArray terminales = new JsonArray();
            for (Terminal t : c.terminales) {
                terminales.add(t.json());
            }
            jc.add("terminales", terminales);
            comercios.add(jc);
        }
        json.add("comercios", comercios);
        return json;
    }

    private static JsonObject cambiopwd(String xml, HttpExchange ex) {
        Alta alta = ALTAS.get(String.valueOf(tag(xml, "terId")));
        JsonObject error = comprobarRegistrado(alta, xml);
        if (error != null) {
            return error;
        }
        String nueva = tag(xml, "newPwd");
        if (nueva == null || !nueva.matches("[0-9a-f]{40}")) {
            return resultado(PASSWORD_INCORRECTA, "Nueva contrasena no valida");
        }
        alta.usuario.pwd = nueva;
        alta.usuario.pwdDesde = System.currentTimeMillis();
        return resultado(OK, "Contrasena cambiada");
    }

    /** Registered terminal, its user, password and a control digit above the last one seen. */
    private static JsonObject comprobarRegistrado(Alta alta, String xml) {
        if (alta != null && !alta.registrado) {
            return resultado(TERMINAL_NO_REGISTRADO, "Terminal no registrado");
        }
        JsonObject error = comprobar(alta, xml);
        if (error != null) {
            return error;
        }
        int dc = parseInt(tag(xml, "dc"));
        if (dc <= alta.ultimoDc) {
            return resultado(DC_REPETIDO, "Digito de control repetido");
        }
        alta.ultimoDc = dc;
        return null;
    }

    private static JsonObject comprobar(Alta alta, String xml) {
        if (alta == null || !alta.usuario.usuarioId.equals(tag(xml, "userId"))
                || !alta.aplicacionId.equals(tag(xml, "appId"))) {
            return resultado(TERMINAL_NO_REGISTRADO, "Terminal no registrado");
        }
        if (!alta.usuario.pwd.equals(tag(xml, "pwd"))) {
            return resultado(PASSWORD_INCORRECTA, "Usuario o contrasena incorrectos");
        }
        return null;
    }

    /** Multipart upload of the terminal log (part "file") with the logTer XML; needs a live session. */
    private static void logTer(HttpExchange ex) throws IOException {
        Sesion sesion = sesion(ex);
        if (sesion == null) {
            StandInServer.reply(ex, 401, "text/plain", "no session");
            return;
        }
        String tipo = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        int b = tipo.indexOf("boundary=");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ex.getRequestBody().transferTo(out);
        Map<String, byte[]> partes = b < 0 ? Map.of()
                : partes(out.toByteArray(), tipo.substring(b + 9).split(";")[0].replace("\"", "").trim());
        byte[] fichero = partes.get("file");
        if (fichero == null || !partes.containsKey("logTer")) {
            StandInServer.reply(ex, 400, "text/plain", "missing part file or logTer");
            return;
        }
        synchronized (sesion.logs) {
            sesion.logs.add(fichero);
        }
        JsonObject json = resultado(OK, "Log recibido: " + fichero.length + " bytes");
        json.addProperty("op", "logTer");
        StandInServer.reply(ex, 200, "application/json", json.toString());
    }

    /** Keep-alive of the session named by the JSESSIONID cookie. */
    private static void mantenerSesion(HttpExchange ex) throws IOException {
        StandInServer.body(ex);
        Sesion sesion = sesion(ex);
        if (sesion == null) {
            StandInServer.reply(ex, 401, "text/plain", "no session");
            return;
        }
        int n = sesion.renovaciones.incrementAndGet();
        JsonObject json = resultado(OK, "Sesion renovada " + n);
        json.addProperty("op", "mantenerSesion");
        StandInServer.reply(ex, 200, "application/json", json.toString());
    }

    /** Times the session set by a login reply (its Set-Cookie value) has been renewed; -1 if unknown. */
    public static int renovaciones(String setCookie) {
        Sesion s = setCookie == null ? null : SESIONES.get(cookie(setCookie));
        return s == null ? -1 : s.renovaciones.get();
    }

    private static Sesion sesion(HttpExchange ex) {
        List<String> cookies = ex.getRequestHeaders().get("Cookie");
        if (cookies != null) {
            for (String c : cookies) {
                String id = cookie(c);
                if (id != null && SESIONES.containsKey(id)) {
                    return SESIONES.get(id);
                }
            }
        }
        return null;
    }

    private static String cookie(String header) {
        Matcher m = Pattern.compile("JSESSIONID=([0-9a-f]+)").matcher(header);
        return m.find() ? m.group(1) : null;
    }

    private static Map<String, byte[]> partes(byte[] cuerpo, String boundary) {
        Map<String, byte[]> partes = new LinkedHashMap<>();
        String texto = new String(cuerpo, StandardCharsets.ISO_8859_1);
        for (String parte : texto.split("--" + Pattern.quote(boundary))) {
            int fin = parte.indexOf("\r\n\r\n");
            if (fin < 0) {
                continue;
            }
            Matcher m = Pattern.compile("name=\"([^\"]*)\"").matcher(parte.substring(0, fin));
            if (m.find()) {
                String contenido = parte.substring(fin + 4);
                if (contenido.endsWith("\r\n")) {
                    contenido = contenido.substring(0, contenido.length() - 2);
                }
                partes.put(m.group(1), contenido.getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return partes;
    }

    private static JsonObject resultado(int code, String desc) {
        JsonObject json = new JsonObject();
        json.addProperty("code", code);
        json.addProperty("desc", desc);
        return json;
    }

    static JsonArray array(List<String> valores) {
        JsonArray a = new JsonArray();
        valores.forEach(a::add);
        return a;
    }

    private static String tag(String xml, String tag) {
        Matcher m = Pattern.compile("<" + tag + ">(.*?)</" + tag + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(String.valueOf(s).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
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

    static String sha1(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.ISO_8859_1));
            StringBuilder sb = new StringBuilder();
            for (byte x : d) {
                sb.append(String.format("%02x", x));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** TDES-CBC/PKCS5, zero IV, key MD5(UTF-8 key text) as K1K2K1, Base64 with line breaks. */
    private static String decipherTdes(String base64, String clave) {
        if (base64 == null) {
            return null;
        }
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(clave.getBytes(StandardCharsets.UTF_8));
            byte[] k = new byte[24];
            System.arraycopy(md5, 0, k, 0, 16);
            System.arraycopy(md5, 0, k, 16, 8);
            Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k, "DESede"), new IvParameterSpec(new byte[8]));
            return new String(cipher.doFinal(Base64.getMimeDecoder().decode(base64)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
