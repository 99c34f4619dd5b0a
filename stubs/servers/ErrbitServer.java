// Stand-in for the Errbit (Airbrake v2 API) error server that com.daldevik.errbit.ErrbitNotifier
// reports to; the real one can't be had.
// POST /notifier_api/v2/notices -> keeps the <notice> XML it is sent, answers its number
// GET  /notifier_api/v2/notices -> every notice kept so far, inside <notices>...</notices>
// Run alone: java stubs/servers/ErrbitServer.java [port]   (default 8183)
package stubs.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ErrbitServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8183;
        start(port);
        System.out.println("Errbit stand-in on http://127.0.0.1:" + port);
    }

    public static HttpServer start(int port) throws IOException {
        List<String> notices = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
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

    static void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }
}
