// Replacement server for the trending searches service (the news panes' trending list), for the
// tests and the start: GET /trends?geo=<country>[&limit=n] answers {"geo", "trends":[{"query",
// "searches"}]}, the country's searches from data/trends.json, most searched first; 404 for a
// country it holds no searches of. Run alone: java stubs.server.TrendsServer [port] [data dir]
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

public class TrendsServer {
    private static final Gson GSON = new Gson();
    /** Country code -> its searches ({query, searches}). */
    public final Map<String, List<Map<String, Object>>> trends;
    private HttpServer http;

    public TrendsServer(String dataDir) throws IOException {
        trends = GSON.fromJson(Files.readString(Paths.get(dataDir, "trends.json")),
                new TypeToken<Map<String, List<Map<String, Object>>>>() {}.getType());
    }

    /** Starts on the loopback address (port 0: any free port); returns the API address. */
    public String start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/trends", e -> {
            Map<String, String> q = new HashMap<>();
            String raw = e.getRequestURI().getRawQuery();
            if (raw != null) for (String p : raw.split("&")) {
                String[] kv = p.split("=", 2);
                q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            String geo = q.getOrDefault("geo", "").toUpperCase(Locale.ROOT);
            List<Map<String, Object>> all = trends.get(geo);
            byte[] body = new byte[0];
            int status = 404;
            if (all != null) {
                List<Map<String, Object>> top = all.stream()
                        .sorted(Comparator.comparingDouble(t -> -((Number) t.get("searches")).doubleValue()))
                        .limit(Long.parseLong(q.getOrDefault("limit", "10"))).collect(Collectors.toList());
                body = GSON.toJson(Map.of("geo", geo, "trends", top)).getBytes(StandardCharsets.UTF_8);
                status = 200;
            }
            e.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            e.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream os = e.getResponseBody()) { os.write(body); }
        });
        http.start();
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() { http.stop(0); }

    public static void main(String[] args) throws IOException {
        TrendsServer server = new TrendsServer(args.length > 1 ? args[1] : "stubs/server/data");
        System.out.println("trends API " + server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8091));
    }
}
