/*
 * Tests SessionManager's player lifecycle against the GameServer fake: creating a player, checking
 * status, passphrase login, re-login after a 401, backing up stored keys and device activation.
 * Each test runs a call through call(...), then checks two things. One is the requests GameServer
 * recorded: path, method, headers, cookie and JSON body. The other is the state kept by
 * SakashoRequest and by the stored game strings under the parameter prefix. GameServer.clear()
 * before a call makes requests() and last() cover only what follows it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import gameserver.GameServer;

import java.util.List;

import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONObject;
import org.junit.Test;

public class SessionManagerTest extends GameTestBase {

    /**
     * Reads the token back through SessionManager.getUserToken under the game's parameter prefix.
     * A JSON null, meaning nothing is stored, becomes Java null, so tests can assertNull after a
     * backup or a status clear.
     */
    private static String storedToken() throws Exception {
        JSONObject read = call(l -> SessionManager.getUserToken(SakashoSystem.getParameterPrefix(), l)).ok();
        return read.isNull("user_token") ? null : read.getString("user_token");
    }

    /**
     * Same as storedToken, for the device name kept under the same prefix.
     */
    private static String storedDeviceName() throws Exception {
        JSONObject read = call(l -> SessionManager.getDeviceName(SakashoSystem.getParameterPrefix(), l)).ok();
        return read.isNull("device_name") ? null : read.getString("device_name");
    }

    /**
     * The login request carries its token inside a player_tokens array, and the tests only look at
     * the first entry; activate_device uses the same shape.
     */
    private static JSONObject sessionToken(GameServer.Seen seen) throws Exception {
        return seen.json().getJSONArray("player_tokens").getJSONObject(0);
    }

    @Test
    public void createPlayerStoresTokenAndDeviceNameAndLogsIn() throws Exception {
        // createPlayer must have sent both the token request that registers the device and the
        // session login, since seen() looks each one up by path.
        JSONObject created = call(SessionManager::createPlayer).ok();
        GameServer.Seen token = seen("/v1/token/player");
        GameServer.Seen session = seen("/v3/token/session");
        assertEquals("POST", token.method);
        assertNotNull(token.headers.get("X-Sakasho-Device-Data"));

        // The device name sent with the token request must be the one stored and the one reused in
        // the session login, so all three are compared.
        String deviceName = token.json().getString("device_name");
        assertEquals(deviceName, storedDeviceName());
        assertEquals(storedToken(), sessionToken(session).getString("player_token"));
        assertEquals(deviceName, sessionToken(session).getString("device_name"));
        // game_id is the parameter prefix, the same key under which token and device name are
        // stored.
        assertEquals(SakashoSystem.getParameterPrefix(), sessionToken(session).getString("game_id"));

        // Only player_id and SAKASHO_ keys reach the game; the player id is set for later requests.
        int playerId = created.getInt("player_id");
        assertEquals(playerId, SakashoRequest.getPlayerId());
        assertFalse(created.has("setting"));
        assertTrue(created.has("SAKASHO_CURRENT_DATE_TIME"));

        // The session cookie is kept and sent with the next call.
        assertTrue(SakashoRequest.getAuthToken().startsWith(playerId + ":"));
        // Clearing first leaves only the getPlayers call in requests(), so a size of one proves no
        // extra login happened and the cookie is the kept token.
        GameServer.clear();
        call(l -> PlayerApi.getPlayers(new String[]{"7"}, false, l)).ok();
        assertEquals(1, GameServer.requests().size());
        assertEquals(SakashoRequest.getAuthToken(), GameServer.last().cookie("player_session_id"));
    }

    @Test
    public void statusTellsNoPlayerLoggedInAndExistingPlayerAfterClearLoginSession() throws Exception {
        // No token is stored yet, so fetchStatus reports is_created 0.
        JSONObject none = call(SessionManager::fetchStatus).ok();
        assertEquals(0, none.getInt("is_created"));
        assertEquals(2, none.length()); // is_created and SAKASHO_CURRENT_DATE_TIME only

        createPlayerAndLogin();
        // After login the same call reports 1.
        assertEquals(1, call(SessionManager::fetchStatus).ok().getInt("is_created"));

        // clearLoginSession drops the session cookie; the next status check comes without it.
        String token = storedToken();
        SessionManager.clearLoginSession();
        assertNull(SakashoRequest.getAuthToken());
        GameServer.clear();
        // fetchStatusDetailed reports 2 but leaves the stored token alone, as the check two lines
        // down shows; plain fetchStatus below clears it.
        assertEquals(2, call(SessionManager::fetchStatusDetailed).ok().getInt("is_created"));
        assertNull(GameServer.last().cookie("player_session_id"));
        assertEquals(token, storedToken());

        // fetchStatus clears the stored data of the existing player's game.
        assertEquals(2, call(SessionManager::fetchStatus).ok().getInt("is_created"));
        assertNull(storedToken());
        assertNull(storedDeviceName());
    }

    @Test
    public void passphraseLoginReturnsToTheOriginalPlayer() throws Exception {
        // Two players are created in a row, so the second one's token and session replace the
        // first's, and the passphrase login must bring the first back.
        int first = call(SessionManager::createPlayer).ok().getInt("player_id");
        String firstToken = storedToken();
        call(SessionManager::createPlayer).ok();
        assertTrue(first != SakashoRequest.getPlayerId());
        String deviceName = storedDeviceName();

        // After clearing, index 0 is the status check, 1 the passphrase PUT and 2 the session
        // login, in that order.
        GameServer.clear();
        JSONObject login = call(l -> SessionManager.loginWithPassphrase(first, "secret", true, l)).ok();
        List<GameServer.Seen> seen = GameServer.requests();
        assertEquals("/v1/status", seen.get(0).path);
        GameServer.Seen put = seen.get(1);
        assertEquals("PUT /v1/token/passphrase_with_player_id", put.method + " " + put.path);
        JSONObject body = put.json();
        assertEquals("secret", body.getString("passphrase"));
        assertEquals(first, body.getInt("original_player_id"));
        // The true argument becomes keep_other_player_devices, and the currently stored device
        // name goes along.
        assertTrue(body.getBoolean("keep_other_player_devices"));
        assertEquals(deviceName, body.getString("device_name"));
        assertEquals("/v3/token/session", seen.get(2).path);

        assertEquals(first, login.getInt("player_id"));
        assertEquals(first, SakashoRequest.getPlayerId());
        // The stored token is the first player's again after the login.
        assertEquals(firstToken, storedToken());
    }

    @Test
    public void requestMeeting401IsRetriedOnceAfterReLogin() throws Exception {
        createPlayerAndLogin();
        // With the session reset, the first getPlayers request goes without a cookie and is
        // refused. The client then makes one session login and one retry that carries the new
        // cookie.
        SakashoSystem.resetSession();
        GameServer.clear();
        call(l -> PlayerApi.getPlayers(new String[]{"7"}, false, l)).ok();
        List<GameServer.Seen> seen = GameServer.requests();
        assertEquals(3, seen.size());
        assertEquals("/v1/player/7", seen.get(0).path);
        assertNull(seen.get(0).cookie("player_session_id"));
        assertEquals("/v3/token/session", seen.get(1).path);
        assertEquals("/v1/player/7", seen.get(2).path);
        assertEquals(SakashoRequest.getAuthToken(), seen.get(2).cookie("player_session_id"));

        // A second 401 ends the call as REQUEST_FAILED, with no further login.
        GameServer.handle("GET", "/v1/player/*", r -> GameServer.Reply.error(401, "LOGIN_REQUIRED", "still not"));
        GameServer.clear();
        Result refused = call(l -> PlayerApi.getPlayers(new String[]{"7"}, false, l));
        assertEquals(ErrorCode.REQUEST_FAILED.code, refused.errorCode());
        assertEquals(401, refused.status);
        assertEquals("LOGIN_REQUIRED", refused.json().getJSONObject("error_detail").getString("message"));
        // Still three requests: the refused call, one re-login and one retry. The retry's 401 goes
        // to the caller instead of starting another login.
        seen = GameServer.requests();
        assertEquals(3, seen.size());
        assertEquals("/v3/token/session", seen.get(1).path);
        assertEquals("/v1/player/7", seen.get(2).path);
    }

    @Test
    public void moveKeysToBackupKeepsTheFirstBackupAndEndsLogin() throws Exception {
        createPlayerAndLogin();
        String prefix = SakashoSystem.getParameterPrefix();
        String token = storedToken();
        String deviceName = storedDeviceName();

        // The move copies token and device name under ".backup" keys and removes the live ones, so
        // both getters read null.
        assertTrue(SessionManager.moveKeysToBackup(prefix));
        assertNull(storedToken());
        assertNull(storedDeviceName());
        assertEquals(token, SakashoSystem.getGameString(prefix, "SAKASHO_TOKEN_KEY.backup"));
        assertEquals(deviceName, SakashoSystem.getGameString(prefix, "sakasho_random_uuid.backup"));

        // Values stored later are read back, and a second move drops them without touching the backup.
        SessionManager.storeUserToken("other-token", prefix);
        SessionManager.storeDeviceName("other-device", prefix);
        assertEquals("other-token", storedToken());
        assertEquals("other-device", storedDeviceName());
        assertTrue(SessionManager.moveKeysToBackup(prefix));
        assertNull(storedToken());
        // The second move leaves the backup from the first move untouched.
        assertEquals(token, SakashoSystem.getGameString(prefix, "SAKASHO_TOKEN_KEY.backup"));

        // Without a stored token the re-login after a 401 fails: LOGIN_FAILED, nothing more sent.
        SakashoSystem.resetSession();
        GameServer.clear();
        Result result = call(l -> PlayerApi.getPlayers(new String[]{"7"}, false, l));
        assertEquals(ErrorCode.LOGIN_FAILED.code, result.errorCode());
        // Only the refused getPlayers request is sent; with no stored token no session login is
        // attempted.
        assertEquals(1, GameServer.requests().size());
    }

    @Test
    public void activateDeviceLogsInWithTheStoredTokenAndDropsCachedAnswers() throws Exception {
        call(SessionManager::createPlayer).ok();
        // max-age=60 lets the client cache this answer. The same link call at the end still
        // reaching the server shows that activateDevice dropped cached answers.
        GameServer.handle("POST", "/v1/facebook_linkage", r -> GameServer.echo(r).header("Cache-Control", "max-age=60"));
        call(l -> FacebookLinkApi.linkFacebook("fb-token", true, l)).ok();
        // Dropping the session cookie forces activateDevice to log in from the stored token.
        SessionManager.clearLoginSession();

        GameServer.clear();
        JSONObject status = call(SessionManager::activateDevice).ok();
        assertEquals(1, status.getInt("is_created"));
        GameServer.Seen activate = seen("/v3/token/activate_device");
        assertEquals("POST", activate.method);
        assertEquals(storedToken(), sessionToken(activate).getString("player_token"));
        assertNotNull(GameServer.last().cookie("player_session_id"));
        // The last request is a status check that already carries the new session cookie.
        assertEquals("/v1/status", GameServer.last().path);

        GameServer.clear();
        call(l -> FacebookLinkApi.linkFacebook("fb-token", true, l)).ok();
        assertEquals("/v1/facebook_linkage", GameServer.last().path);
    }
}
