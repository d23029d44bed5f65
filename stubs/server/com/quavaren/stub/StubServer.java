/*
 * Stand-in for every server the app talks to (config server, feeds, weather, Graph, Triton, ...).
 * The app's QuavaRenVolley.rewriteUrl turns "https://HOST/PATH?Q" into "http://127.0.0.1:PORT/HOST/PATH?Q"
 * when the "settings" preference com.quavaren.wallaby.SERVER_OVERRIDE holds "http://127.0.0.1:PORT".
 * A request whose host has a Route is answered by it; any other is served from the file
 * stubs/station/HOST/PATH (the sample station).
 * Run: java com.quavaren.stub.StubServer PORT [STATION_DIR]
 */
package com.quavaren.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class StubServer {
    /** Answers the requests made to the hosts it names. */
    public interface Route {
        String[] hosts();

        /** path is what follows the host, with its query. */
        void handle(HttpExchange exchange, String host, String path) throws IOException;
    }

    private final HttpServer _server;
    private final File _station;
    private final Map<String, Route> _routes = new HashMap<>();

    public StubServer(int port, File station) throws IOException {
        _station = station;
        for (Route route : new Route[] {new GraphStub(station), new TritonStub(station), new WeatherStub(), new StreamStub(station)}) {
            for (String host : route.hosts()) {
                _routes.put(host, route);
            }
        }
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        _server.setExecutor(Executors.newCachedThreadPool());
        _server.createContext("/", this::dispatch);
        _server.start();
    }

    /** The sample station: stubs/station below the project's folder. */
    public static File defaultStation() {
        File dir = new File(System.getProperty("user.dir"));
        while (dir != null && !new File(dir, "stubs/station").isDirectory()) {
            dir = dir.getParentFile();
        }
        return new File(dir, "stubs/station");
    }

    public static StubServer start() throws IOException {
        return new StubServer(0, defaultStation());
    }

    /** What the app's SERVER_OVERRIDE setting is to hold. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + _server.getAddress().getPort();
    }

    public void stop() {
        _server.stop(0);
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        try {
            String uri = exchange.getRequestURI().getRawPath();
            String query = exchange.getRequestURI().getRawQuery();
            String rest = uri.length() > 1 ? uri.substring(1) : "";
            int slash = rest.indexOf('/');
            String host = slash < 0 ? rest : rest.substring(0, slash);
            String path = (slash < 0 ? "/" : rest.substring(slash)) + (query == null ? "" : "?" + query);
            Route route = _routes.get(host);
            if (route != null) {
                route.handle(exchange, host, path);
            } else {
                serveFile(exchange, host, path);
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    /** Sends the file HOST/PATH of the station (the query left out), or 404. */
    public void serveFile(HttpExchange exchange, String host, String path) throws IOException {
        int q = path.indexOf('?');
        File file = new File(new File(_station, host), q < 0 ? path : path.substring(0, q));
        if (!file.isFile() || !file.getCanonicalPath().startsWith(_station.getCanonicalPath())) {
            send(exchange, 404, "text/plain", "not found: " + host + path);
            return;
        }
        String type = URLConnection.guessContentTypeFromName(file.getName());
        send(exchange, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file.toPath()));
    }

    public static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    public static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    public static String readBody(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8096;
        File station = args.length > 1 ? new File(args[1]) : defaultStation();
        StubServer server = new StubServer(port, station);
        System.out.println("stub server on " + server.getBaseUrl() + " serving " + station);
    }
}
