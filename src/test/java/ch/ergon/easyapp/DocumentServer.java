/*
 * Test HTTP server that answers every path with one fixed status, optional Content-Disposition
 * header and body, and records "METHOD cookie" for each request so tests can assert on it. Binding
 * to port 0 picks a free port, so callers must address it through url().
 */
package ch.ergon.easyapp;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Serves one document on loopback and records the method and Cookie header of each request.
 */
class DocumentServer implements AutoCloseable {

    /**
     * A thread-safe list, because the handler runs on server threads while tests read it from the
     * test thread.
     */
    final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    DocumentServer(int status, String contentDisposition, byte[] body) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // With no Cookie header, the entry reads "GET null" or "HEAD null".
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Cookie"));
            if (contentDisposition != null) {
                exchange.getResponseHeaders().add("Content-Disposition", contentDisposition);
            }
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            // -1 tells HttpServer that no body follows. For other methods an empty body passes 0,
            // which HttpServer sends as chunked with no fixed length.
            exchange.sendResponseHeaders(status, head ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (!head) {
                    out.write(body);
                }
            }
        });
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
