/*
 * Stand-in for the app's server, which can't be had: one small HTTP server on this machine that
 * answers every call the app makes (Core.AlterDNS joins its address, the preference "server_url",
 * with the call's path, a hidden string's placeholder). Each group of calls lives in its own
 * class and registers its paths here. It keeps what it is sent in memory while it runs.
 *
 * Start: mvn -B -q test-compile exec:java@server   (listens on 127.0.0.1:8765, or the port given)
 */
package ru.mirelor.calories.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class StubServer {

    /** One call: the request's parameters (query, form or multipart parts) in, the body out. */
    public interface Handler {
        Response handle(Request request) throws IOException;
    }

    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, byte[]> params = new HashMap<>();

        Request(String method, String path) {
            this.method = method;
            this.path = path;
        }

        /** The parameter as UTF-8 text, or null when it was not sent. */
        public String get(String name) {
            byte[] value = params.get(name);
            return value == null ? null : new String(value, StandardCharsets.UTF_8);
        }
    }

    public static class Response {
        public final int status;
        public final String contentType;
        public final byte[] body;

        public Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Response text(String text) {
            return new Response(200, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        public static Response json(String json) {
            return new Response(200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        }

        public static Response notFound() {
            return new Response(404, "text/plain", new byte[0]);
        }
    }

    private final HttpServer server;
    private final Map<String, Handler> handlers = new HashMap<>();
    /** Files served under /files/ (uploaded days, sync packages, main bases). */
    public final Map<String, byte[]> files = new HashMap<>();

    public StubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
        register("files", request -> {
            byte[] file = files.get(request.path.substring("/files/".length()));
            return file == null ? Response.notFound() : new Response(200, "application/octet-stream", file);
        });
        ShareCalls.register(this);
        ProfileCalls.register(this);
        ProductCalls.register(this);
        SyncCalls.register(this);
    }

    public void register(String path, Handler handler) {
        handlers.put(path, handler);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The address that the app's preference "server_url" takes to reach this server. */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Request request = new Request(exchange.getRequestMethod(), path);
        parseUrlEncoded(exchange.getRequestURI().getRawQuery(), request.params);
        byte[] body = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), request.params);
        } else if (body.length > 0) {
            parseUrlEncoded(new String(body, StandardCharsets.UTF_8), request.params);
        }
        String name = path.length() > 1 ? path.substring(1).split("/")[0] : "";
        Handler handler = handlers.get(name);
        Response response = handler == null ? Response.notFound() : handler.handle(request);
        exchange.getResponseHeaders().set("Content-Type", response.contentType);
        exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response.body);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    static void parseUrlEncoded(String text, Map<String, byte[]> params) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            params.put(key, value.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Splits a multipart/form-data body into its parts, each by the name its header gives. */
    static void parseMultipart(byte[] body, String boundary, Map<String, byte[]> params) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headerStart = start + delimiter.length + 2;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
            int next = indexOf(body, delimiter, headerStart);
            if (headerEnd < 0 || next < 0) break;
            String headers = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8);
            int nameAt = headers.indexOf("name=\"");
            if (nameAt >= 0) {
                String name = headers.substring(nameAt + 6, headers.indexOf('"', nameAt + 6));
                byte[] value = new byte[Math.max(0, next - 2 - (headerEnd + 4))];
                System.arraycopy(body, headerEnd + 4, value, 0, value.length);
                params.put(name, value);
            }
            start = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    public static void main(String[] args) throws IOException {
        StubServer server = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        server.start();
        System.out.println("Stand-in server on " + server.getUrl());
    }
}
