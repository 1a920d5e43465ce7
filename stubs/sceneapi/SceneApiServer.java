// Stand-in for the scene API behind widgetConfigApi.linkApi, which commands the user's smart-home
// devices and can't be had here. It listens on 127.0.0.1, prints each request it takes (method,
// path, headers, body) and answers 200 with that same text.
// Start it alone with: java stubs/sceneapi/SceneApiServer.java 8080
package sceneapi;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class SceneApiServer {
    /** What each request took, in the order they came. */
    public final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private final HttpServer server;

    /** Starts on the given port of 127.0.0.1; 0 takes a free one. */
    public SceneApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            StringBuilder took = new StringBuilder(exchange.getRequestMethod())
                    .append(' ').append(exchange.getRequestURI()).append('\n');
            for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
                took.append(header.getKey()).append(": ")
                        .append(String.join(", ", header.getValue())).append('\n');
            }
            took.append('\n').append(new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8));
            System.out.println("scene API took:\n" + took);
            received.add(took.toString());
            byte[] answer = took.toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        SceneApiServer api = new SceneApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("scene API listening on http://127.0.0.1:" + api.port() + "/");
    }
}
