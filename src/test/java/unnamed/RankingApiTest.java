/*
 * Checks ranking, category ranking, achievement and league calls after login against the test
 * server's record of each request. It also checks that bad arguments are refused with
 * GENERIC_ERROR or INVALID_ARGUMENT before any request. The sent helper here is shared with
 * NoticeApiTest. It clears the server's record first so that seen(path) finds only this call's
 * request, and it compares the echoed path with the expected one.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import gameserver.GameServer;

import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Test;

public class RankingApiTest extends GameTestBase {

    /** Makes the call, checks what the server saw and that the listener got its answer (the echo). */
    static GameServer.Seen sent(String method, String path, Consumer<ResponseListener> call) throws Exception {
        // Clearing first stops a request left by an earlier call on the same path from satisfying
        // the check.
        GameServer.clear();
        JSONObject answer = call(call).ok();
        GameServer.Seen seen = seen(path);
        assertEquals(method, seen.effectiveMethod());
        // The echoed path must equal the expected raw path, so encoded characters such as %2F
        // reach the server still encoded.
        assertEquals(path, answer.getString("path"));
        return seen;
    }

    @Test
    public void rankingAndAchievementCallsReachTheServer() throws Exception {
        createPlayerAndLogin();
        GameServer.Seen s = sent("GET", "/v1/rankings/5/rank/friend_around", l -> RankingApi.getRankAround(5, 1, 1, 10, l));
        // The last two numbers, 1 and 10, arrive as from and to.
        assertEquals("1/10", s.query.get("from") + "/" + s.query.get("to"));
        s = sent("POST", "/v1/rankings/5", l -> RankingApi.postScore(5, 12.5, null, l));
        // The null argument is left out, and the score keeps its fraction, 12.5.
        assertEquals("{\"score\":12.5}", s.body);
        // getRewards is sent as a PUT.
        sent("PUT", "/v1/rankings/5/rewards", l -> RankingApi.getRewards(5, l));
        s = sent("GET", "/v1/multi_rankings/rank/self", l -> RankingApi.getMultiRankings(new String[]{"a&b", "c"}, l));
        // unique_keys joins the keys with commas, and "a&b" survives whole as part of the value.
        assertEquals("a&b,c", s.query.get("unique_keys"));
        s = sent("GET", "/v1/regular_ranking/categories/c%2F1", l -> CategoryRankingApi.getCategoryRanking("c/1", 2, 1, 10, l));
        // Sort option 2 is sent as sort_by_target_id=desc; option 3 is refused below.
        assertEquals("desc", s.query.get("sort_by_target_id"));
        s = sent("GET", "/v1/regular_ranking/categories/c/t/around", l -> CategoryRankingApi.getCategoryPairAround("c", "t", 1, 3, 42, l));
        assertEquals("42", s.query.get("player_id"));

        s = sent("PATCH", "/v2/player/1,2/achievements",
                l -> AchievementApi.saveAchievements(new String[]{"k"}, new String[]{"1", "2"}, "{\"lv\":3}", true, false, l));
        // The method acted on is PATCH while the wire method is POST. The saved-data string is
        // nested as player_saved_data, and the true argument appears as as_received.
        assertEquals("POST", s.method);
        assertEquals(3, s.json().getJSONObject("player_saved_data").getInt("lv"));
        assertEquals("[\"k\"]/true", s.json().getJSONArray("keys") + "/" + s.json().getBoolean("as_received"));
        s = sent("PUT", "/v1/player/1/achievements",
                l -> AchievementApi2.saveAchievementData(new String[]{"k"}, new String[]{"1"}, "{}", false, true, l));
        // This call is a PUT to a v1 path, with dont_delete=true in its query.
        assertEquals("true", s.query.get("dont_delete"));
        s = sent("POST", "/v1/achievements", l -> AchievementApi2.unlockAchievements(new String[]{"a", "b"}, l));
        assertEquals("[\"a\",\"b\"]", s.json().getJSONArray("keys").toString());
        // fetchGroupPlayer posts to the grade's @me group path, while fetchGroupPlayers uses
        // DELETE without a grade.
        sent("POST", "/v1/yami/leagues/L1/grades/G2/groups/players/@me", l -> LeagueApi.fetchGroupPlayer("L1", "G2", l));
        sent("DELETE", "/v1/yami/leagues/L1/grades/groups/players/@me", l -> LeagueApi.fetchGroupPlayers("L1", l));
    }

    @Test
    public void badArgumentsSendNothing() throws Exception {
        createPlayerAndLogin();
        // Rank type 2, a negative value and a NaN score are refused with GENERIC_ERROR, not
        // INVALID_ARGUMENT.
        assertRefused(ErrorCode.GENERIC_ERROR, l -> RankingApi.getRankAround(5, 2, 1, 10, l));
        assertRefused(ErrorCode.GENERIC_ERROR, l -> RankingApi.getRankTop(5, -1, 1, 10, l));
        assertRefused(ErrorCode.GENERIC_ERROR, l -> RankingApi.postScore(5, Double.NaN, null, l));
        assertRefused(ErrorCode.INVALID_ARGUMENT, l -> RankingApi.getRankingMasters(new String[0], l));
        assertRefused(ErrorCode.INVALID_ARGUMENT, l -> RankingApi.getMultiRankings(new String[]{"a", ""}, l));
        assertRefused(ErrorCode.INVALID_ARGUMENT, l -> CategoryRankingApi.getCategoryRanking("c", 3, 1, 10, l));
        assertRefused(ErrorCode.INVALID_ARGUMENT, l -> CategoryRankingApi.getCategoryPairRanking("c", null, 1, 10, l));
        // A JSON array where the saved data should be an object is refused.
        assertRefused(ErrorCode.INVALID_ARGUMENT, l -> AchievementApi.saveAchievements(new String[]{"k"}, new String[]{"1"}, "[1]", true, true, l));
        assertRefused(ErrorCode.INVALID_ARGUMENT, l -> AchievementApi2.getAchievementsByKeys(new String[]{null}, l));
        // A null id list is refused even when the saved data is valid.
        assertRefused(ErrorCode.INVALID_ARGUMENT, l -> AchievementApi2.saveAchievementData(new String[]{"k"}, null, "{}", true, true, l));
        assertRefused(ErrorCode.INVALID_ARGUMENT, l -> LeagueApi.fetchPlayerGroup("", l));
    }
}
