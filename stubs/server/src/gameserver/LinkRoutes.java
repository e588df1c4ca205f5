// Part of the game-server stand-in: web-page tokens (sss_token), log settings, and the Facebook/Twitter/LINE OAuth linkage routes.
package gameserver;

import static gameserver.GameServer.obj;

import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import gameserver.GameServer.Reply;
import gameserver.GameServer.Seen;

/**
 * Temporary tokens for web pages ({"sss_temporary_token"} per player, {"game_temporary_token"} per game);
 * the log verbosity settings (cacheable); OAuth: authenticate_url issues a temporary_token (and, for
 * Twitter, an oauth_token) that the after-OAuth link must send back; the link state per player and
 * service. Tests switch {@link #gameTokenRequired} on to make the player token answer SERVER_ERROR
 * with GAME_TOKEN_REQUIRED, and change {@link #logSettings} to set the verbosities.
 */
public final class LinkRoutes {
    /** When true, /v1/sss_token/temporary_token answers 500 SERVER_ERROR, message GAME_TOKEN_REQUIRED. */
    public static volatile boolean gameTokenRequired;
    /** {"verbosity": player's level, "verbosity_map": {label: level}}, answered by /v1/log/settings. */
    public static final JSONObject logSettings = new JSONObject();

    private static final SecureRandom random = new SecureRandom();
    /** Issued temporary_token -> "service oauth_token". */
    private static final Map<String, String> issued = new ConcurrentHashMap<>();
    /** "player id service" of the linked accounts. */
    private static final Set<String> links = ConcurrentHashMap.newKeySet();

    private LinkRoutes() {
    }

    static void install() {
        gameTokenRequired = false;
        GameServer.put(logSettings, "verbosity", 2);
        GameServer.put(logSettings, "verbosity_map", obj("info", 1, "debug", 3, "purchase", 100));
        GameServer.handle("POST", "/v1/sss_token/temporary_token", r -> gameTokenRequired
                ? Reply.error(500, "SERVER_ERROR", "GAME_TOKEN_REQUIRED")
                : Reply.json(200, obj("sss_temporary_token", "sss-" + player(r) + "-" + randomHex())));
        GameServer.handle("POST", "/v1/sss_token/game_temporary_token",
                r -> Reply.json(200, obj("game_temporary_token", "game-" + r.headers.get("X-Sakasho-Gameid") + "-" + randomHex())));
        GameServer.handle("GET", "/v1/log/settings", r -> Reply.json(200, logSettings).header("Cache-Control", "max-age=60"));
        for (String[] s : new String[][]{{"/v2/facebook_linkage", "facebook"}, {"/v1/twitter_linkage", "twitter"}, {"/v1/line_linkage", "line"}}) {
            String path = s[0], service = s[1];
            GameServer.handle("GET", path + "/authenticate_url", r -> authenticateUrl(r, service));
            GameServer.handle("POST", path, r -> link(r, service));
            GameServer.handle("GET", path, r -> state(r, service).header("Cache-Control", "max-age=60"));
            GameServer.handle("DELETE", path, r -> {
                links.remove(player(r) + " " + service);
                return state(r, service);
            });
        }
    }

    /** {"authenticate_url","temporary_token"} (+ "oauth_token" for Twitter); the tokens are remembered for the link. */
    private static Reply authenticateUrl(Seen r, String service) {
        String token = randomHex(), oauth = service.equals("twitter") ? randomHex() : null;
        issued.put(token, service + " " + oauth);
        JSONObject answer = obj("temporary_token", token, "authenticate_url", GameServer.BASE_URL + "/oauth/" + service
                + "?request_type=" + r.query.get("request_type") + "&state=" + token + (oauth != null ? "&oauth_token=" + oauth : ""));
        if (oauth != null) GameServer.put(answer, "oauth_token", oauth);
        return Reply.json(200, answer);
    }

    /** Links the session's player when the tokens sent are ones that authenticate_url issued for the service. */
    private static Reply link(Seen r, String service) {
        JSONObject body = r.json();
        String token = body.optString("temporary_token");
        if (!(service + " " + body.optString("oauth_token", "null")).equals(issued.remove(token))) {
            return Reply.error(400, "INVALID_PARAMETER", "unknown temporary_token or oauth_token");
        }
        links.add(player(r) + " " + service);
        return state(r, service);
    }

    private static Reply state(Seen r, String service) {
        return Reply.json(200, obj("service", service, "linked", links.contains(player(r) + " " + service)));
    }

    private static int player(Seen r) {
        Accounts.Player p = Accounts.session(r);
        return p == null ? 0 : p.id;
    }

    private static String randomHex() {
        byte[] b = new byte[8];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }
}
