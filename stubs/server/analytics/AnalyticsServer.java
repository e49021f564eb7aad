// Stand-in for the analytics servers (see README: Stand-ins).
package analytics;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the analytics servers, on this machine: /post prints each posted batch and answers
 * 200; /id answers with an id it assigns to each device (the same device, the same id). Any other
 * path answers 404. Run: java stubs/server/analytics/AnalyticsServer.java [port]
 */
public class AnalyticsServer {
    public static final int PORT = 8765;

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        Map<String, String> ids = new ConcurrentHashMap<>();
        server.createContext("/post", exchange -> {
            String batch = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("batch from " + exchange.getRequestHeaders().getFirst("User-Agent") + ": " + batch);
            answer(exchange, "");
        });
        server.createContext("/id", exchange ->
                answer(exchange, ids.computeIfAbsent(String.valueOf(exchange.getRequestURI().getQuery()), device -> UUID.randomUUID().toString())));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        start(port);
        System.out.println("analytics stand-in on http://127.0.0.1:" + port + "/post and /id");
    }
}
