// Stand-in for casino10's back end, which can't be had here: answers the open flag and the page that it is
// given, and prints each visitor record that it receives. Run: java stubs/Backend.java PORT FLAG PAGE
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class Backend {
    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/app/open/", exchange -> answer(exchange, args[1]));
        server.createContext("/app/jump/", exchange -> answer(exchange, args[2]));
        server.createContext("/gameDetailPage/userinfo", exchange -> {
            byte[] visitor = exchange.getRequestBody().readAllBytes();
            System.out.println("visitor: " + new String(visitor, StandardCharsets.UTF_8));
            answer(exchange, "{}");
        });
        server.start();
    }

    private static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
