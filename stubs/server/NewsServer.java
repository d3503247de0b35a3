// Replacement server for the news pane's outside services, for the tests and the start: the CMM
// news API (country lookup, news pages by language, report reasons, reports it stores) and the
// recommendations API (items counted out per session, visibility beacons answering 200 once per
// item), serving the data files in stubs/server/data, plus the article pages and images they link.
// Run alone: java stubs.server.NewsServer [port] [data dir]
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;

/**
 * Loads three JSON lists at construction and sorts the news newest first by comparing the
 * "published" strings. start binds the loopback address and sends /news/, /tbl/ and /img/ requests
 * through handle, which turns a route's return value into the HTTP response and maps a
 * RuntimeException to 400. The base address is set only in start, and newsItem, tbl and the two
 * API address methods build their links from it, so start has to run before they are used.
 * Recommendation sessions, beacon tokens and beacon hit counts are kept in concurrent maps that
 * the cached thread pool's request threads share.
 */
public class NewsServer {
    private static final Gson GSON = new Gson();
    private static final SecureRandom RANDOM = new SecureRandom();

    /** What the country lookup answers: this server's stand-in for locating the caller. */
    public volatile String country = "IN";
    public final List<Map<String, Object>> news;
    final List<Map<String, Object>> reasons, recs;
    /** Reports received, in order. */
    public final List<Map<String, Object>> reports = new CopyOnWriteArrayList<>();
    /** Recommendation session id -> items counted out so far. */
    final Map<String, Integer> sessions = new ConcurrentHashMap<>();
    /** Beacon token -> item id, and token (known or not) -> times called. */
    final Map<String, String> beacons = new ConcurrentHashMap<>();
    public final Map<String, Integer> beaconHits = new ConcurrentHashMap<>();
    private HttpServer http;
    private String base;

    public NewsServer(String dataDir) throws IOException {
        news = read(dataDir, "news.json");
        reasons = read(dataDir, "report_reasons.json");
        recs = read(dataDir, "recommendations.json");
        news.sort(Comparator.comparing((Map<String, Object> n) -> (String) n.get("published")).reversed());
    }

    /** Starts on the loopback address (port 0: any free port); returns the base address. */
    public String start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/news/", e -> handle(e, this::news));
        http.createContext("/tbl/", e -> handle(e, this::tbl));
        http.createContext("/img/", e -> handle(e, this::image));
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        return base;
    }

    public String newsApiUrl() { return base + "/news/"; }

    public String tblApiUrl() { return base + "/tbl/"; }

    public void stop() { http.stop(0); }

    public static void main(String[] args) throws IOException {
        NewsServer server = new NewsServer(args.length > 1 ? args[1] : "stubs/server/data");
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("news API " + server.newsApiUrl() + ", recommendations API " + server.tblApiUrl());
    }

    interface Route { Object answer(HttpExchange e, String path, Map<String, String> q) throws IOException; }

    /** A route answers an int (a status), a byte[] (a PNG), a String (HTML) or an object (JSON). */
    private void handle(HttpExchange e, Route route) throws IOException {
        Object out;
        try {
            out = route.answer(e, e.getRequestURI().getPath(), query(e.getRequestURI().getRawQuery()));
        } catch (RuntimeException ex) {
            out = 400;
        }
        int status = out instanceof Integer ? (Integer) out : 200;
        byte[] body = out instanceof Integer ? new byte[0] : out instanceof byte[] ? (byte[]) out
                : (out instanceof String ? (String) out : GSON.toJson(out)).getBytes(StandardCharsets.UTF_8);
        e.getResponseHeaders().set("Content-Type", out instanceof byte[] ? "image/png"
                : out instanceof String ? "text/html; charset=utf-8" : "application/json; charset=utf-8");
        e.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = e.getResponseBody()) { os.write(body); }
    }

    private Object news(HttpExchange e, String path, Map<String, String> q) throws IOException {
        switch (path) {
            case "/news/country":
                return Map.of("countryCode", country);
            case "/news/feed": {
                String lang = q.get("lang");
                int page = Integer.parseInt(q.getOrDefault("page", "0")), size = Integer.parseInt(q.getOrDefault("size", "20"));
                if (lang == null || page < 0 || size <= 0) return 400;
                List<Map<String, Object>> all = news.stream().filter(n -> lang.equals(n.get("lang"))).collect(Collectors.toList());
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("content", all.stream().skip((long) page * size).limit(size).map(this::newsItem).collect(Collectors.toList()));
                out.put("totalPages", (all.size() + size - 1) / size);
                out.put("totalElements", all.size());
                out.put("number", page);
                return out;
            }
            case "/news/report/reasons":
                return reasons;
            case "/news/report": {
                Map<String, Object> report = body(e);
                long id = ((Number) report.get("newsId")).longValue();
                int reason = ((Number) report.get("reasonId")).intValue();
                if (!"POST".equals(e.getRequestMethod()) || find(news, n -> ((Number) n.get("id")).longValue() == id) == null
                        || find(reasons, r -> ((Number) r.get("id")).intValue() == reason) == null) return 400;
                reports.add(report);
                return Map.of("status", "reported");
            }
            default: {
                // /news/article/<id>/<slug>: the article page an item links to
                String[] parts = path.split("/");
                Map<String, Object> n = parts.length > 3 && parts[2].equals("article")
                        ? find(news, x -> String.valueOf(((Number) x.get("id")).longValue()).equals(parts[3])) : null;
                if (n == null) return 404;
                return "<html><body><h1>" + n.get("heading") + "</h1><p>" + n.get("source") + " | " + n.get("category")
                        + "</p><img src=\"" + newsItem(n).get("imageUrl") + "\" width=\"100%\"></body></html>";
            }
        }
    }

    private Map<String, Object> newsItem(Map<String, Object> n) {
        long id = ((Number) n.get("id")).longValue();
        SimpleDateFormat time = new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.US);
        time.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", id);
        out.put("heading", n.get("heading"));
        out.put("newsTime", time.format(java.util.Date.from(Instant.parse((String) n.get("published")))));
        out.put("sourceName", n.get("source"));
        out.put("categoryName", n.get("category"));
        out.put("logoUrl", base + "/img/logo/" + slug((String) n.get("source")) + ".png");
        out.put("imageUrl", base + "/img/news/" + n.get("lang") + "/" + id + ".png");
        out.put("url", base + "/news/article/" + id + "/" + slug((String) n.get("heading")));
        return out;
    }

    private Object tbl(HttpExchange e, String path, Map<String, String> q) throws IOException {
        if (path.equals("/tbl/recommendations.get")) {
            Map<String, Object> request = body(e);
            Map<?, ?> user = (Map<?, ?>) request.get("user");
            Map<?, ?> placement = (Map<?, ?>) ((List<?>) request.get("placements")).get(0);
            int count = ((Number) placement.get("recCount")).intValue();
            if (!"POST".equals(e.getRequestMethod()) || ((String) user.get("id")).isEmpty() || count <= 0) return 400;
            String session = (String) user.get("session");
            if (!sessions.containsKey(session)) {
                session = token(12);
                sessions.put(session, 0);
            }
            // items are counted out once per session, in the data's order, until none are left
            int from = sessions.get(session), to = Math.min(recs.size(), from + count);
            sessions.put(session, to);
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> r : recs.subList(from, to)) {
                String key = (String) r.get("key"), id = "~~V1~~" + key + "~~" + session, tk = token(18);
                beacons.put(tk, id);
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("id", id);
                item.put("name", r.get("name"));
                item.put("branding", r.get("branding"));
                item.put("origin", r.get("origin"));
                item.put("url", base + "/tbl/page/" + key + "?ui=" + session);
                item.put("created", Instant.parse((String) r.get("created")).toEpochMilli());
                item.put("thumbnail", List.of(Map.of("url", base + "/img/tbl/" + key + ".png")));
                item.put("events", Map.of("visible", base + "/tbl/beacon/visible?sid=" + session + "&item=" + key + "&tk=" + tk));
                list.add(item);
            }
            return Map.of("id", token(9), "session", session,
                    "placements", List.of(Map.of("name", placement.get("name"), "list", list)));
        }
        if (path.equals("/tbl/beacon/visible")) {
            String tk = q.getOrDefault("tk", "");
            int hits = beaconHits.merge(tk, 1, Integer::sum);
            return !beacons.containsKey(tk) ? 404 : hits == 1 ? Map.of("status", "counted") : 409;
        }
        Map<String, Object> r = path.startsWith("/tbl/page/") ? find(recs, x -> path.endsWith("/" + x.get("key"))) : null;
        return r == null ? 404 : "<html><body><h1>" + r.get("name") + "</h1><p>" + r.get("branding") + "</p></body></html>";
    }

    /** Images the items link to: a plain placeholder in a colour made from the path. */
    private Object image(HttpExchange e, String path, Map<String, String> q) throws IOException {
        BufferedImage image = new BufferedImage(path.contains("/logo/") ? 48 : 320, path.contains("/logo/") ? 48 : 180, BufferedImage.TYPE_INT_RGB);
        int rgb = 0x606060 | (path.hashCode() & 0x9f9f9f);
        for (int y = 0; y < image.getHeight(); y++) for (int x = 0; x < image.getWidth(); x++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static List<Map<String, Object>> read(String dir, String file) throws IOException {
        return GSON.fromJson(Files.readString(Paths.get(dir, file)), new TypeToken<List<Map<String, Object>>>() {}.getType());
    }

    private static Map<String, Object> body(HttpExchange e) {
        return GSON.fromJson(new InputStreamReader(e.getRequestBody(), StandardCharsets.UTF_8), new TypeToken<Map<String, Object>>() {}.getType());
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String p : raw.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) q.put(p.substring(0, i), URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static Map<String, Object> find(List<Map<String, Object>> list, java.util.function.Predicate<Map<String, Object>> p) {
        return list.stream().filter(p).findFirst().orElse(null);
    }

    private static String slug(String s) {
        String slug = s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
        return slug.isEmpty() ? "story" : slug;
    }

    private static String token(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }
}
