/*
 * Checks player, search, locale, blacklist, counter, invite-code, passphrase and linkage calls
 * after login against what the test server recorded. It also checks that bad arguments are refused
 * before any request. Its sent helper reads the server's last request instead of one found by
 * path. It then matches that request's _reqid with the one echoed to the listener, so the answer
 * is tied to this exact request.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import gameserver.GameServer;

import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Test;

/** Player data calls after login. */
public class PlayerDataApiTest extends GameTestBase {

    /** Makes the call; checks method (or override) and raw path, and that the listener got this request's echo. */
    static GameServer.Seen sent(String methodAndPath, Consumer<ResponseListener> call) throws Exception {
        JSONObject echo = call(call).ok();
        // GameServer.last has to be read right after the call, before another request replaces it.
        GameServer.Seen s = GameServer.last();
        assertEquals(methodAndPath, s.effectiveMethod() + " " + s.path);
        // Matching _reqid proves that the echo the listener got belongs to this request and not to
        // an earlier one.
        assertEquals(s.query.get("_reqid"), echo.getJSONObject("query").getString("_reqid"));
        return s;
    }

    @Test
    public void playerDataCallsReachTheServer() throws Exception {
        createPlayerAndLogin();
        // Ids are joined with commas, and "a b" becomes a+b in the path. The method acted on is
        // PATCH while the wire method is POST, and the false argument becomes dont_delete=true.
        GameServer.Seen s = sent("PATCH /v1/player/1,a+b/inventories/7,8",
                l -> PlayerApi.updatePlayer(new String[]{"1", "a b"}, "{\"x\":1}", false, new long[]{7, 8}, "cdrf", l));
        assertEquals("POST", s.method);
        assertEquals("true", s.query.get("dont_delete"));
        // The last string argument travels in a request header, not in the body.
        assertEquals("cdrf", s.headers.get("X-Sakasho-CDRFToken"));
        assertEquals("{\"x\":1}", s.body);

        s = sent("GET /v2/player_search", l -> PlayerApi.searchPlayers("nick", "a&b", null, null, null, true, false,
                new String[]{"n s"}, 6, 2, 10, l));
        // The comparison fixes both the order and the contents of the query map. The true argument
        // gives friend_only=1, and the argument 6 is sent as order_by_key=2 with
        // order_by_updated_at=1.
        assertEquals("{page=2, ipp=10, query=a&b, friend_only=1, key=nick, namespaces=n s, order_by_key=2, order_by_updated_at=1, _reqid="
                + s.query.get("_reqid") + "}", s.query.toString());

        s = sent("GET /v1/player", l -> PlayerApi.searchPlayersByName("a b&c=d", l));
        // A name containing a space, & and = arrives whole in the query value.
        assertEquals("a b&c=d", s.query.get("query"));

        s = sent("POST /v1/players/@me/player_locale", l -> PlayerLocaleApi.setPlayerLocale("JP", "ja", l));
        assertEquals("{\"country\":\"JP\",\"language\":\"ja\"}", s.body);

        s = sent("PUT /v1/player_blacklist/remove", l -> PlayerBlacklistApi.removeFromBlacklist(new int[]{3, 5}, l));
        assertEquals("{\"player_ids\":[3,5]}", s.body);

        TargetCounter target = new TargetCounter();
        // populateFromJson reads camelCase keys, while the request body below uses snake_case
        // ones.
        target.populateFromJson(new JSONObject("{\"playerId\":4,\"playerCounterMasterNames\":[\"hp\",\"mp\"]}"));
        s = sent("PUT /v1/player_counter/multi_get", l -> PlayerCounterApi.multiGetCounters(new TargetCounter[]{target}, l));
        assertEquals("{\"target_counters\":[{\"player_id\":4,\"player_counter_master_names\":[\"hp\",\"mp\"]}]}", s.body);

        s = sent("PUT /v1/invite_code", l -> InviteCodeApi.redeemInviteCode("AB CD", l));
        assertEquals("{\"invite_code\":\"AB CD\"}", s.body);
        // fetchPassphrase posts an empty body.
        assertEquals("", sent("POST /v2/passphrase", PassphraseApi::fetchPassphrase).body);
        sent("POST /v1/game_server_linkage/player_token", GameServerLinkage::getPlayerToken);
    }

    @Test
    public void badArgumentsAreRefusedWithoutARequest() throws Exception {
        createPlayerAndLogin();
        assertRefused(ErrorCode.INVALID_ARGUMENT, l -> PlayerApi.getPlayers(new String[]{"1", ""}, false, l));
        assertRefused(ErrorCode.INVALID_ARGUMENT, l -> PlayerApi.getPlayerDataForIds(new int[0], new String[]{"a"}, l));
        // exactly one search mode, and a key
        assertRefused(ErrorCode.INVALID_ARGUMENT, l -> PlayerApi.searchPlayers("k", "q", null, null, "u", false, false, null, 0, 1, 10, l));
        // A search with a number but no key is refused.
        assertRefused(ErrorCode.INVALID_ARGUMENT, l -> PlayerApi.searchPlayers(null, null, 1, null, null, false, false, null, 0, 1, 10, l));
        assertRefused(ErrorCode.INVALID_ARGUMENT, l -> PlayerLocaleApi.setPlayerLocale("JP", "", l));
        // An array of 1001 ids is refused.
        assertRefused(ErrorCode.INVALID_ARGUMENT, l -> PlayerBlacklistApi.addToBlacklist(new int[1001], l));
        assertRefused(ErrorCode.INVALID_ARGUMENT, l -> PlayerCounterApi.getCounterValuesForPlayers("", new int[]{1}, l));
        assertRefused(ErrorCode.INVALID_ARGUMENT, l -> PlayerCounterApi.multiUpdateCounters(new CounterUpdateInfo[0], l));
        TargetCounter noNames = new TargetCounter();
        // A target with no counter names set is refused.
        assertRefused(ErrorCode.INVALID_ARGUMENT, l -> PlayerCounterApi.multiGetCounters(new TargetCounter[]{noNames}, l));
    }
}
