// Stand-in for the game's server: players, tokens, sessions, status, common response and compressed masters.
package gameserver;

import static gameserver.GameServer.obj;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import gameserver.GameServer.Reply;
import gameserver.GameServer.Seen;

/** The default routes, and the players and sessions they create. Players live as long as the JVM. */
final class Accounts {
    static final class Player {
        final int id;
        final String token;
        final String gameId;

        Player(int id, String token, String gameId) {
            this.id = id;
            this.token = token;
            this.gameId = gameId;
        }
    }

    private static final SecureRandom random = new SecureRandom();
    private static final AtomicInteger commonKey = new AtomicInteger();
    private static int nextId = 1001;
    private static final Map<Integer, Player> byId = new HashMap<>();
    private static final Map<String, Player> byToken = new HashMap<>();
    /** Device (X-Sakasho-UIID) -> the player last logged in there; /v1/status tells by it whether a player exists. */
    private static final Map<String, Player> byDevice = new HashMap<>();
    /** External account (path + credentials sent) -> linked player. */
    private static final Map<String, Player> byAccount = new HashMap<>();
    private static final Map<String, Player> sessions = new HashMap<>();

    /** Each reset starts the device afresh: no player is known on it until a token or session is issued. */
    static void install() {
        synchronized (Accounts.class) {
            byDevice.clear();
        }
        GameServer.handle("POST", "/v1/token/player", r -> tokenAnswer(r, newPlayer(r)));
        GameServer.handle("PUT", "/v1/token/passphrase_with_player_id", Accounts::passphraseLogin);
        for (String path : new String[]{"/v1/token/facebook", "/v2/token/facebook", "/v1/token/twitter", "/v1/token/line"}) {
            GameServer.handle("PUT", path, Accounts::accountLogin);
        }
        GameServer.handle("POST", "/v3/token/session", Accounts::sessionLogin);
        GameServer.handle("POST", "/v3/token/activate_device", Accounts::sessionLogin);
        GameServer.handle("GET", "/v1/status", Accounts::status);
        GameServer.handle("GET", "/v1/common_response.json", r -> Reply.json(200, obj("common_key", commonKey.incrementAndGet())));
        GameServer.handle("GET", "/v4/master/*", r -> masters(r, r.path.substring("/v4/master/".length()).split(",")));
        GameServer.handle("GET", "/v2/masters_with_glob", r -> masters(r, new String[]{r.query.getOrDefault("q", "")}));
    }

    /** The player of the request's valid player_session_id cookie, or null. */
    static synchronized Player session(Seen r) {
        String id = r.cookie("player_session_id");
        return id == null ? null : sessions.get(id);
    }

    private static synchronized Player newPlayer(Seen r) {
        Player p = new Player(nextId++, randomText(16), activeGame(r));
        byId.put(p.id, p);
        byToken.put(p.token, p);
        return p;
    }

    /** {"player_token","active_game_id"}; the device now belongs to that player. */
    private static synchronized Reply tokenAnswer(Seen r, Player p) {
        String device = r.headers.get("X-Sakasho-UIID");
        if (device != null && !device.isEmpty()) byDevice.put(device, p);
        return Reply.json(200, obj("player_token", p.token, "active_game_id", p.gameId));
    }

    private static Reply passphraseLogin(Seen r) {
        Player p;
        synchronized (Accounts.class) {
            p = byId.get(r.json().optInt("original_player_id", -1));
        }
        if (p == null || r.json().optString("passphrase", "").isEmpty()) {
            return Reply.error(400, "LOGIN_FAILED", "unknown player or empty passphrase");
        }
        return tokenAnswer(r, p);
    }

    /** Facebook/Twitter/LINE: the player linked to the credentials sent, created on first use. */
    private static Reply accountLogin(Seen r) {
        JSONObject credentials = r.json();
        credentials.remove("device_name");
        credentials.remove("player_tokens");
        credentials.remove("keep_other_player_devices");
        String key = r.path + " " + new TreeMap<>(toMap(credentials));
        Player p;
        synchronized (Accounts.class) {
            p = byAccount.get(key);
        }
        if (p == null) {
            p = newPlayer(r);
            synchronized (Accounts.class) {
                byAccount.put(key, p);
            }
        }
        return tokenAnswer(r, p);
    }

    /** /v3/token/session and /v3/token/activate_device: a stored token from player_tokens opens a session. */
    private static synchronized Reply sessionLogin(Seen r) {
        JSONArray tokens = r.json().optJSONArray("player_tokens");
        Player p = null;
        for (int i = 0; p == null && tokens != null && i < tokens.length(); i++) {
            JSONObject t = tokens.optJSONObject(i);
            if (t != null) p = byToken.get(t.optString("player_token"));
        }
        if (p == null) return Reply.error(400, "LOGIN_FAILED", "no known player_token");
        String sessionId = p.id + ":" + randomText(12);
        sessions.put(sessionId, p);
        String device = r.headers.get("X-Sakasho-UIID");
        if (device != null && !device.isEmpty()) byDevice.put(device, p);
        JSONObject answer;
        synchronized (GameServer.settings()) {
            answer = obj("player_id", p.id, "active_game_id", p.gameId, "setting", copy(GameServer.settings()),
                    "SAKASHO_CURRENT_DATE_TIME", System.currentTimeMillis() / 1000);
        }
        return Reply.json(200, answer).header("Set-Cookie",
                "player_session_id=" + URLEncoder.encode(sessionId, StandardCharsets.UTF_8) + "; Path=/");
    }

    /** Logged in: 200 {"is_created":1}; otherwise STATUS_CHECK_FAILED telling whether the device has a player. */
    private static synchronized Reply status(Seen r) {
        if (session(r) != null) return Reply.json(200, obj("is_created", 1));
        Player p = byDevice.get(r.headers.getOrDefault("X-Sakasho-UIID", ""));
        JSONObject detail = p != null ? obj("message", "PLAYER_EXISTS", "active_game_id", p.gameId) : obj("message", "NO_PLAYER");
        return Reply.json(400, obj("error_code", "STATUS_CHECK_FAILED", "error_detail", detail,
                "SAKASHO_CURRENT_DATE_TIME", System.currentTimeMillis() / 1000));
    }

    /**
     * With ?with_compression=true: {"masters":{"<name>":{"base64_gzipped_data":"<base64(gzip(JSON))>"}}}
     * (depth 3, as the SDK's Decompressor expects), the JSON being {"name":...,"query":{...}}.
     * Without it: the echo.
     */
    private static Reply masters(Seen r, String[] names) throws Exception {
        if (!"true".equals(r.query.get("with_compression"))) return GameServer.echo(r);
        // Built by hand: Android's org.json writes '/' as "\/", which the Decompressor would not unescape.
        StringBuilder body = new StringBuilder("{\"masters\":{");
        for (int i = 0; i < names.length; i++) {
            String name = GameServer.decode(names[i]);
            JSONObject data = obj("name", name, "query", new JSONObject(r.query));
            body.append(i > 0 ? "," : "").append(JSONObject.quote(name))
                    .append(":{\"base64_gzipped_data\":\"").append(gzipBase64(data.toString())).append("\"}");
        }
        return Reply.json(200, body.append("}}")).header("X-Sakasho-Compression", "true");
    }

    private static String gzipBase64(String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(bytes)) {
            gz.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /** The active game of the request: X-Sakasho-Active-Gameid, else X-Sakasho-Gameid. */
    private static String activeGame(Seen r) {
        String id = r.headers.get("X-Sakasho-Active-Gameid");
        if (id == null || id.isEmpty()) id = r.headers.get("X-Sakasho-Gameid");
        return id == null || id.isEmpty() ? "game" : id;
    }

    /** Base64 of random bytes; URL-unsafe characters included on purpose (the cookie is URL-encoded). */
    private static String randomText(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return Base64.getEncoder().encodeToString(b);
    }

    private static Map<String, String> toMap(JSONObject o) {
        Map<String, String> map = new HashMap<>();
        JSONArray names = o.names();
        for (int i = 0; names != null && i < names.length(); i++) {
            map.put(names.optString(i), String.valueOf(o.opt(names.optString(i))));
        }
        return map;
    }

    private static JSONObject copy(JSONObject o) {
        return (JSONObject) GameServer.parseJson(o.toString());
    }
}
