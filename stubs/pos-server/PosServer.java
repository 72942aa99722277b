// Stand-in for the store's POS web server (the real one can't be had here); not compiled into the app.
// It serves the two calls of the app's catalogue and employee bridge from the data files beside it:
//   GET /api/products?limit=L&offset=O  rows O..O+L-1 of products.tsv (id, barra, nombre, nombre_es,
//                                       precio, mayor, oferta, cad; tab-separated), empty past the end
//   GET /api/emps                       emps.json as it is
// Run from the repository root: java stubs/pos-server/PosServer.java PORT [DATA_DIR]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public class PosServer {
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path data = Path.of(args.length > 1 ? args[1] : "stubs/pos-server");
        List<String> products = Files.readAllLines(data.resolve("products.tsv"), StandardCharsets.UTF_8);
        byte[] emps = Files.readAllBytes(data.resolve("emps.json"));

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/products", ex -> {
            int limit = param(ex, "limit", 300), offset = param(ex, "offset", 0);
            StringBuilder body = new StringBuilder();
            for (int i = offset; i < Math.min(products.size(), offset + limit); i++) body.append(products.get(i)).append('\n');
            send(ex, "text/plain", body.toString().getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/api/emps", ex -> send(ex, "application/json", emps));
        server.start();
        System.out.println("POS server stand-in on http://127.0.0.1:" + port + "/ (" + products.size() + " products)");
    }

    static int param(HttpExchange ex, String name, int def) {
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) {
            for (String kv : q.split("&")) {
                if (kv.startsWith(name + "=")) {
                    try { return Math.max(0, Integer.parseInt(kv.substring(name.length() + 1))); } catch (NumberFormatException e) { return def; }
                }
            }
        }
        return def;
    }

    static void send(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }
}
