// Stand-in for the conversion endpoint's server: a small HTTP server on 127.0.0.1 that answers each
// POST with 200 and an X-Tt-Logid header and prints the body it got. start() points the setting
// convert.endpoint at it, so the conversion SDK and JuliangPurchaseReporter post here.
package endpoint;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class ConvertEndpointServer {

    public static final String SETTING = "convert.endpoint";

    private final HttpServer server;

    private ConvertEndpointServer(HttpServer server) {
        this.server = server;
    }

    /**
     * Starts the server on the given port (0: any free one) and points the setting at it.
     */
    public static ConvertEndpointServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try (InputStream in = exchange.getRequestBody()) {
                    if (!"POST".equals(exchange.getRequestMethod())) {
                        exchange.sendResponseHeaders(405, -1);
                        return;
                    }
                    String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    String logId = UUID.randomUUID().toString().replace("-", "");
                    System.out.println("[endpoint] POST " + exchange.getRequestURI() + " logid=" + logId + " " + body);
                    byte[] answer = "{\"code\":0}".getBytes(StandardCharsets.UTF_8);
                    exchange.getResponseHeaders().add("X-Tt-Logid", logId);
                    exchange.sendResponseHeaders(200, answer.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(answer);
                    }
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
        System.setProperty(SETTING, "http://127.0.0.1:" + server.getAddress().getPort() + "/sdk/app/");
        return new ConvertEndpointServer(server);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
