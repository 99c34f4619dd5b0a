// Stand-in for the Evvator ad server that com.evvator.publisherlibrary talks to (the real one can't be had).
// GET /interstitial?slot_id=...&...  -> a JSON list with one ad: [{"is_error":"0","x_app_icon":...,"x_click_url":...}],
//                                       or [{"is_error":"1"}] for a slot it doesn't know
// GET /image?ad=N                     -> the ad's image, a solid-colour PNG made here
// GET /click?ad=N&device_id=...&...   -> the link to open, as plain text (404 for an unknown ad)
// Run alone: java stubs/servers/EvvatorServer.java [port]   (default 8184)
package stubs.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import javax.imageio.ImageIO;

public class EvvatorServer {
    /** The inventory: slot id -> ad id; each ad has an image colour and the link its click opens. */
    static final Map<String, String> SLOTS = Map.of("1001", "1", "1002", "2");
    static final Map<String, Integer> COLOURS = Map.of("1", 0x3F51B5, "2", 0xFF9800);
    static final Map<String, String> LINKS = Map.of("1", "http://www.example.com/ads/1", "2", "http://www.example.com/ads/2");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8184;
        start(port);
        System.out.println("Evvator stand-in on http://127.0.0.1:" + port);
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/interstitial", ex -> {
            String ad = SLOTS.get(query(ex).get("slot_id"));
            String base = "http://" + ex.getRequestHeaders().getFirst("Host");
            reply(ex, 200, "application/json", (ad == null ? "[{\"is_error\":\"1\"}]"
                    : "[{\"is_error\":\"0\",\"x_app_icon\":\"" + base + "/image?ad=" + ad
                    + "\",\"x_click_url\":\"" + base + "/click?ad=" + ad + "\"}]").getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/image", ex -> {
            Integer colour = COLOURS.get(query(ex).get("ad"));
            if (colour == null) { reply(ex, 404, "text/plain", new byte[0]); return; }
            BufferedImage image = new BufferedImage(300, 250, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < 250; y++) for (int x = 0; x < 300; x++) image.setRGB(x, y, colour);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            reply(ex, 200, "image/png", png.toByteArray());
        });
        server.createContext("/click", ex -> {
            Map<String, String> q = query(ex);
            String link = LINKS.get(q.get("ad"));
            System.out.println("click on ad " + q.get("ad") + " from device " + q.get("device_id") + " (type "
                    + q.get("device_type") + ", os " + q.get("os_version") + ")");
            reply(ex, link == null ? 404 : 200, "text/plain", (link == null ? "" : link).getBytes(StandardCharsets.UTF_8));
        });
        server.start();
        return server;
    }

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return q;
    }

    static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }
}
