/*
 * Stand-in server for the two hosts the app talks to, run on loopback with
 * `java StandInServer.java <keystore.p12> stubs/server/files` (keystore password changeit). The JVM
 * that runs the app maps both names to 127.0.0.1 with -Djdk.net.hosts.file=stubs/server/hosts and
 * trusts the keystore's certificate.
 *  - www.erp-shop.example, HTTPS on 443: GET /file/<name> serves stubs/server/files/<name>
 *    (update.xml and the apk it names).
 *  - api.pos-service.example, HTTPS on 8090: POST /misc/getiboxsign takes {"Source": "..."} and
 *    answers the MD5 (hex) of Source as a JSON string; POST /misc/poscallback accepts the pay
 *    result and answers "ok".
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {
    private static final char[] PASSWORD = "changeit".toCharArray();

    public static void main(String[] args) throws Exception {
        final Path dir = Paths.get(args[1]).toAbsolutePath().normalize();
        InetAddress loopback = InetAddress.getByName("127.0.0.1");

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[0])) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer erp = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
        erp.setHttpsConfigurator(new HttpsConfigurator(ssl));
        erp.createContext("/file/", exchange -> {
            Path file = dir.resolve(exchange.getRequestURI().getPath().substring("/file/".length())).normalize();
            if (!file.startsWith(dir) || !Files.isRegularFile(file)) {
                answer(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                answer(exchange, 200, file.toString().endsWith(".xml") ? "text/xml; charset=utf-8"
                        : "application/vnd.android.package-archive", Files.readAllBytes(file));
            }
        });
        erp.start();

        HttpsServer pos = HttpsServer.create(new InetSocketAddress(loopback, 8090), 0);
        pos.setHttpsConfigurator(new HttpsConfigurator(ssl));
        pos.createContext("/misc/getiboxsign", exchange -> {
            String source = jsonField(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "Source");
            if (!"POST".equals(exchange.getRequestMethod()) || source == null) {
                answer(exchange, 400, "text/plain", "Source missing".getBytes(StandardCharsets.UTF_8));
                return;
            }
            answer(exchange, 200, "application/json", ("\"" + md5(source) + "\"").getBytes(StandardCharsets.UTF_8));
        });
        pos.createContext("/misc/poscallback", exchange -> {
            exchange.getRequestBody().readAllBytes();
            answer(exchange, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
        });
        pos.start();
        System.out.println("stand-in server: https://www.erp-shop.example (443), https://api.pos-service.example:8090, files " + dir);
    }

    private static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The string value of a top-level field of a JSON object, with its escapes undone. */
    static String jsonField(String json, String name) {
        int i = json.indexOf("\"" + name + "\"");
        if (i < 0) {
            return null;
        }
        i = json.indexOf(':', i) + 1;
        while (i < json.length() && Character.isWhitespace(json.charAt(i))) {
            i++;
        }
        if (i >= json.length() || json.charAt(i) != '"') {
            return null;
        }
        StringBuilder out = new StringBuilder();
        for (i++; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c == '"') {
                return out.toString();
            }
            if (c == '\\') {
                char e = json.charAt(++i);
                switch (e) {
                    case 'n': out.append('\n'); break;
                    case 't': out.append('\t'); break;
                    case 'r': out.append('\r'); break;
                    case 'b': out.append('\b'); break;
                    case 'f': out.append('\f'); break;
                    case 'u': out.append((char) Integer.parseInt(json.substring(i + 1, i + 5), 16)); i += 4; break;
                    default: out.append(e);
                }
            } else {
                out.append(c);
            }
        }
        return null;
    }
}
