// Stand-in for the Errbit (Airbrake v2 API) error server that com.daldevik.errbit.ErrbitNotifier
// reports to; the real one can't be had.
// It serves HTTPS only, as the notifier sends, with a self-signed certificate for 127.0.0.1 that
// the JDK's keytool makes at each start; a client trusts it through sslContext(server).
// POST /notifier_api/v2/notices -> keeps the <notice> XML it is sent, answers its number
// GET  /notifier_api/v2/notices -> every notice kept so far, inside <notices>...</notices>
// Run alone: java stubs/servers/ErrbitServer.java [port]   (default 8183)
package stubs.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class ErrbitServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8183;
        start(port);
        System.out.println("Errbit stand-in on https://127.0.0.1:" + port);
    }

    public static HttpServer start(int port) throws IOException {
        List<String> notices = new ArrayList<>();
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(selfSigned()));
        server.createContext("/notifier_api/v2/notices", ex -> {
            synchronized (notices) {
                if ("POST".equals(ex.getRequestMethod())) {
                    String xml = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                    notices.add(xml.replaceFirst("^\\s*<\\?xml[^>]*\\?>", "").trim());
                    reply(ex, 201, "<notice><id>" + notices.size() + "</id></notice>");
                } else {
                    reply(ex, 200, "<notices>" + String.join("", notices) + "</notices>");
                }
            }
        });
        server.start();
        return server;
    }

    /** The server's TLS context; it also trusts the server's own certificate, so a client can use it. */
    public static SSLContext sslContext(HttpServer server) {
        return ((HttpsServer) server).getHttpsConfigurator().getSSLContext();
    }

    static SSLContext selfSigned() throws IOException {
        Path dir = Files.createTempDirectory("errbit");
        Path store = dir.resolve("errbit.p12");
        char[] pass = "errbit".toCharArray();
        try {
            Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-keystore", store.toString(), "-storetype", "PKCS12", "-storepass", "errbit",
                    "-alias", "errbit", "-keyalg", "EC", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1",
                    "-validity", "30").redirectErrorStream(true).start();
            String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool: " + output);
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store.toFile())) {
                keys.load(in, pass);
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, pass);
            TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagers.init(keys);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
            return context;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            Files.deleteIfExists(store);
            Files.deleteIfExists(dir);
        }
    }

    static void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }
}
