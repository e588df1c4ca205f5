/*
 * Reports login success when the current game's store holds a player token and failure otherwise,
 * without any network call; it also keeps the session id that updateSessionId replaces.
 */
package jp.obtarel.sakasho.core.aoitsuru;

import jp.obtarel.sakasho.core.SakashoSystem;

import unnamed.ErrorCode;
import unnamed.ResponseHeader;
import unnamed.ResponseListener;
import unnamed.ResponseSender;
import unnamed.TextCodec;

/**
 * The first step of a session login: the player must have a stored token. Keeps the session id
 * of the current login.
 */
public class SakashoLogin {
    private static String sessionId = "";

    public static void login(ResponseListener listener) {
        // The token is read under the active game id when one is set, so switching games can turn
        // a success into LOGIN_FAILED.
        if (SakashoSystem.getString("SAKASHO_TOKEN_KEY") == null) {
            ResponseSender.sendErrorWithMessage(listener, ErrorCode.LOGIN_FAILED, "No player token is stored");
            return;
        }
        listener.onSuccess(200, new ResponseHeader[0], TextCodec.EMPTY_JSON_BYTES);
    }

    public static void updateSessionId(String newSessionId) {
        SakashoSystem.isDebugEnabled();
        new StringBuilder("session id: ").append(sessionId).append(" -> ").append(newSessionId);
        sessionId = newSessionId;
    }
}
