/*
 * Stand-in for the log server that the app uploads to. Takes each upload POST at "/", stores its
 * body in the folder under the key of its "X-Key" header (and its headers as "<key>.headers"),
 * and answers 200; 400 for a POST with no usable key, 404 for another path, 405 for another
 * method, 500 when the body cannot be stored.
 *
 * Run: java -cp target/classes logserver.LogServer <port> <folder>   (listens on 127.0.0.1)
 */
package logserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

public class LogServer implements HttpHandler {
    private final HttpServer mServer;
    private final File mFolder;

    public LogServer(int port, File folder) throws IOException {
        mFolder = folder;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this);
    }

    public static void main(String[] args) throws IOException {
        LogServer server = new LogServer(Integer.parseInt(args[0]), new File(args[1]));
        server.start();
        System.out.println("Log server listening on " + server.getUrl() + ", storing in " + args[1]);
    }

    public void start() {
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The URL to set as the app's LogManagerDetEndpoint. */
    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String key = exchange.getRequestHeaders().getFirst("X-Key");
            if (!exchange.getRequestURI().getPath().equals("/")) {
                answer(exchange, 404, "No such path");
            } else if (!exchange.getRequestMethod().equals("POST")) {
                answer(exchange, 405, "Only POST is taken");
            } else if (key == null || key.isEmpty() || !key.matches("[A-Za-z0-9_.-]+")) {
                answer(exchange, 400, "Missing or bad X-Key");
            } else {
                try {
                    write(new File(mFolder, key), body);
                    StringBuilder headers = new StringBuilder();
                    for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
                        for (String value : header.getValue()) {
                            headers.append(header.getKey()).append(": ").append(value).append('\n');
                        }
                    }
                    write(new File(mFolder, key + ".headers"), headers.toString().getBytes(StandardCharsets.UTF_8));
                    answer(exchange, 200, "Stored " + key);
                } catch (IOException e) {
                    answer(exchange, 500, "Could not store " + key + ": " + e.getMessage());
                }
            }
        } finally {
            exchange.close();
        }
    }

    private static void write(File file, byte[] data) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    private static void answer(HttpExchange exchange, int status, String message) throws IOException {
        byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
