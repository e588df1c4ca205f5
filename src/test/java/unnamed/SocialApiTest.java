/*
 * Checks that friend, guild and board calls turn their arguments into the expected method, path,
 * query and body after login, and that invalid arguments are refused with a local error code.
 * PlayerDataApiTest.sent returns the recorded request for the expected "METHOD path", and
 * assertRefused covers the refusals.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.PlayerDataApiTest.sent;

import gameserver.GameServer;

import org.junit.Test;

/** Friends, guilds and boards after login. */
public class SocialApiTest extends GameTestBase {

    @Test
    public void socialCallsReachTheServer() throws Exception {
        createPlayerAndLogin();
        // The true flag becomes the auto_acception query value.
        GameServer.Seen s = sent("POST /v1/friend_requests/7", l -> FriendApi.sendFriendRequest(7, true, l));
        assertEquals("true", s.query.get("auto_acception"));
        // Friend ids are comma-joined into the path.
        s = sent("PUT /v1/friends/3,5/favorite", l -> FriendApi.setFavoriteFriends(new int[]{3, 5}, 1, l));
        assertEquals("{\"favorite\":1}", s.body);
        // Player ids go into the path, and the false argument shows up as dont_delete=true.
        s = sent("PATCH /v1/player/1,2/friends/limit", l -> FriendApi.saveFriendLimit(new String[]{"1", "2"}, "{\"lv\":3}", false, 50, l));
        assertEquals("true", s.query.get("dont_delete"));
        assertEquals("{\"friend_limit\":50,\"player_saved_data\":{\"lv\":3}}", s.body);

        // The key "a/b" is percent-encoded in the path as a%2Fb, while the space in the value goes
        // into the body unchanged.
        s = sent("PUT /v1/guild/me/member_data/a%2Fb", l -> GuildRequests.updateMyMemberData("a/b", "v w", l));
        assertEquals("{\"guild_member_data\":\"v w\"}", s.body);
        // Null filters are left out, so the query keeps only name, point_from, auto_accept, page
        // and ipp, plus _reqid.
        s = sent("GET /v1/guild/search", l -> GuildRequests.searchGuilds("a&b", 100, null, null, null, 1, null, null, 1, 20, l));
        assertEquals("{page=1, ipp=20, name=a&b, point_from=100, auto_accept=1, _reqid=" + s.query.get("_reqid") + "}", s.query.toString());

        // Only set arguments reach the body: -1 and null are dropped, while 0 is kept as
        // thread_score.
        s = sent("POST /v1/bbs/threads", l -> BbsApi.createThread("t", null, "g", null, -1, 100, -1, -1, 0,
                BbsApi.NONE, new int[]{4}, null, 2, l));
        assertEquals("{\"title\":\"t\",\"thread_group\":\"g\",\"max_comment_bytes\":100,\"thread_score\":0,"
                + "\"write_player_ids\":[4],\"apply_owner_blacklist\":true}", s.body);
        // Numeric arguments are turned into option names, here filter_op or, sort_by thread_score
        // and sort_order asc.
        s = sent("GET /v1/bbs/threads", l -> BbsApi.listThreads(1, 0, "x y", true, 3, 1, 2, 20, l));
        assertEquals("{page=2, ipp=20, filter_op=or, filter_by_thread_group=x y, exclude_blocked_threads=1, sort_by=thread_score, "
                + "sort_order=asc, _reqid=" + s.query.get("_reqid") + "}", s.query.toString());
        s = sent("PUT /v1/bbs/threads/12/comments/5/marks", l -> BbsApi.unmarkComment(12, 5, 3, l));
        assertEquals("{\"unmark_type\":3}", s.body);
    }

    @Test
    public void badArgumentsAreRefusedWithoutARequest() throws Exception {
        createPlayerAndLogin();
        // Negative ids, out-of-range codes, missing required texts and a null entry in an array
        // are each refused with INVALID_ARGUMENT; bad JSON gets its own code.
        assertRefused(ErrorCode.INVALID_ARGUMENT, l -> FriendApi.setFavoriteFriends(null, 1, l));
        assertRefused(ErrorCode.INVALID_JSON_DATA, l -> FriendApi.saveFriendLimit(new String[]{"1"}, "not json", true, 5, l));
        assertRefused(ErrorCode.INVALID_ARGUMENT, l -> GuildRequests.updateMyMemberData("", "v", l));
        assertRefused(ErrorCode.INVALID_ARGUMENT, l -> GuildRequests.getGuildData(1, new String[]{"a", null}, l));
        assertRefused(ErrorCode.INVALID_ARGUMENT, l -> BbsApi.getComment(-1, 0, l));
        assertRefused(ErrorCode.INVALID_ARGUMENT, l -> BbsApi.getCommentMarks(1, 1, -1, 1, 10, l));
        assertRefused(ErrorCode.INVALID_ARGUMENT, l -> BbsApi.listComments(1, 0, false, 2, 1, 10, l));
        assertRefused(ErrorCode.INVALID_ARGUMENT, l -> BbsApi.listThreads(0, 0, null, false, 4, 0, 1, 10, l));
        assertRefused(ErrorCode.INVALID_ARGUMENT, l -> BbsApi.createThread(null, "d", null, null, -1, -1, -1, -1, 0, null, null, null, -1, l));
        assertRefused(ErrorCode.INVALID_ARGUMENT, l -> BbsApi.createComment(1, null, "n", null, 0, false, l));
        assertRefused(ErrorCode.INVALID_ARGUMENT, l -> BbsApi.markComment(1, -1, 0, l));
    }
}
