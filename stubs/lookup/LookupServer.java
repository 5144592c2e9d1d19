/*
 * Lookup service stand-in: a loopback HTTP server that takes the place of both code lookup hosts.
 * The program reaches it through the JVM's http.proxyHost / http.proxyPort settings, so each
 * request line holds the full URL, http://<host>/v1/<code in decimal>. It answers from a table
 * file of "host code url" lines: 200 with the URL for a listed host and code, 404 otherwise.
 *
 * Usage: java lookup.LookupServer [port] [table file]   (defaults: 8089, stubs/lookup/codes.txt)
 */
package lookup;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class LookupServer {
    private final Map<String, String> table = new HashMap<>();
    private final HttpServer server;

    public LookupServer(int port, String tableFile) throws IOException {
        for (String line : Files.readAllLines(Paths.get(tableFile), StandardCharsets.UTF_8)) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length == 3 && !fields[0].startsWith("#")) {
                table.put(fields[0] + "/v1/" + fields[1], fields[2]);
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::answer);
    }

    public int start() {
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
        String url = table.get(host + uri.getPath());
        System.out.println("lookup " + host + uri.getPath() + " -> " + (url == null ? "404" : url));
        byte[] body = (url == null ? "not found" : url + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(url == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        String tableFile = args.length > 1 ? args[1] : "stubs/lookup/codes.txt";
        System.out.println("lookup stand-in on 127.0.0.1:" + new LookupServer(port, tableFile).start());
    }
}
