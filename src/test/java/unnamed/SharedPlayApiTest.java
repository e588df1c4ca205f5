/*
 * Checks that shared-resource, message-queue, multiplay and raid-boss calls map their arguments
 * onto the expected HTTP method, path, query and JSON body, and that bad arguments are refused
 * with a local error code. Each call goes through PlayerDataApiTest.sent, which is given the
 * expected "METHOD path" and returns the recorded request. The refusal cases go through
 * assertRefused.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.PlayerDataApiTest.sent;

import gameserver.GameServer;

import org.junit.Test;

/** Shared resources, message queues, multiplay and raid bosses after login. */
public class SharedPlayApiTest extends GameTestBase {

    @Test
    public void sharedPlayCallsReachTheServer() throws Exception {
        createPlayerAndLogin();
        // The names array becomes a JSON array, and the player-data string is embedded as a JSON
        // object, not as a quoted string.
        GameServer.Seen s = sent("PATCH /v1/shared_resources/7/messages", l -> SharedResourceRequests.sendMessageWithPlayerData(
                7, "hi", new String[]{"a", "b"}, "{\"hp\":1}", false, l));
        assertEquals("{\"message_value\":\"hi\",\"names\":[\"a\",\"b\"],\"player_saved_data\":{\"hp\":1}}", s.body);
        // The raw "x&y" arrives intact as one query value, so the & inside it must have been
        // encoded.
        s = sent("GET /v1/shared_resources/search", l -> SharedResourceRequests.searchResources(1, "x&y", 0, 1, 2, 3, l));
        assertEquals("x&y", s.query.get("resource_value"));

        // The ids "1" and "a b" go comma-joined into the path, with the space as +, while the
        // body's player_ids stays empty. Null arguments get no body key, and the last string
        // becomes the X-Sakasho-CDRFToken header.
        s = sent("PUT /v1/player/1,a+b/message_queues/send", l -> MessageQueueApi.sendMessageQueue(null, "{\"m\":1}", null,
                "2030-01-01T00:00:00Z", true, new String[]{"1", "a b"}, "{\"s\":2}", "cdrf", l));
        assertEquals("true", s.query.get("dont_delete"));
        assertEquals("cdrf", s.headers.get("X-Sakasho-CDRFToken"));
        assertEquals("{\"player_ids\":[],\"message\":{\"m\":1},\"expired_at\":\"2030-01-01T00:00:00Z\",\"server_delete_flag\":true,"
                + "\"player_save_data\":{\"s\":2}}", s.body);

        // An empty guest id array is still sent as an empty JSON array.
        s = sent("POST /v1/vgr/multiplay", l -> MultiplayApi.startMultiplay(new String[]{"k"}, new int[0], l));
        assertEquals("{\"unique_keys\":[\"k\"],\"guest_player_ids\":[]}", s.body);
        // Entity ids go into the path ("e 1" as e+1), and namespaces go comma-joined into the
        // query.
        s = sent("GET /v1/vgr/multiplay/raidbosses/e+1,e2", l -> MultiplayApi.getRaidBosses(new String[]{"e 1", "e2"}, new String[]{"n", "m"}, l));
        assertEquals("n,m", s.query.get("namespaces"));

        sent("GET /v1/vgr/multiplay/data/1000", l -> MultiplayApi.getMultiplayData(1000, l));

        // With -1 the second argument is left out, so the query holds only namespaces and _reqid.
        s = sent("GET /v1/raidboss/7", l -> RaidbossApi.getRaidboss(7, -1, new String[]{"a"}, l));
        assertEquals("{namespaces=a, _reqid=" + s.query.get("_reqid") + "}", s.query.toString());
        // The -1 argument gets no body key, while 0 is kept as other_player_count.
        s = sent("POST /v2/raidboss/entity/help", l -> RaidbossApi.requestEntityHelp(3, -1, 0, new String[]{"n"}, "key", 1, 9, l));
        assertEquals("{\"entity_id\":3,\"other_player_count\":0,\"namespaces\":[\"n\"],\"search_key\":\"key\","
                + "\"search_number_from\":1,\"search_number_to\":9}", s.body);
    }

    @Test
    public void badArgumentsAreRefusedWithoutARequest() throws Exception {
        createPlayerAndLogin();
        String[] ns = {"n"};
        // An empty names array is an argument error, while "[]" where an object is wanted is a
        // JSON error.
        assertRefused(ErrorCode.INVALID_ARGUMENT, l -> SharedResourceRequests.sendMessageWithPlayerData(1, "m", new String[0], "{}", true, l));
        assertRefused(ErrorCode.INVALID_JSON, l -> SharedResourceRequests.sendMessageWithPlayerData(1, "m", ns, "[]", true, l));
        assertRefused(ErrorCode.INVALID_MESSAGE_JSON, l -> MessageQueueApi.createMessageQueue(null, "[1]", null, "t", true, l));
        assertRefused(ErrorCode.INVALID_ARGUMENT, l -> MessageQueueApi.sendMessageQueue(null, "{}", null, "t", true, null, "{}", null, l));
        assertRefused(ErrorCode.INVALID_PLAYER_SAVE_DATA, l -> MessageQueueApi.sendMessageQueue(null, "{}", null, "t", true, ns, "x", null, l));
        assertRefused(ErrorCode.INVALID_ARGUMENT, l -> MultiplayApi.startMultiplay(ns, null, l));
        assertRefused(ErrorCode.INVALID_JSON, l -> MultiplayApi.saveMultiplayData(ns, "{}", true, "nope", l));
        assertRefused(ErrorCode.INVALID_ARGUMENT, l -> MultiplayApi.attackRaidBoss("e", 1, 1, "fx", ns, new String[0], "p", "s", true, l));
        assertRefused(ErrorCode.INVALID_ARGUMENT, l -> MultiplayApi.getRaidBosses(ns, null, l));
        // -1 in the second position is refused outright; with 0 the same call gets as far as
        // parsing the saved data "x" and fails there.
        assertRefused(ErrorCode.INVALID_ARGUMENT, l -> RaidbossApi.createRaidbossEntity(1, -1, 1, 1, 1, 1, ns, ns, "{}", true, l));
        assertRefused(ErrorCode.INVALID_JSON, l -> RaidbossApi.createRaidbossEntity(1, 0, 1, 1, 1, 1, ns, ns, "x", true, l));
        // the namespace check comes before the saved-data parse
        assertRefused(ErrorCode.INVALID_ARGUMENT, l -> RaidbossApi.markEntityReceived(1, new String[0], "x", true, l));
    }
}
