// Stand-in for the game's server (Sakasho API): plain HTTP/1.1 over TLS on 127.0.0.1:18443, started in-process by tests.
package gameserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Static singleton server. Tests call {@link #start()}, read what arrived through {@link #requests()},
 * {@link #last()} and {@link #waitFor}, and add or override answers with {@link #handle}.
 * Unknown routes answer a JSON echo of the request; sessions, tokens, status, common response and
 * compressed masters are answered by {@link Accounts}.
 */
public final class GameServer {
    public static final String HOST = "127.0.0.1";
    public static final int PORT = 18443;
    public static final String BASE_URL = "https://" + HOST + ":" + PORT;
    public static final String KEYSTORE_PASSWORD = "sakasho";
    public static final String DEFAULT_KEYSTORE = "stubs/server/server.p12";

    /**
     * Paths that need no session cookie: the token/session/status paths and the other paths that
     * SessionManager, SssApi and CommonKeyValueListener send without the re-login wrapper.
     * Every other /vN/... path needs a valid player_session_id cookie (see {@link #requireSession}).
     */
    public static final Set<String> PUBLIC_PATHS = Set.of(
            "/v1/token/player", "/v1/token/passphrase_with_player_id", "/v1/token/facebook",
            "/v2/token/facebook", "/v1/token/twitter", "/v1/token/line",
            "/v3/token/session", "/v3/token/activate_device", "/v1/status",
            "/v1/common_response.json", "/v1/sss_token/game_temporary_token");

    /** A route's answer computer. */
    public interface Handler {
        Reply handle(Seen request) throws Exception;
    }

    /** One request as it arrived. */
    public static final class Seen {
        /** The real HTTP method (PATCH arrives as POST + X-HTTP-Method-Override). */
        public final String method;
        /** Path without the query. */
        public final String path;
        /** URL-decoded query parameters (including _reqid). */
        public final Map<String, String> query;
        /** Headers, looked up case-insensitively; repeated headers are joined with ", ". */
        public final Map<String, String> headers;
        public final String body;

        Seen(String method, String path, Map<String, String> query, Map<String, String> headers, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        /** The X-HTTP-Method-Override value if sent, else the real method. */
        public String effectiveMethod() {
            String override = headers.get("X-HTTP-Method-Override");
            return override != null ? override.trim().toUpperCase() : method;
        }

        /** The URL-decoded value of a request cookie, or null. */
        public String cookie(String name) {
            String all = headers.get("Cookie");
            if (all == null) return null;
            for (String part : all.split(";")) {
                int eq = part.indexOf('=');
                if (eq > 0 && part.substring(0, eq).trim().equals(name)) return decode(part.substring(eq + 1).trim());
            }
            return null;
        }

        /** The body as a JSONObject (empty object when the body is empty or not an object). */
        public JSONObject json() {
            Object v = parseJson(body);
            return v instanceof JSONObject ? (JSONObject) v : new JSONObject();
        }

        @Override
        public String toString() {
            return method + " " + path + " " + query + " " + body;
        }
    }

    /** An answer: status, headers as written on the wire, body text (UTF-8). */
    public static final class Reply {
        public final int status;
        public final Map<String, String> headers = new LinkedHashMap<>();
        public final String body;

        public Reply(int status, String body) {
            this.status = status;
            this.body = body == null ? "" : body;
        }

        /** A JSON answer (JSONObject, JSONArray or JSON text). */
        public static Reply json(int status, Object json) {
            return new Reply(status, json.toString()).header("Content-Type", "application/json");
        }

        /** A Sakasho error answer: {"error_code":code,"error_detail":{"message":message}}. */
        public static Reply error(int status, String code, String message) {
            return json(status, obj("error_code", code, "error_detail", obj("message", message)));
        }

        public Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    private static final Map<String, Handler> routes = new ConcurrentHashMap<>();
    private static final Set<String> publicPaths = ConcurrentHashMap.newKeySet();
    private static final List<Seen> seen = new ArrayList<>();
    private static final JSONObject settings = new JSONObject();
    private static final Map<String, JSONArray> assets = new ConcurrentHashMap<>();
    private static volatile boolean requireSession = true;
    private static SSLServerSocket server;

    static {
        reset();
    }

    /** Starts the server once (later calls do nothing). */
    public static synchronized void start() {
        if (server != null) return;
        try {
            String path = System.getProperty("gameserver.keystore", DEFAULT_KEYSTORE);
            char[] pw = KEYSTORE_PASSWORD.toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12", "SUN");
            try (InputStream in = new FileInputStream(path)) {
                ks.load(in, pw);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(ks, pw);
            // Inside Robolectric the JDK's own TLS fails; Conscrypt is there and works. In a plain JVM
            // Conscrypt is absent and the JDK default is used.
            SSLContext ctx = Security.getProvider("Conscrypt") != null
                    ? SSLContext.getInstance("TLS", "Conscrypt") : SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            SSLServerSocket s = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket();
            s.setReuseAddress(true);
            s.bind(new InetSocketAddress(InetAddress.getByName(HOST), PORT), 50);
            server = s;
        } catch (Exception e) {
            throw new IllegalStateException("game server stand-in failed to start", e);
        }
        daemon("gameserver-accept", () -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    daemon("gameserver-conn", () -> serve(socket));
                } catch (IOException e) {
                    if (server.isClosed()) return;
                }
            }
        });
    }

    /** Adds or replaces a route. method: GET, POST, PUT, DELETE, PATCH (matched against the override too) or "*"; path: exact, or a prefix ending with '*'. */
    public static void handle(String method, String path, Handler handler) {
        routes.put(method.toUpperCase() + " " + path, handler);
    }

    /** Lets a path (exact, or prefix ending with '*') through without a session cookie. */
    public static void publicPath(String path) {
        publicPaths.add(path);
    }

    /** Whether /vN/... paths outside the public list need a valid player_session_id cookie (default true). */
    public static void requireSession(boolean on) {
        requireSession = on;
    }

    /** The mutable "setting" object sent in every session answer (default: empty). */
    public static JSONObject settings() {
        return settings;
    }

    /** The file lists that GET /v2/assets/{name} answers, by asset name (default: none). */
    public static Map<String, JSONArray> assets() {
        return assets;
    }

    /** Copy of the requests seen since the last clear. */
    public static List<Seen> requests() {
        synchronized (seen) {
            return new ArrayList<>(seen);
        }
    }

    public static Seen last() {
        synchronized (seen) {
            return seen.isEmpty() ? null : seen.get(seen.size() - 1);
        }
    }

    public static void clear() {
        synchronized (seen) {
            seen.clear();
        }
    }

    /** Waits until a request for the path has arrived (since the last clear); returns the latest one, or null on timeout. */
    public static Seen waitFor(String path, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        synchronized (seen) {
            while (true) {
                for (int i = seen.size() - 1; i >= 0; i--) {
                    if (seen.get(i).path.equals(path)) return seen.get(i);
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) return null;
                seen.wait(left);
            }
        }
    }

    /** Back to the defaults: routes, public paths, session switch, null settings, no assets, no recorded requests. Players and sessions stay. */
    public static void reset() {
        routes.clear();
        publicPaths.clear();
        publicPaths.addAll(PUBLIC_PATHS);
        requireSession = true;
        synchronized (settings) {
            JSONArray names = settings.names();
            for (int i = 0; names != null && i < names.length(); i++) settings.remove(names.optString(i));
            // Like the real server, every setting the game has is sent, null until it is set.
            for (String key : new String[]{"android_game_base64_encoded_public_key", "android_gms_sender_id"}) {
                try {
                    settings.put(key, JSONObject.NULL);
                } catch (org.json.JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        clear();
        assets.clear();
        handle("GET", "/v2/assets/*", GameServer::asset);
        handle("GET", "/v2/assets/url/base", GameServer::echo);
        Accounts.install();
        PaymentRoutes.install();
        LinkRoutes.install();
        PushRoutes.install();
    }

    /** Manual use in its own JVM: java -cp ...:json.jar gameserver.GameServer (run from the repo root). */
    public static void main(String[] args) throws Exception {
        start();
        System.out.println("game server stand-in on " + BASE_URL);
        Thread.currentThread().join();
    }

    // ---- HTTP/1.1 over the TLS socket ----

    private static void serve(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(60_000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                String requestLine = readLine(in);
                if (requestLine == null) return;
                if (requestLine.isEmpty()) continue;
                String[] parts = requestLine.split(" ");
                Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                for (String line; !(line = readLine(in)).isEmpty(); ) {
                    int colon = line.indexOf(':');
                    if (colon <= 0) continue;
                    String name = line.substring(0, colon).trim(), value = line.substring(colon + 1).trim();
                    headers.merge(name, value, (a, b) -> a + ", " + b);
                }
                if ("100-continue".equalsIgnoreCase(headers.get("Expect"))) {
                    out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                }
                String body = new String(readBody(in, headers), StandardCharsets.UTF_8);
                String target = parts.length > 1 ? parts[1] : "/";
                int q = target.indexOf('?');
                Seen request = new Seen(parts[0], q < 0 ? target : target.substring(0, q),
                        parseQuery(q < 0 ? "" : target.substring(q + 1)), headers, body);
                synchronized (seen) {
                    seen.add(request);
                    seen.notifyAll();
                }
                Reply reply = dispatch(request);
                write(out, reply);
                boolean close = "close".equalsIgnoreCase(headers.get("Connection"))
                        || (parts.length > 2 && parts[2].equals("HTTP/1.0") && !"keep-alive".equalsIgnoreCase(headers.get("Connection")));
                if (close) return;
            }
        } catch (Exception e) {
            // connection dropped, timed out or failed the handshake: nothing to answer
        }
    }

    private static Reply dispatch(Seen r) {
        try {
            if (requireSession && r.path.matches("/v\\d+/.*") && !isPublic(r.path) && Accounts.session(r) == null) {
                return Reply.error(401, "LOGIN_REQUIRED", "no valid player_session_id cookie");
            }
            Handler h = route(r.effectiveMethod(), r.path);
            if (h == null) h = route(r.method, r.path);
            if (h == null) h = route("*", r.path);
            return h != null ? h.handle(r) : echo(r);
        } catch (Exception e) {
            return Reply.error(500, "SERVER_ERROR", String.valueOf(e));
        }
    }

    private static Handler route(String method, String path) {
        Handler exact = routes.get(method + " " + path);
        if (exact != null) return exact;
        String best = null;
        for (String key : routes.keySet()) {
            if (!key.endsWith("*") || !key.startsWith(method + " ")) continue;
            String prefix = key.substring(method.length() + 1, key.length() - 1);
            if (path.startsWith(prefix) && (best == null || key.length() > best.length())) best = key;
        }
        return best == null ? null : routes.get(best);
    }

    private static boolean isPublic(String path) {
        for (String p : publicPaths) {
            if (p.endsWith("*") ? path.startsWith(p.substring(0, p.length() - 1)) : path.equals(p)) return true;
        }
        return false;
    }

    /** Default answer: the request as JSON; GET answers may be cached for 60 s. */
    public static Reply echo(Seen r) {
        JSONObject sakashoHeaders = new JSONObject();
        for (Map.Entry<String, String> h : r.headers.entrySet()) {
            String n = h.getKey();
            if (n.regionMatches(true, 0, "X-Sakasho-", 0, 10) || n.equalsIgnoreCase("X-HTTP-Method-Override")) {
                put(sakashoHeaders, n, h.getValue());
            }
        }
        Object body = parseJson(r.body);
        Reply reply = Reply.json(200, obj("method", r.method, "path", r.path, "query", new JSONObject(r.query),
                "body", body != null ? body : r.body, "headers", sakashoHeaders));
        return r.method.equals("GET") ? reply.header("Cache-Control", "max-age=60") : reply;
    }

    /** An asset's file list: {"files":[{"file":…,"hash_value":…},…]}, or 404 for a name not in {@link #assets()}. */
    private static Reply asset(Seen r) {
        String name = decode(r.path.substring("/v2/assets/".length()));
        JSONArray files = assets.get(name);
        return files == null ? Reply.error(404, "ASSET_NOT_FOUND", "no such asset: " + name)
                : Reply.json(200, obj("files", files));
    }

    private static void write(OutputStream out, Reply reply) throws IOException {
        byte[] body = reply.body.getBytes(StandardCharsets.UTF_8);
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(reply.status).append(' ')
                .append(reason(reply.status)).append("\r\n");
        for (Map.Entry<String, String> h : reply.headers.entrySet()) {
            head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
        }
        head.append("Content-Length: ").append(body.length).append("\r\nConnection: keep-alive\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.UTF_8));
        out.write(body);
        out.flush();
    }

    private static String reason(int status) {
        return Map.of(200, "OK", 400, "Bad Request", 401, "Unauthorized", 404, "Not Found", 500, "Server Error")
                .getOrDefault(status, "Status");
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(headers.get("Transfer-Encoding"))) {
            for (int size; (size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; ) {
                body.write(in.readNBytes(size));
                readLine(in);
            }
            while (!readLine(in).isEmpty()) { } // trailers
        } else if (headers.containsKey("Content-Length")) {
            body.write(in.readNBytes(Integer.parseInt(headers.get("Content-Length").trim())));
        }
        return body.toByteArray();
    }

    /** One CRLF-terminated line (ISO-8859-1), or null at end of stream before any byte. */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) {
                if (line.length() == 0) return null;
                break;
            }
            if (c != '\r') line.append((char) c);
        }
        return line.toString();
    }

    // ---- small helpers shared with Accounts ----

    static Map<String, String> parseQuery(String query) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            map.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return Collections.unmodifiableMap(map);
    }

    static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /** The JSON value of a text that is a JSON object or array, else null. */
    static Object parseJson(String text) {
        String t = text == null ? "" : text.trim();
        if (!t.startsWith("{") && !t.startsWith("[")) return null;
        try {
            return new JSONTokener(t).nextValue();
        } catch (Exception e) {
            return null;
        }
    }

    /** A JSONObject from alternating names and values. */
    static JSONObject obj(Object... namesAndValues) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < namesAndValues.length; i += 2) put(o, (String) namesAndValues[i], namesAndValues[i + 1]);
        return o;
    }

    static void put(JSONObject o, String name, Object value) {
        try {
            o.put(name, value);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static void daemon(String name, Runnable body) {
        Thread t = new Thread(body, name);
        t.setDaemon(true);
        t.start();
    }
}
