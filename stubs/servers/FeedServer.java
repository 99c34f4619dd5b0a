// Stand-in for the video feed API that the ten Youtube* screens were made for (the old API can't be had).
// It serves what the files under its data folder (default stubs/servers/feeds) hold:
// GET /feeds/videos.xml?channel_id=N -> the Atom feed N.xml (entries with media:thumbnail); 404 for an unknown channel
// GET /thumbs/NAME.png               -> the thumbnail thumbs/NAME.png; 404 if there is no such file
// Run alone from the project's root: java stubs/servers/FeedServer.java [port] [data folder]   (default 8181)
package stubs.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class FeedServer {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8181;
        start(port, Paths.get(args.length > 1 ? args[1] : "stubs/servers/feeds"));
        System.out.println("Feed server on http://127.0.0.1:" + port + "/");
    }

    public static HttpServer start(int port, Path data) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/feeds/videos.xml", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            String channel = null;
            for (String pair : query == null ? new String[0] : query.split("&")) {
                if (pair.startsWith("channel_id=")) {
                    channel = pair.substring("channel_id=".length());
                }
            }
            send(exchange, channel != null && channel.matches("\\w+") ? data.resolve(channel + ".xml") : null,
                    "application/atom+xml; charset=UTF-8");
        });
        server.createContext("/thumbs/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/thumbs/".length());
            send(exchange, name.matches("\\w+\\.png") ? data.resolve("thumbs").resolve(name) : null, "image/png");
        });
        server.start();
        return server;
    }

    static void send(HttpExchange exchange, Path file, String type) throws IOException {
        int status = 200;
        byte[] body;
        if (file != null && Files.isRegularFile(file)) {
            body = Files.readAllBytes(file);
            exchange.getResponseHeaders().set("Content-Type", type);
        } else {
            status = 404;
            body = ("No such channel or file: " + exchange.getRequestURI() + "\n").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
