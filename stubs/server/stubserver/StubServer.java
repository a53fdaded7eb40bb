/*
 * A stand-in for the app's server. It is NOT the real server (which cannot be had): a small,
 * self-contained program written for local runs and tests. It keeps all state in memory, reads its
 * catalogue from stubs/server/catalog.json and computes every answer from what it holds and what it
 * is sent. HTTPS on 127.0.0.1:443 for app.example / designs-app.example (the API), and HTTP on
 * 127.0.0.1:80 for the OSS object store (wp-images.oss-cn-beijing.aliyuncs.com).
 * Files are read relative to the working directory (the project root).
 */
package stubserver;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {
    static final String BASE = "https://app.example";
    static final String OSS_HOST = "wp-images.oss-cn-beijing.aliyuncs.com";
    static final String OSS_PATH_HOST = "oss-cn-beijing.aliyuncs.com";
    static final String BUCKET_PREFIX = "/wp-images/";
    static final String CLIENT_ID = "YOUR_CLIENT_ID", CLIENT_SECRET = "YOUR_CLIENT_SECRET";
    static final int PAGE_SIZE = 12;
    static final Pattern MOBILE = Pattern.compile("/api/auth/verifications/mobile/([^/]+)/");
    static final Pattern FAV_IDS = Pattern.compile("/api/users/me/favorites/([^/]+)/");
    static final Pattern HTML = Pattern.compile("/(leaflets|scenes|pages)/(\\d+)/");

    private static StubServer instance;

    // ---- catalogue (read from catalog.json) ----
    static class Design { int id; String name; String pubTime; }
    public static class Banner { int id, type; String title; String link; }
    static class Query { int id; String title; String query; }
    public static class Catalog { List<Design> designs; public List<Banner> banners; List<Query> recommendQueries; }

    // ---- state ----
    static class User { int id; String username, password, name, mobile, corpName = "", introduction = "", avatarUrl; }
    static class Favorite { int id, userId, designId, orderValue; Date pubTime; }
    static class Obj { byte[] bytes; String type; }
    static class Resp { int status; String type; byte[] body; Map<String, String> headers = new HashMap<>(); }

    final Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .serializeNulls().disableHtmlEscaping().create();
    final SecureRandom random = new SecureRandom();
    /** What the server lists; tests may change it, as an editor would. */
    public Catalog catalog;
    byte[] cover;
    final Map<String, String> codes = new HashMap<>();
    final List<User> users = new ArrayList<>();
    final Map<String, User> wechatUsers = new HashMap<>();
    final Map<String, User> tokens = new HashMap<>();
    final List<Favorite> favorites = new ArrayList<>();
    final Map<String, Long> ossTokens = new HashMap<>();
    final Map<String, Obj> objects = new HashMap<>();
    int nextUserId = 1, nextFavoriteId = 1, nextReportId = 1;
    boolean serving;
    /** While set, the API answers 503, as during an outage. */
    public volatile boolean unavailable;

    public static synchronized StubServer start() {
        if (instance == null) {
            StubServer s = new StubServer();
            try {
                s.open();
            } catch (Exception e) {
                throw new RuntimeException("stub server could not start: " + e, e);
            }
            instance = s;
        }
        return instance;
    }

    /** The last SMS code made for that mobile, or null (always null when this instance is not serving). */
    public synchronized String lastCode(String mobile) {
        return codes.get(mobile);
    }

    public static void main(String[] args) throws Exception {
        StubServer s = start();
        if (!s.serving) System.exit(1);
        System.out.println("stub server listening on https://app.example/ (127.0.0.1:443) and http://"
                + OSS_HOST + " (127.0.0.1:80)");
        Thread.currentThread().join();
    }

    void open() throws Exception {
        try (Reader r = Files.newBufferedReader(Paths.get("stubs/server/catalog.json"), StandardCharsets.UTF_8)) {
            catalog = gson.fromJson(r, Catalog.class);
        }
        cover = Files.readAllBytes(Paths.get("stubs/server/cover.png"));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/tls/server.p12")) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);

        InetAddress lo = InetAddress.getByName("127.0.0.1");
        HttpsServer https;
        try {
            https = HttpsServer.create(new InetSocketAddress(lo, 443), 50);
        } catch (BindException e) {
            System.out.println("note: 127.0.0.1:443 is already taken (another stub server running?); "
                    + "not starting one here, using that one");
            return;
        }
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", handler(true));
        https.setExecutor(pool);
        https.start();
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(lo, 80), 50);
            http.createContext("/", handler(false));
            http.setExecutor(pool);
            http.start();
        } catch (BindException e) {
            System.out.println("note: 127.0.0.1:80 is already taken; the OSS stand-in is not served");
        }
        serving = true;
    }

    HttpHandler handler(boolean api) {
        return ex -> {
            Resp r;
            try {
                String host = ex.getRequestHeaders().getFirst("Host");
                host = host == null ? "" : host.trim();
                byte[] body = readAll(ex.getRequestBody());
                r = api ? api(ex, host, body) : oss(ex, host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT), body);
            } catch (Exception e) {
                e.printStackTrace();
                r = json(500, detail("Server error: " + e));
            }
            try {
                for (Map.Entry<String, String> h : r.headers.entrySet()) ex.getResponseHeaders().set(h.getKey(), h.getValue());
                if (r.type != null) ex.getResponseHeaders().set("Content-Type", r.type);
                boolean empty = r.body == null || r.body.length == 0;
                ex.sendResponseHeaders(r.status, empty ? -1 : r.body.length);
                if (!empty) try (OutputStream out = ex.getResponseBody()) { out.write(r.body); }
            } finally {
                ex.close();
            }
        };
    }

    // ---------------------------------------------------------------- API (HTTPS)

    synchronized Resp api(HttpExchange ex, String host, byte[] body) throws Exception {
        String p = ex.getRequestURI().getPath(), m = ex.getRequestMethod();
        Headers h = ex.getRequestHeaders();
        String scheme = ex instanceof HttpsExchange ? "https" : "http";
        if (unavailable) return json(503, detail("Service unavailable."));
        Map<String, String> query = form(ex.getRequestURI().getRawQuery());
        String ct = h.getFirst("Content-Type");
        Map<String, String> form = ct != null && ct.contains("json") ? new HashMap<>()
                : form(new String(body, StandardCharsets.UTF_8));
        User me = bearer(h.getFirst("Authorization"));
        Matcher mt;
        if (p.equals("/api/auth/verifications/")) return !m.equals("POST") ? e405(m) : sendCode(form);
        if (p.equals("/api/auth/verifications/wechat/")) return !m.equals("POST") ? e405(m) : wechat(form);
        if ((mt = MOBILE.matcher(p)).matches()) return !m.equals("POST") ? e405(m) : verify(mt.group(1), form);
        if (p.equals("/oauth/token/")) return !m.equals("POST") ? e405(m) : token(h.getFirst("Authorization"), form);
        if (p.equals("/api/designs/")) {
            if (!m.equals("GET")) return e405(m);
            String q = query.containsKey("query") ? query.get("query") : "";
            List<Object> all = new ArrayList<>();
            for (Design d : catalog.designs)
                if (d.name.toLowerCase(Locale.ROOT).contains(q.toLowerCase(Locale.ROOT))) all.add(design(d, me));
            String extra = query.containsKey("query") ? "query=" + URLEncoder.encode(q, "UTF-8") + "&" : "";
            return page(all, query.get("page"), scheme + "://" + host + p + "?" + extra);
        }
        if (p.equals("/api/banners/")) {
            if (!m.equals("GET")) return e405(m);
            List<Object> out = new ArrayList<>();
            for (Banner b : catalog.banners)
                out.add(map("id", b.id, "type", b.type, "title", b.title, "cover_url", BASE + "/media/cover.png", "link", b.link));
            return json(200, out);
        }
        if (p.equals("/api/recommend-queries/")) {
            if (!m.equals("GET")) return e405(m);
            List<Object> out = new ArrayList<>();
            for (Query q : catalog.recommendQueries) out.add(map("id", q.id, "title", q.title, "query", q.query));
            return json(200, out);
        }
        if (p.equals("/media/cover.png")) {
            if (!m.equals("GET")) return e405(m);
            return raw(200, "image/png", cover);
        }
        if ((mt = HTML.matcher(p)).matches()) {
            if (!m.equals("GET")) return e405(m);
            int id = Integer.parseInt(mt.group(2));
            String title;
            if (mt.group(1).equals("pages")) title = "Page " + id;
            else {
                Design d = findDesign(id);
                if (d == null) return e404();
                title = (mt.group(1).equals("leaflets") ? "Leaflet: " : "Scene: ") + d.name;
            }
            String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head>"
                    + "<body><h1>" + title + "</h1></body></html>";
            return raw(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }
        boolean favIds = (mt = FAV_IDS.matcher(p)).matches();
        boolean known = favIds || p.equals("/api/users/me/") || p.equals("/api/users/me/favorites/")
                || p.equals("/api/reports/") || p.equals("/api/upload-tokens/");
        if (!known) return e404();
        // protected routes
        if (p.equals("/api/users/me/")) {
            if (!m.equals("GET") && !m.equals("PATCH") && !m.equals("PUT")) return e405(m);
            if (me == null) return e401();
            if (m.equals("PATCH")) updateUser(me, form);
            if (m.equals("PUT")) {
                JsonElement j = parseJson(body);
                if (j == null || !j.isJsonObject()) return json(400, detail("JSON parse error."));
                Map<String, String> f = new HashMap<>();
                for (Map.Entry<String, JsonElement> e : j.getAsJsonObject().entrySet())
                    if (!e.getValue().isJsonNull()) f.put(e.getKey(), e.getValue().getAsString());
                updateUser(me, f);
            }
            return json(200, user(me));
        }
        if (p.equals("/api/users/me/favorites/")) {
            if (!m.equals("GET") && !m.equals("POST") && !m.equals("PUT")) return e405(m);
            if (me == null) return e401();
            if (m.equals("GET")) {
                List<Favorite> mine = favoritesOf(me);
                mine.sort((a, b) -> Integer.compare(b.orderValue, a.orderValue));
                List<Object> all = new ArrayList<>();
                for (Favorite f : mine) all.add(favorite(f, me));
                return page(all, query.get("page"), scheme + "://" + host + p + "?");
            }
            if (m.equals("POST")) return addFavorite(me, form.get("design_id"));
            return reorder(me, body);
        }
        if (favIds) {
            if (!m.equals("DELETE")) return e405(m);
            if (me == null) return e401();
            boolean any = false;
            for (String s : mt.group(1).split(",")) {
                Favorite f = findFavorite(s.trim());
                if (f != null && f.userId == me.id) { favorites.remove(f); any = true; }
            }
            return any ? raw(204, null, null) : e404();
        }
        if (p.equals("/api/reports/")) {
            if (!m.equals("POST")) return e405(m);
            if (me == null) return e401();
            if (form.get("design_id") == null) return json(400, detail("design_id is required."));
            return json(201, map("id", nextReportId++, "design_id", form.get("design_id"), "type", form.get("type"),
                    "content", form.get("content")));
        }
        // /api/upload-tokens/
        if (!m.equals("POST")) return e405(m);
        if (me == null) return e401();
        if (!"oss".equals(form.get("type"))) return json(400, detail("Unknown type."));
        String token = hex(48);
        long expires = System.currentTimeMillis() + 3600_000L;
        ossTokens.put(token, expires);
        // The key id and key secret are random and nothing here reads them again. Only the
        // security token is remembered, with its expiry one hour from now. oss() checks that token
        // alone.
        return json(200, map("access_key_id", "STS." + hex(12), "access_key_secret", hex(20),
                "security_token", token, "expiration", date(new Date(expires))));
    }

    Resp sendCode(Map<String, String> form) {
        String mobile = form.get("endpoint");
        if (mobile == null || mobile.trim().isEmpty()) return json(400, detail("A mobile number is required."));
        // The code is printed to standard output and no SMS is sent. It stays valid until a newer
        // code replaces it for that mobile, with no expiry and no limit on attempts, and verify()
        // also accepts it again after a successful login.
        String code = String.valueOf(1000 + random.nextInt(9000));
        codes.put(mobile, code);
        System.out.println("SMS to " + mobile + ": " + code);
        return json(201, new LinkedHashMap<>());
    }

    Resp verify(String mobile, Map<String, String> form) {
        String code = codes.get(mobile);
        if (code == null || !code.equals(form.get("code"))) return json(400, detail("Invalid verification code."));
        User u = null;
        for (User x : users) if (mobile.equals(x.mobile)) u = x;
        if (u == null) {
            u = newUser();
            u.mobile = mobile;
            u.name = "User " + u.id;
        }
        return credentials(u);
    }

    Resp wechat(Map<String, String> form) {
        String code = form.get("code");
        if (code == null || code.trim().isEmpty()) return json(400, detail("A WeChat code is required."));
        // The code is never checked with WeChat, whose login has the server trade the code with
        // WeChat's API for the user's identity. Here any non-empty code is accepted, and that
        // exact code string selects or creates the user. Sending the same code again returns the
        // same user, with a fresh password from credentials().
        User u = wechatUsers.get(code);
        if (u == null) {
            u = newUser();
            u.name = "WeChat " + code;
            wechatUsers.put(code, u);
        }
        return credentials(u);
    }

    User newUser() {
        User u = new User();
        u.id = nextUserId++;
        u.username = "user" + u.id;
        users.add(u);
        return u;
    }

    Resp credentials(User u) {
        u.password = hex(12);
        return json(200, map("credentials", map("username", u.username, "password", u.password)));
    }

    Resp token(String auth, Map<String, String> form) {
        String id = form.get("client_id"), secret = form.get("client_secret");
        if (auth != null && auth.regionMatches(true, 0, "Basic ", 0, 6)) {
            String s = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
            int i = s.indexOf(':');
            if (i >= 0) { id = s.substring(0, i); secret = s.substring(i + 1); }
        }
        if (!CLIENT_ID.equals(id) || !CLIENT_SECRET.equals(secret)) return json(401, map("error", "invalid_client"));
        if (!"password".equals(form.get("grant_type"))) return json(400, map("error", "unsupported_grant_type"));
        for (User u : users) {
            if (u.username.equals(form.get("username")) && u.password != null && u.password.equals(form.get("password"))) {
                String access = hex(15);
                tokens.put(access, u);
                // The token is stored with no expiry and is never removed, so it works for as long
                // as the process runs, whatever expires_in says. The refresh token is random and
                // is not stored. Only grant_type password is accepted, so a refresh grant from the
                // client gets 400 unsupported_grant_type.
                return json(200, map("access_token", access, "token_type", "Bearer", "expires_in", 36000,
                        "refresh_token", hex(15), "scope", "read write"));
            }
        }
        return json(401, map("error", "invalid_grant", "error_description", "Invalid credentials given."));
    }

    User bearer(String auth) {
        if (auth == null || !auth.regionMatches(true, 0, "Bearer ", 0, 7)) return null;
        return tokens.get(auth.substring(7).trim());
    }

    void updateUser(User u, Map<String, String> f) {
        if (f.containsKey("name")) u.name = f.get("name");
        if (f.containsKey("mobile")) u.mobile = f.get("mobile");
        if (f.containsKey("corp_name")) u.corpName = f.get("corp_name");
        if (f.containsKey("introduction")) u.introduction = f.get("introduction");
        if (f.containsKey("avatar_key")) u.avatarUrl = "http://" + OSS_HOST + "/" + f.get("avatar_key");
    }

    Resp addFavorite(User me, String designId) {
        Design d;
        try { d = findDesign(Integer.parseInt(designId.trim())); } catch (Exception e) { d = null; }
        if (d == null) return json(400, detail("Unknown design."));
        int max = 0;
        for (Favorite f : favoritesOf(me)) {
            if (f.designId == d.id) return json(200, favorite(f, me));
            max = Math.max(max, f.orderValue);
        }
        Favorite f = new Favorite();
        f.id = nextFavoriteId++;
        f.userId = me.id;
        f.designId = d.id;
        f.orderValue = max + 1;
        f.pubTime = new Date();
        favorites.add(f);
        return json(201, favorite(f, me));
    }

    Resp reorder(User me, byte[] body) {
        Map<Integer, Integer> order = new LinkedHashMap<>();
        try {
            JsonArray a = parseJson(body).getAsJsonArray();
            for (JsonElement e : a) {
                JsonObject o = e.getAsJsonObject();
                order.put(o.get("id").getAsInt(), o.get("order_value").getAsInt());
            }
        } catch (Exception e) {
            return json(400, detail("JSON parse error."));
        }
        for (Favorite f : favoritesOf(me)) if (order.containsKey(f.id)) f.orderValue = order.get(f.id);
        return raw(204, null, null);
    }

    List<Favorite> favoritesOf(User u) {
        List<Favorite> out = new ArrayList<>();
        for (Favorite f : favorites) if (f.userId == u.id) out.add(f);
        return out;
    }

    Favorite findFavorite(String id) {
        for (Favorite f : favorites) if (String.valueOf(f.id).equals(id)) return f;
        return null;
    }

    Design findDesign(int id) {
        for (Design d : catalog.designs) if (d.id == id) return d;
        return null;
    }

    Map<String, Object> design(Design d, User me) {
        boolean favored = false;
        if (me != null) for (Favorite f : favoritesOf(me)) favored |= f.designId == d.id;
        return map("id", d.id, "name", d.name, "cover_url", BASE + "/media/cover.png",
                "leaflet_url", BASE + "/leaflets/" + d.id + "/", "scene_url", BASE + "/scenes/" + d.id + "/",
                "pub_time", d.pubTime, "favored", favored);
    }

    Map<String, Object> favorite(Favorite f, User me) {
        return map("id", f.id, "order_value", f.orderValue, "pub_time", date(f.pubTime),
                "leaflet_url", BASE + "/leaflets/" + f.designId + "/", "design", design(findDesign(f.designId), me));
    }

    Map<String, Object> user(User u) {
        return map("id", u.id, "name", u.name, "mobile", u.mobile, "corp_name", u.corpName,
                "introduction", u.introduction, "avatar_url", u.avatarUrl);
    }

    /** One page of 12; base is the page URL up to and including '?' or '&', for next/previous. */
    Resp page(List<Object> all, String pageParam, String base) {
        int page;
        try {
            page = pageParam == null || pageParam.isEmpty() ? 1 : Integer.parseInt(pageParam);
        } catch (NumberFormatException e) {
            page = 0;
        }
        int pages = Math.max(1, (all.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        if (page < 1 || page > pages) return json(404, detail("Invalid page."));
        List<Object> results = new ArrayList<>(all.subList((page - 1) * PAGE_SIZE, Math.min(all.size(), page * PAGE_SIZE)));
        return json(200, map("count", all.size(), "next", page < pages ? base + "page=" + (page + 1) : null,
                "previous", page > 1 ? base + "page=" + (page - 1) : null, "results", results));
    }

    // ---------------------------------------------------------------- OSS stand-in (HTTP)

    synchronized Resp oss(HttpExchange ex, String host, byte[] body) throws Exception {
        String p = ex.getRequestURI().getPath(), m = ex.getRequestMethod(), key = null;
        if (host.equals(OSS_HOST)) key = p.substring(1);
        else if (host.equals(OSS_PATH_HOST) && p.startsWith(BUCKET_PREFIX)) key = p.substring(BUCKET_PREFIX.length());
        if (key == null || key.isEmpty()) return ossError(404, "NoSuchKey", "Not found.");
        if (m.equals("GET")) {
            Obj o = objects.get(key);
            if (o == null) return ossError(404, "NoSuchKey", "The specified key does not exist.");
            return raw(200, o.type, o.bytes);
        }
        if (!m.equals("PUT")) return ossError(405, "MethodNotAllowed", "Method not allowed.");
        // A PUT is accepted on a known, unexpired x-oss-security-token header alone, and any
        // Authorization header is ignored. Aliyun OSS also checks the request signature made with
        // the STS key secret, and rejects a request whose signature does not match. The GET branch
        // above serves stored objects with no check at all.
        Long expires = ossTokens.get(ex.getRequestHeaders().getFirst("x-oss-security-token"));
        if (expires == null || expires < System.currentTimeMillis())
            return ossError(403, "InvalidAccessKeyId", "The security token is not valid.");
        Obj o = new Obj();
        o.bytes = body;
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        o.type = type == null ? "application/octet-stream" : type;
        objects.put(key, o);
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(body)) md5.append(String.format("%02X", b));
        Resp r = raw(200, null, null);
        r.headers.put("ETag", "\"" + md5 + "\"");
        r.headers.put("x-oss-request-id", hex(12));
        return r;
    }

    Resp ossError(int status, String code, String message) {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>"
                + message + "</Message><RequestId>" + hex(12) + "</RequestId></Error>";
        Resp r = raw(status, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
        r.headers.put("x-oss-request-id", hex(12));
        return r;
    }

    // ---------------------------------------------------------------- helpers

    Resp json(int status, Object o) {
        return raw(status, "application/json; charset=utf-8", gson.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    static Resp raw(int status, String type, byte[] body) {
        Resp r = new Resp();
        r.status = status;
        r.type = type;
        r.body = body;
        return r;
    }

    Resp e404() { return json(404, detail("Not found.")); }
    Resp e401() { return json(401, detail("Authentication credentials were not provided or are invalid.")); }
    Resp e405(String m) { return json(405, detail("Method \"" + m + "\" not allowed.")); }

    static Map<String, Object> detail(String s) { return map("detail", s); }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Map<String, String> form(String s) throws UnsupportedEncodingException {
        Map<String, String> m = new HashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String part : s.split("&")) {
            if (part.isEmpty()) continue;
            int i = part.indexOf('=');
            String k = i < 0 ? part : part.substring(0, i), v = i < 0 ? "" : part.substring(i + 1);
            try {
                m.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (IllegalArgumentException e) {
                // not form data: ignore this part
            }
        }
        return m;
    }

    static JsonElement parseJson(byte[] body) {
        try {
            return new JsonParser().parse(new String(body, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    static String date(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }

    String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
