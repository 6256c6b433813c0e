/*
 * Gives the tests a real HTTP endpoint whose traffic they can inspect. Each request's URI, headers
 * and body are recorded before the fixed response is sent, so once a client call returns, the
 * assertions can read the requests by index.
 */
package mc.monacotelecom.common.restclient;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A server on the loopback address for the tests: it keeps every request and answers each with 200
 * and the given JSON body.
 */
final class LocalServer implements AutoCloseable {

    record Request(URI uri, Headers headers, String body) {
    }

    /**
     * The handler runs on the server's threads while the test reads from its own, hence a
     * thread-safe list.
     */
    final List<Request> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    LocalServer(final String json) throws IOException {
        // Port 0 lets the system pick a free port, read back by port(); backlog 0 uses the system
        // default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The "/" context matches every request path.
        server.createContext("/", exchange -> {
            requests.add(new Request(exchange.getRequestURI(), exchange.getRequestHeaders(),
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            final byte[] body = json.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The exact body length is sent as the Content-Length.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            // Closing ends the exchange so the client receives a complete response.
            exchange.close();
        });
        server.start();
    }

    String url() {
        // The server is bound to the loopback address, which localhost resolves to.
        return "http://localhost:" + port();
    }

    int port() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        // A delay of 0 stops the server without waiting for exchanges still in progress.
        server.stop(0);
    }
}
