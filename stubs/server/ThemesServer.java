// Replacement for the theme store's servers (themes API, its file host, the country lookup and the
// play-themes index), which cannot be had here. One plain HTTP server on loopback serving the small
// catalogue in stubs/server/data: users get a uuid, every API call needs a known uuid (401 otherwise),
// lists are paged, downloads and likes are counted, reports are kept.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The constructor reads themes.json and wallpapers.json into catalogue and starts serving at once,
 * so an instance is live as soon as it is built, and get() keeps a single one for the JVM. handle
 * gathers query parameters and merges a POST body into them: under "json" when the content type is
 * JSON, otherwise form-decoded. It then dispatches by path: files and play data come from the data
 * folder, with non-empty relative addresses prefixed by base(); muser/create registers a uuid;
 * other API paths reach api only with a registered uuid header. api and count share one lock
 * because download and like calls change counters inside the shared catalogue objects. Filtered
 * lists are sorted by updatedAt, newest first, and paged by PAGE_SIZE, and an exception becomes a
 * 500 carrying its text.
 */
public class ThemesServer {
    static final String API = "/javaapi/app/v1/";
    static final int PAGE_SIZE = 2;

    private static ThemesServer instance;

    private final File data;
    private final HttpServer server;
    /** "themes" and "wallpapers": items and master lists. */
    private final Map<String, JsonObject> catalogue = new HashMap<>();
    private final Set<String> users = ConcurrentHashMap.newKeySet();
    public final List<Map<String, String>> reports = new CopyOnWriteArrayList<>();

    /** The one server of this JVM, started on a free loopback port. */
    public static synchronized ThemesServer get() throws IOException {
        if (instance == null) instance = new ThemesServer(new File("stubs/server/data"), 0);
        return instance;
    }

    public ThemesServer(File data, int port) throws IOException {
        this.data = data;
        for (String kind : new String[]{"themes", "wallpapers"}) {
            catalogue.put(kind, JsonParser.parseString(read(kind + ".json")).getAsJsonObject());
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address the app's DY_DOMAIN setting is pointed at. */
    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Forgets every user, so the next API call gets a 401. */
    public void forgetUsers() {
        users.clear();
    }

    public int userCount() {
        return users.size();
    }

    /** A counter ("downloads", "likes") of an item. */
    public synchronized int count(String kind, int id, String counter) {
        return item(kind, id).get(counter).getAsInt();
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(data, name).toPath()), StandardCharsets.UTF_8);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = params(ex.getRequestURI().getRawQuery());
            if (ex.getRequestMethod().equals("POST")) {
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                if (type != null && type.startsWith("application/json")) q.put("json", body);
                else q.putAll(params(body));
            }
            if (path.startsWith("/files/")) {
                File file = new File(data, path.substring(1));
                if (!file.isFile()) send(ex, 404, "{\"message\":\"No such file\"}");
                else sendBytes(ex, 200, Files.readAllBytes(file.toPath()), "application/octet-stream");
            } else if (path.equals("/country")) {
                send(ex, 200, read("country.json"));
            } else if (path.equals("/result_main.json")) {
                JsonObject index = JsonParser.parseString(read("play/index.json")).getAsJsonObject();
                for (JsonElement source : index.getAsJsonArray("sources")) {
                    JsonObject s = source.getAsJsonObject();
                    s.addProperty("url", base() + s.get("url").getAsString());
                }
                send(ex, 200, index.toString());
            } else if (path.startsWith("/play/")) {
                JsonObject source = JsonParser.parseString(read(path.substring(1))).getAsJsonObject();
                for (JsonElement theme : source.getAsJsonArray("themes")) {
                    JsonObject t = theme.getAsJsonObject();
                    for (String key : new String[]{"thumb", "promo", "icon"})
                        if (!t.get(key).getAsString().isEmpty()) t.addProperty(key, base() + t.get(key).getAsString());
                }
                send(ex, 200, source.toString());
            } else if (path.equals(API + "muser/create")) {
                String uuid = UUID.randomUUID().toString();
                users.add(uuid);
                send(ex, 200, "{\"uuid\":\"" + uuid + "\"}");
            } else if (path.startsWith(API)) {
                String uuid = ex.getRequestHeaders().getFirst("uuid");
                if (uuid == null || !users.contains(uuid)) send(ex, 401, "{\"message\":\"Unknown user\"}");
                else api(ex, path.substring(API.length()).split("/"), q);
            } else {
                send(ex, 404, "{\"message\":\"Not found\"}");
            }
        } catch (Exception e) {
            send(ex, 500, "{\"message\":\"" + e + "\"}");
        }
    }

    private synchronized void api(HttpExchange ex, String[] p, Map<String, String> q) throws IOException {
        String first = p[0];
        if (first.equals("muser") || first.equals("report")) {
            if (first.equals("report")) {
                Map<String, String> report = new HashMap<>();
                for (String key : new String[]{"id", "type", "reason", "notes"}) report.put(key, unBase64(q.get(key)));
                reports.add(report);
            }
            send(ex, 200, "{\"status\":\"ok\"}");
        } else if (first.equals("trending")) {
            String kind = q.getOrDefault("type", "").equals("WALLPAPER") ? "wallpapers" : "themes";
            List<JsonObject> items = items(kind);
            items.sort(Comparator.comparingInt((JsonObject o) -> -o.get("downloads").getAsInt()));
            send(ex, 200, array(items).toString());
        } else if (first.equals("categories")) {
            String type = unBase64(q.get("type"));
            JsonObject list = new JsonObject();
            list.add("category", catalogue.get(kind(type)).get("categories"));
            JsonObject result = new JsonObject();
            result.add(type, list);
            send(ex, 200, result.toString());
        } else if (first.equals("top")) {
            String type = q.getOrDefault("type", "");
            if (type.isEmpty()) {
                JsonObject result = new JsonObject();
                JsonObject themes = top("themes"), wallpapers = top("wallpapers");
                themes.add("theme", themes.remove("items"));
                wallpapers.add("wallpaper", wallpapers.remove("items"));
                result.add("themes", themes);
                result.add("wallpapers", wallpapers);
                send(ex, 200, result.toString());
            } else {
                send(ex, 200, top(kind(type)).toString());
            }
        } else if (p.length == 2 && p[1].equals("master")) {
            master(ex, p[0], JsonParser.parseString(q.get("json")).getAsJsonObject());
        } else if (p.length == 3 && (p[2].equals("download") || p[2].equals("like"))) {
            JsonObject item = item(p[0], Integer.parseInt(p[1]));
            String counter = p[2].equals("like") ? "likes" : "downloads";
            item.addProperty(counter, item.get(counter).getAsInt() + 1);
            String key = p[2].equals("like") ? "likes" : p[0].equals("themes") ? "filePath" : "filepath";
            JsonObject result = new JsonObject();
            result.add(key, p[2].equals("like") ? item.get("likes") : item.get("filePath"));
            send(ex, 200, result.toString());
        } else if (p.length == 2 && p[1].matches("\\d+")) {
            send(ex, 200, item(p[0], Integer.parseInt(p[1])).toString());
        } else {
            List<JsonObject> items = new ArrayList<>();
            String since = q.getOrDefault("since", "");
            String search = q.getOrDefault("q", "").toLowerCase(Locale.ROOT);
            for (JsonElement e : catalogue.get(p[0]).getAsJsonArray("items")) {
                JsonObject item = e.getAsJsonObject();
                boolean match;
                switch (p[1]) {
                    case "recent": match = item.get("updatedAt").getAsString().compareTo(since) > 0; break;
                    case "creator": match = item.get("author").getAsString().equals(q.get("author")); break;
                    case "search": match = item.get("name").getAsString().toLowerCase(Locale.ROOT).contains(search); break;
                    default: match = item.getAsJsonArray(p[1].equals("category") ? "categories" : p[1] + "s")
                            .contains(JsonParser.parseString(p[2]));
                }
                if (match) items.add(item);
            }
            items.sort(Comparator.comparing((JsonObject o) -> o.get("updatedAt").getAsString()).reversed());
            send(ex, 200, page(p[0], items, Integer.parseInt(q.getOrDefault("page", "1"))).toString());
        }
    }

    private static String kind(String tagType) {
        return tagType.equalsIgnoreCase("Wallpaper") ? "wallpapers" : "themes";
    }

    private List<JsonObject> items(String kind) {
        List<JsonObject> items = new ArrayList<>();
        for (JsonElement e : catalogue.get(kind).getAsJsonArray("items")) items.add(e.getAsJsonObject());
        return items;
    }

    private JsonObject item(String kind, int id) {
        for (JsonObject item : items(kind)) if (item.get("id").getAsInt() == id) return item;
        throw new IllegalArgumentException("No item " + id);
    }

    private static JsonArray array(List<JsonObject> items) {
        JsonArray array = new JsonArray();
        items.forEach(array::add);
        return array;
    }

    private static JsonObject page(String kind, List<JsonObject> items, int page) {
        JsonObject result = new JsonObject();
        int totalPages = Math.max(1, (items.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        result.addProperty("total", items.size());
        result.addProperty("page", page);
        result.addProperty("totalPages", totalPages);
        int from = Math.min(items.size(), (page - 1) * PAGE_SIZE);
        result.add(kind, array(items.subList(from, Math.min(items.size(), from + PAGE_SIZE))));
        return result;
    }

    private static String latest(JsonArray list) {
        String latest = "";
        for (JsonElement e : list) {
            String t = e.getAsJsonObject().get("updatedAt").getAsString();
            if (t.compareTo(latest) > 0) latest = t;
        }
        return latest;
    }

    /** The most downloaded items with the times of the newest item and master entries. */
    private JsonObject top(String kind) {
        JsonObject c = catalogue.get(kind);
        List<JsonObject> items = items(kind);
        items.sort(Comparator.comparingInt((JsonObject o) -> -o.get("downloads").getAsInt()));
        JsonObject times = new JsonObject();
        times.addProperty("lastTagUpdate", latest(c.getAsJsonArray("tags")));
        times.addProperty("lastUpdate", latest(c.getAsJsonArray("items")));
        times.addProperty("lastColorUpdate", latest(c.getAsJsonArray("colors")));
        times.addProperty("lastCategoryUpdate", latest(c.getAsJsonArray("categories")));
        JsonObject result = new JsonObject();
        result.add("items", array(items.subList(0, Math.min(3, items.size()))));
        result.add("lastUpdateData", times);
        return result;
    }

    /** The master entries updated after the times the app holds. */
    private void master(HttpExchange ex, String kind, JsonObject since) throws IOException {
        JsonObject c = catalogue.get(kind), result = new JsonObject();
        String[][] lists = {{"tags", "tagLastUpdate"}, {"categories", "categoryLastUpdate"}, {"colors", "colorLastUpdate"}};
        for (String[] list : lists) {
            JsonArray newer = new JsonArray();
            for (JsonElement e : c.getAsJsonArray(list[0])) {
                if (e.getAsJsonObject().get("updatedAt").getAsString().compareTo(since.get(list[1]).getAsString()) > 0) newer.add(e);
            }
            result.add(list[0], newer);
        }
        result.addProperty("storage_server_url", base() + "files");
        send(ex, 200, result.toString());
    }

    private static String unBase64(String value) {
        return value == null ? "" : new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) map.put(decode(pair.substring(0, i)), decode(pair.substring(i + 1)));
        }
        return map;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int code, String json) throws IOException {
        sendBytes(ex, code, json.getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private static void sendBytes(HttpExchange ex, int code, byte[] body, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        if (head) ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
        ex.sendResponseHeaders(code, head ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            if (!head) out.write(body);
        }
    }

    /** Runs the server on its own: ThemesServer [port]. */
    public static void main(String[] args) throws IOException {
        ThemesServer s = new ThemesServer(new File("stubs/server/data"), args.length > 0 ? Integer.parseInt(args[0]) : 8099);
        System.out.println("themes server at " + s.base());
    }
}
