// Stand-in for the app's backend and tracking servers, which can't be had here: a small HTTP server on
// loopback that computes every answer from stubs/backend/data/backend-data.json and the request, serves
// the pages and media files (stubs/backend/data/media) its answers link to, and records what it is sent.
package com.prilenex.worldtv.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackendStub {
    private static final String TAG = "BackendStub";
    private static final File DATA_DIR = new File(System.getProperty("user.dir"), "stubs/backend/data");
    private static final Set<String> URL_FIELDS = Set.of("url", "logo_url", "icon_url", "stream_url", "start_url");

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final List<String> reports = new CopyOnWriteArrayList<>();
    private final List<String> trackingPosts = new CopyOnWriteArrayList<>();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final JsonObject data;
    private final HttpServer server;

    private BackendStub(int port) throws IOException {
        data = JsonParser.parseString(Files.readString(new File(DATA_DIR, "backend-data.json").toPath())).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public static BackendStub start(int port) throws IOException {
        return new BackendStub(port);
    }

    public static void main(String[] args) throws IOException {
        BackendStub stub = start(Integer.parseInt(args[0]));
        System.out.println(TAG + " serving " + stub.baseUrl());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String host() {
        return "127.0.0.1:" + port();
    }

    public String baseUrl() {
        return "http://" + host();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    // "METHOD /path?query" of every request, in arrival order.
    public List<String> requests() {
        return requests;
    }

    // Bodies of POST /channels/report.
    public List<String> reports() {
        return reports;
    }

    // Bodies of POST /user.
    public List<String> trackingPosts() {
        return trackingPosts;
    }

    // Lists the package as retired in favour of newPackageId (answered under /killswitch/<package>), or
    // takes it off the list when newPackageId is null. Changes the in-memory data only.
    public void setKillSwitch(String packageId, String newPackageId) {
        if (newPackageId == null) {
            data.getAsJsonObject("killswitch").remove(packageId);
        } else {
            data.getAsJsonObject("killswitch").add(packageId, obj("package_id", new JsonPrimitive(newPackageId)));
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(method + " " + ex.getRequestURI());
        String host = ex.getRequestHeaders().getFirst("Host");
        String base = "http://" + host;
        String[] p = path.split("/");

        if (method.equals("GET")) {
            if (path.equals("/country")) {
                JsonObject country = country(query(ex, "country"));
                String code = country != null ? country.get("country_code").getAsString() : data.get("default_country").getAsString();
                sendJson(ex, base, wrap(obj("country_code", new JsonPrimitive(code))));
            } else if (p.length == 3 && p[1].equals("country") && country(p[2]) != null) {
                JsonObject country = country(p[2]);
                JsonArray ids = new JsonArray();
                for (JsonElement pl : data.getAsJsonArray("playlists")) {
                    JsonObject o = pl.getAsJsonObject();
                    if (o.has("country_code") && o.get("country_code").getAsString().equals(p[2].toUpperCase())) {
                        ids.addAll(o.getAsJsonArray("channels"));
                    }
                }
                JsonObject d = obj("country", copy(country, "id", "unicode", "name", "country_code"));
                d.add("channels", select(data.getAsJsonArray("channels"), ids));
                sendJson(ex, base, wrap(d));
            } else if (path.equals("/iptvsources")) {
                JsonObject src = data.getAsJsonObject("iptv_sources");
                JsonObject sites = new JsonObject();
                for (Map.Entry<String, JsonElement> page : data.getAsJsonObject("pages").entrySet()) {
                    if (page.getValue().getAsJsonObject().has("streams_count")) {
                        sites.add(host + "/pages/" + page.getKey(), copy(page.getValue().getAsJsonObject(), "streams_count"));
                    }
                }
                JsonObject d = copy(src, "js", "add_channels");
                d.addProperty("start_url", "/pages/" + src.get("start_page").getAsString());
                d.add("websites_with_streams", sites);
                sendJson(ex, base, wrap(d));
            } else if (path.equals("/playlists/groups")) {
                JsonArray groups = new JsonArray();
                for (JsonElement g : data.getAsJsonArray("groups")) {
                    JsonObject o = copy(g.getAsJsonObject(), "slug", "name", "icon_url");
                    o.addProperty("playlist_link", "/playlists/group/" + o.get("slug").getAsString());
                    groups.add(o);
                }
                sendJson(ex, base, wrap(groups));
            } else if (p.length == 4 && path.startsWith("/playlists/group/") && find(data.getAsJsonArray("groups"), "slug", p[3]) != null) {
                JsonArray ids = find(data.getAsJsonArray("groups"), "slug", p[3]).getAsJsonArray("playlists");
                JsonArray playlists = new JsonArray();
                for (JsonElement pl : select(data.getAsJsonArray("playlists"), ids)) {
                    JsonObject o = copy(pl.getAsJsonObject(), "id", "name", "country_code");
                    o.addProperty("channels_link", "/playlists/" + o.get("id").getAsString() + "/channels");
                    playlists.add(o);
                }
                sendJson(ex, base, wrap(playlists));
            } else if (path.matches("/playlists/\\d+/channels") && find(data.getAsJsonArray("playlists"), "id", p[2]) != null) {
                JsonArray ids = find(data.getAsJsonArray("playlists"), "id", p[2]).getAsJsonArray("channels");
                sendJson(ex, base, wrap(select(data.getAsJsonArray("channels"), ids)));
            } else if (path.equals("/stations")) {
                JsonObject country = country(query(ex, "country"));
                sendJson(ex, base, wrap(country != null ? country.getAsJsonArray("stations") : allStations()));
            } else if (path.equals("/stations-by-country")) {
                JsonArray list = new JsonArray();
                for (JsonElement c : data.getAsJsonArray("countries")) {
                    JsonObject o = obj("country", copy(c.getAsJsonObject(), "id", "unicode", "name", "country_code"));
                    o.add("stations", c.getAsJsonObject().get("stations"));
                    list.add(o);
                }
                sendJson(ex, base, wrap(list));
            } else if (p.length == 3 && p[1].equals("killswitch") && data.getAsJsonObject("killswitch").has(p[2])) {
                sendJson(ex, base, data.getAsJsonObject("killswitch").get(p[2]));
            } else if (p.length == 3 && p[1].equals("pages") && page(p[2], path, base) != null) {
                send(ex, 200, "text/html; charset=utf-8", page(p[2], path, base).getBytes(StandardCharsets.UTF_8));
            } else if (p.length == 3 && p[1].equals("media") && new File(DATA_DIR, "media/" + p[2]).isFile()) {
                String type = p[2].endsWith(".wav") ? "audio/wav" : p[2].endsWith(".png") ? "image/png" : "application/octet-stream";
                send(ex, 200, type, Files.readAllBytes(new File(DATA_DIR, "media/" + p[2]).toPath()));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } else if (method.equals("POST") && (path.equals("/channels") || path.equals("/stations"))) {
            JsonArray ids = JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("data").getAsJsonArray("ids");
            JsonArray items = path.equals("/channels") ? data.getAsJsonArray("channels") : allStations();
            sendJson(ex, base, wrap(select(items, ids)));
        } else if (method.equals("POST") && path.equals("/channels/report")) {
            reports.add(body);
            sendJson(ex, base, wrap(new JsonObject()));
        } else if (method.equals("POST") && path.equals("/user")) {
            trackingPosts.add(body);
            JsonObject user = JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("data");
            String agent = user.has("webview_user_agent") ? user.get("webview_user_agent").getAsString() : "";
            boolean bot = false;
            for (JsonElement a : data.getAsJsonArray("bot_user_agents")) {
                bot |= agent.contains(a.getAsString());
            }
            String uuid = user.has("uuid") ? user.get("uuid").getAsString() : "";
            JsonObject d = obj("bot", new JsonPrimitive(bot));
            d.addProperty("token", UUID.nameUUIDFromBytes(("token:" + uuid).getBytes(StandardCharsets.UTF_8)).toString());
            sendJson(ex, base, wrap(d));
        } else {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private JsonObject country(String code) {
        return code == null ? null : find(data.getAsJsonArray("countries"), "country_code", code.toUpperCase());
    }

    private JsonArray allStations() {
        JsonArray stations = new JsonArray();
        for (JsonElement c : data.getAsJsonArray("countries")) {
            stations.addAll(c.getAsJsonObject().getAsJsonArray("stations"));
        }
        return stations;
    }

    // A listed page with its links and stream count, or the page of the station whose url is this path.
    private String page(String name, String path, String base) {
        JsonObject page = data.getAsJsonObject("pages").has(name) ? data.getAsJsonObject("pages").getAsJsonObject(name) : find(allStations(), "url", path);
        if (page == null) return null;
        String title = page.get("title").getAsString();
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>");
        if (page.has("streams_count")) html.append("<p>").append(page.get("streams_count").getAsInt()).append(" streams</p>");
        if (page.has("links")) {
            for (JsonElement link : page.getAsJsonArray("links")) {
                String target = link.getAsString();
                html.append("<p><a href=\"").append(base).append("/pages/").append(target).append("\">")
                        .append(data.getAsJsonObject("pages").getAsJsonObject(target).get("title").getAsString()).append("</a></p>");
            }
        }
        return html.append("</body></html>").toString();
    }

    private static String query(HttpExchange ex, String name) {
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return null;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            if (URLDecoder.decode(kv[0], StandardCharsets.UTF_8).equals(name)) {
                return kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
            }
        }
        return null;
    }

    private static JsonObject find(JsonArray items, String key, String value) {
        for (JsonElement e : items) {
            JsonObject o = e.getAsJsonObject();
            if (o.has(key) && o.get(key).getAsString().equals(value)) return o;
        }
        return null;
    }

    // The items whose id is in ids, in data order.
    private static JsonArray select(JsonArray items, JsonArray ids) {
        JsonArray result = new JsonArray();
        for (JsonElement e : items) {
            if (ids.contains(e.getAsJsonObject().get("id"))) result.add(e);
        }
        return result;
    }

    private static JsonObject copy(JsonObject src, String... keys) {
        JsonObject o = new JsonObject();
        for (String key : keys) {
            if (src.has(key)) o.add(key, src.get(key));
        }
        return o;
    }

    private static JsonObject obj(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    private static JsonObject wrap(JsonElement value) {
        return obj("data", value);
    }

    // Url fields holding a path of this server become absolute, pointing at the host the request named.
    private static JsonElement absolute(JsonElement e, String base) {
        if (e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) absolute(x, base);
        } else if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> f : e.getAsJsonObject().entrySet()) {
                if (URL_FIELDS.contains(f.getKey()) && f.getValue().getAsString().startsWith("/")) {
                    f.setValue(new JsonPrimitive(base + f.getValue().getAsString()));
                } else {
                    absolute(f.getValue(), base);
                }
            }
        }
        return e;
    }

    private void sendJson(HttpExchange ex, String base, JsonElement value) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", gson.toJson(absolute(value.deepCopy(), base)).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
