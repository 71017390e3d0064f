// A stand-in for Elasticsearch, not Elasticsearch itself: it answers only GET /INDEX/_doc/ID,
// from the file FOLDER/INDEX/ID.json, as Elasticsearch answers that call.
// Run it with the JDK alone: java stubs/ElasticsearchStub.java PORT FOLDER
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class ElasticsearchStub {
    public static void main(String[] args) throws Exception {
        Path folder = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String[] parts = exchange.getRequestURI().getPath().split("/");
            int status = 400;
            String body = "{\"error\":\"only GET /INDEX/_doc/ID is served\"}";
            // Other methods and paths get 400 here, unlike Elasticsearch, which serves many more
            // endpoints.
            if (exchange.getRequestMethod().equals("GET") && parts.length == 4 && parts[2].equals("_doc")) {
                Path file = folder.resolve(parts[1]).resolve(parts[3] + ".json");
                String head = "{\"_index\":" + quote(parts[1]) + ",\"_id\":" + quote(parts[3]) + ",\"found\":";
                if (Files.isRegularFile(file)) {
                    status = 200;
                    // Elasticsearch also puts _version, _seq_no and _primary_term in a found
                    // answer; this stub leaves them out.
                    body = head + "true,\"_source\":" + Files.readString(file).strip() + "}";
                } else {
                    status = 404;
                    body = head + "false}";
                }
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
