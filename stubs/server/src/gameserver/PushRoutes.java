// Part of the game-server stand-in: the push notification routes (device tokens and sending).
package gameserver;

import static gameserver.GameServer.obj;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import gameserver.GameServer.Reply;
import gameserver.GameServer.Seen;

/** Device tokens per player (kept as long as the players), and push requests checked and echoed. */
public final class PushRoutes {
    private static final String DEVICE_TOKEN = "/v1/push_notification/device_token";
    private static final Map<Integer, Set<String>> tokens = new ConcurrentHashMap<>();

    private PushRoutes() {
    }

    static void install() {
        GameServer.handle("POST", DEVICE_TOKEN, PushRoutes::register);
        GameServer.handle("DELETE", DEVICE_TOKEN + "/*", PushRoutes::remove);
        GameServer.handle("POST", "/v1/push_notification", PushRoutes::send);
    }

    /** The device tokens registered for a player. */
    public static Set<String> tokens(int playerId) {
        return tokens.computeIfAbsent(playerId, id -> ConcurrentHashMap.newKeySet());
    }

    private static Reply register(Seen r) {
        String token = r.json().optString("device_token", "");
        if (token.isEmpty()) return Reply.error(400, "INVALID_PARAMETER", "device_token is required");
        tokens(Accounts.session(r).id).add(token);
        return Reply.json(200, obj("device_token", token));
    }

    private static Reply remove(Seen r) {
        String token = GameServer.decode(r.path.substring(DEVICE_TOKEN.length() + 1));
        if (!tokens(Accounts.session(r).id).remove(token)) {
            return Reply.error(404, "DEVICE_TOKEN_NOT_FOUND", "no such device token: " + token);
        }
        return Reply.json(200, obj("device_token", token));
    }

    /** recipient_id ("1,2,3", "@friends" or "@all") and message are required; the answer is what was asked. */
    private static Reply send(Seen r) {
        JSONObject push = r.json();
        String recipients = push.optString("recipient_id", "");
        if (recipients.isEmpty() || !push.has("message")) {
            return Reply.error(400, "INVALID_PARAMETER", "recipient_id and message are required");
        }
        return Reply.json(200, obj("recipient_id", recipients, "message", push.opt("message")));
    }
}
