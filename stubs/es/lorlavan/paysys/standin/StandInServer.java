/*
 * Stand-in for the payment servers (SSM sign-in, transparent login, terms, password reminder,
 * iTPVPC SOAP services, queries, refunds, virtual POS, offline upload and the backup cloud):
 * one HTTPS server on 127.0.0.1:27443 answering as https://dev.payments.example:27443 with the
 * chain made by stubs/tls.sh, and on 127.0.0.1:45443, the port of the development terms server
 * (https://development.payments.example:45443). Each area adds its endpoints in its own class (register below).
 */
package es.lorlavan.paysys.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

    public static final int PORT = 27443;
    public static final int TERMS_PORT = 45443;
    private static StandInServer instance;

    private final HttpsServer[] servers = new HttpsServer[2];

    private StandInServer(String tlsDir) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(tlsDir + "/server.p12")) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        int[] ports = {PORT, TERMS_PORT};
        for (int i = 0; i < ports.length; i++) {
            servers[i] = HttpsServer.create(new InetSocketAddress("127.0.0.1", ports[i]), 50);
            servers[i].setHttpsConfigurator(new HttpsConfigurator(new StandInSslContext(ctx)));
            servers[i].setExecutor(Executors.newCachedThreadPool());
        }
    }

    /** Starts the server once per JVM (tests share it); tlsDir holds server.p12 (target/tls by default). */
    public static synchronized StandInServer start() throws Exception {
        if (instance == null) {
            instance = new StandInServer(System.getProperty("standin.tls", "target/tls"));
            SsmStandIn.register(instance);
            LoginTransStandIn.register(instance);
            TpvpcStandIn.register(instance);
            BackupStandIn.register(instance);
            for (HttpsServer server : instance.servers) {
                server.start();
            }
        }
        return instance;
    }

    public void handle(String path, HttpHandler handler) {
        for (HttpsServer server : servers) {
            server.createContext(path, exchange -> {
                try {
                    handler.handle(exchange);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    reply(exchange, 500, "text/plain", String.valueOf(e));
                }
            });
        }
    }

    public static String body(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    /** Fields of an application/x-www-form-urlencoded body. */
    public static Map<String, String> form(String body) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    public static void reply(HttpExchange exchange, int code, String contentType, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Stand-in servers on https://dev.payments.example:" + PORT);
    }
}
