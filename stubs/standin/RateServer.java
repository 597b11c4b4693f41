/*
 * Stand-in for the rate server: an HTTP server answering GET /rate?number=N with the seconds a
 * minute to N costs, looked up by the longest prefix in rates.txt beside this file, or a failure
 * status for an unknown prefix.
 * Start: java -cp target/classes standin.RateServer [port] [data file]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class RateServer implements HttpHandler {
    private final Map<String, String> secondsByPrefix = new HashMap<>();
    private final HttpServer server;

    public RateServer(int port, String dataFile) throws IOException {
        for (String line : Files.readAllLines(Paths.get(dataFile))) {
            String[] words = line.trim().split("\\s+");
            if (words.length == 2 && !words[0].startsWith("#")) {
                secondsByPrefix.put(words[0], words[1]);
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/rate", this);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String number = query != null && query.startsWith("number=")
                ? URLDecoder.decode(query.substring(7), "UTF-8").replaceAll("[^0-9]", "") : "";
        String seconds = null;
        for (int end = number.length(); end > 0 && seconds == null; end--) {
            seconds = secondsByPrefix.get(number.substring(0, end));
        }
        String body = seconds == null ? "{\"statusCode\":1004,\"status\":\"failure\"}"
                : "{\"statusCode\":1000,\"status\":\"success\",\"surchargeTime\":" + seconds + "}";
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        new RateServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? args[1] : "stubs/standin/rates.txt");
    }
}
