// Stand-in for the ad server, which can't be had here: a small HTTP server on loopback at the URL
// in -Dtapsell.server.url. Every answer is built from the request and the data file
// (-Dadserver.data, default stubs/adserver/ads.json); every request is kept as a Hit.
package adserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class AdServer {

    public static final class Hit {
        public final String method, path, query, body;
        public final Map<String, String> headers;

        Hit(String method, String path, String query, String body, Map<String, String> headers) {
            this.method = method; this.path = path; this.query = query; this.body = body;
            this.headers = Collections.unmodifiableMap(headers);
        }

        @Override public String toString() { return method + " " + path + (query.isEmpty() ? "" : "?" + query); }
    }

    private static final String[] EVENTS = {"start", "firstQuartile", "midpoint", "thirdQuartile", "complete", "mute", "unmute", "skip"};
    private static final Set<String> AUTHED = Set.of("POST /suggestions", "POST /suggestions/get-reward",
            "POST /suggestions/tracker/done", "GET /strategies/caching", "POST /native/video", "POST /native/banner");
    private static final Pattern STATUS = Pattern.compile("/suggestions/([^/]+)/status");

    private final HttpServer server;
    private final ExecutorService pool;
    private final String origin, prefix;
    private final JsonObject zones;
    private final Map<String, JsonObject> ads = new HashMap<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final List<Hit> hits = new CopyOnWriteArrayList<>();

    private AdServer(URI base, JsonObject data) throws IOException {
        int port = base.getPort() < 0 ? 80 : base.getPort();
        origin = "http://127.0.0.1:" + port;
        prefix = Objects.toString(base.getPath(), "").replaceAll("/+$", "");
        zones = data.getAsJsonObject("zones");
        for (String z : zones.keySet())
            for (JsonElement a : zones.getAsJsonObject(z).getAsJsonArray("ads")) ads.put(str(a.getAsJsonObject(), "adId"), a.getAsJsonObject());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newFixedThreadPool(4);
        server.setExecutor(pool);
        server.createContext("/", this::handle);
    }

    public static AdServer start() {
        String url = System.getProperty("tapsell.server.url");
        if (url == null) throw new IllegalStateException("system property tapsell.server.url is not set");
        try {
            String file = System.getProperty("adserver.data", "stubs/adserver/ads.json");
            AdServer s = new AdServer(URI.create(url), JsonParser.parseString(Files.readString(Path.of(file))).getAsJsonObject());
            s.server.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() { server.stop(0); pool.shutdownNow(); }
    public String baseUrl() { return origin + prefix; }
    public List<Hit> hits() { return List.copyOf(hits); }
    public List<Hit> hits(String pathPrefix) { return hits.stream().filter(h -> h.path.startsWith(pathPrefix)).toList(); }
    public void clearHits() { hits.clear(); }
    public void revokeTokens() { tokens.clear(); }

    /** Deterministic video of the ad's videoBytes length; null for an unknown ad or one without video. */
    public byte[] videoBytes(String adId) {
        JsonObject ad = adId == null ? null : ads.get(adId);
        if (ad == null || !ad.has("videoBytes")) return null;
        byte[] b = new byte[ad.get("videoBytes").getAsInt()];
        for (int i = 0; i < b.length; i++) b[i] = (byte) ((i * 31 + adId.hashCode()) & 0xff);
        return b;
    }

    public String videoMd5(String adId) {
        byte[] b = videoBytes(adId);
        try {
            return b == null ? null : HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(b));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String m = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
            String query = Objects.toString(ex.getRequestURI().getRawQuery(), "");
            String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
            Map<String, String> h = new LinkedHashMap<>();
            ex.getRequestHeaders().forEach((k, v) -> { if (!v.isEmpty()) h.putIfAbsent(k.toLowerCase(Locale.ROOT), v.get(0)); });
            hits.add(new Hit(m, path, query, body, h));
            try {
                route(ex, m, path, query, body, h);
            } catch (RuntimeException e) { // bad JSON or a missing field
                if (ex.getResponseCode() == -1) send(ex, 400, new JsonObject());
            }
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String m, String path, String query, String body, Map<String, String> h) throws IOException {
        if (m.equals("GET") && path.startsWith("/videos/") && path.endsWith(".mp4")) {
            byte[] b = videoBytes(path.substring(8, path.length() - 4));
            if (b == null) send(ex, 404, new JsonObject()); else send(ex, 200, "video/mp4", b);
            return;
        }
        if (m.equals("GET") && path.startsWith("/trackers/")) { send(ex, 200, "text/plain", "ok".getBytes(UTF_8)); return; }
        String p = path.startsWith(prefix + "/") ? path.substring(prefix.length()).replaceAll("/+$", "") : "";
        String k = m + " " + p;
        JsonObject out = new JsonObject();
        if (k.equals("GET /token")) {
            String appKey = h.get("appkey");
            if (appKey == null || appKey.isEmpty()) { send(ex, 401, out); return; }
            String t = UUID.randomUUID().toString();
            tokens.add(t);
            out.addProperty("token", t);
            send(ex, 200, out);
            return;
        }
        if (k.equals("POST /common/send-crash")) { out.addProperty("received", true); send(ex, 200, out); return; }
        Matcher st = STATUS.matcher(p);
        boolean status = m.equals("POST") && st.matches();
        if (!status && !AUTHED.contains(k)) { send(ex, 404, out); return; }
        String token = h.get("token");
        if (token == null || !tokens.contains(token)) { send(ex, 401, out); return; }
        JsonObject in = body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        if (status) {
            out.addProperty("suggestionId", st.group(1));
            out.addProperty("state", (int) in.get("newState").getAsDouble());
        } else switch (k) {
            case "POST /suggestions" -> {
                out.add("rewardedSuggestions", suggestions(zone(str(in, "zoneId")), "rewarded"));
                out.add("interstitialSuggestions", suggestions(zone(str(in, "zoneId")), "interstitial"));
            }
            case "POST /native/video" -> out.add("suggestions", suggestions(zone(str(in, "zoneId")), "rewarded"));
            case "POST /native/banner" -> out.add("suggestions", suggestions(zone(str(in, "zoneId")), "interstitial"));
            case "POST /suggestions/get-reward" -> {
                JsonElement info = in.get("info");
                JsonObject z = info != null && info.isJsonObject() ? zone(str(info.getAsJsonObject(), "zoneId")) : null;
                out.addProperty("rewarded", z != null && z.has("rewarded") && z.get("rewarded").getAsBoolean());
            }
            case "POST /suggestions/tracker/done" -> {
                String id = str(in, "suggestionId");
                if (id == null) { send(ex, 400, out); return; }
                out.addProperty("suggestionId", id);
            }
            default -> { // GET /strategies/caching
                JsonObject z = zone(param(query, "zoneId"));
                if (z == null) { send(ex, 404, out); return; }
                out.addProperty("cacheType", z.has("cache") && z.get("cache").getAsBoolean() ? 1 : 2);
            }
        }
        send(ex, 200, out);
    }

    private JsonArray suggestions(JsonObject zone, String type) {
        JsonArray list = new JsonArray();
        if (zone != null)
            for (JsonElement e : zone.getAsJsonArray("ads"))
                if (type.equals(str(e.getAsJsonObject(), "type"))) list.add(suggestion(e.getAsJsonObject()));
        return list;
    }

    private JsonObject suggestion(JsonObject ad) {
        JsonObject s = new JsonObject(), c = new JsonObject();
        String id = str(ad, "adId");
        s.addProperty("suggestionId", ad.has("suggestionId") ? str(ad, "suggestionId") : UUID.randomUUID().toString());
        s.addProperty("callToActionId", ad.has("callToActionId") ? str(ad, "callToActionId") : UUID.randomUUID().toString());
        s.addProperty("expirationTimeInMillis", System.currentTimeMillis() + ad.get("ttlMillis").getAsLong());
        for (String f : new String[]{"suggestionValidationRule", "tracker"}) if (ad.has(f)) s.add(f, ad.get(f).deepCopy());
        c.addProperty("callToActionUrl", str(ad, "callToActionUrl"));
        c.addProperty("callToActionText", str(ad, "callToActionText"));
        if ("rewarded".equals(str(ad, "type"))) {
            c.addProperty("videoUrl", origin + "/videos/" + id + ".mp4");
            c.addProperty("md5", videoMd5(id));
            JsonObject vt = new JsonObject();
            for (String ev : EVENTS) {
                JsonArray urls = new JsonArray();
                urls.add(origin + "/trackers/" + id + "/" + ev);
                vt.add(ev + "TrackerUrls", urls);
            }
            c.add("videoTrackers", vt);
        }
        s.add("creative", c);
        return s;
    }

    private JsonObject zone(String id) {
        JsonElement z = id == null ? null : zones.get(id);
        return z != null && z.isJsonObject() ? z.getAsJsonObject() : null;
    }

    private static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    private static String param(String query, String name) {
        for (String kv : query.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0 && kv.substring(0, i).equals(name)) return URLDecoder.decode(kv.substring(i + 1), UTF_8);
        }
        return null;
    }

    private static void send(HttpExchange ex, int code, JsonObject body) throws IOException {
        send(ex, code, "application/json", body.toString().getBytes(UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }
}
