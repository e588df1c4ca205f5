/*
 * Applies the session login response. It parses the player ID, active game, settings and server
 * time from the JSON body and stores them through SakashoSystem and SakashoRequest. It then clears
 * every cached response and forwards the unchanged response to the delegate. Parse failures and a
 * missing session ID are reported as INVALID_RESPONSE instead.
 */
package unnamed;

import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.aoitsuru.SakashoLogin;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

final class SessionLoginCallback implements ResponseListener {
  final ResponseListener delegate;

  SessionLoginCallback(ResponseListener delegate) {
    this.delegate = delegate;
  }

  @Override
  public void onSuccess(int responseCode, ResponseHeader[] headers, byte[] responseBody) {

    final String bodyString = TextCodec.decodeUtf8(responseBody);
    SakashoSystem.isDebugEnabled();
    int playerId;
    String gameId;
    JSONObject setting;
    int serverTime;
    try {
      JSONObject result = new JSONObject(bodyString);
      playerId = result.getInt("player_id");
      gameId = result.getString("active_game_id");
      setting = result.getJSONObject("setting");
      // The active game ID is set before the server time is read, so a body missing
      // SAKASHO_CURRENT_DATE_TIME still changes it while an error is reported.
      SakashoSystem.setActiveGameId(gameId);
      serverTime = result.getInt("SAKASHO_CURRENT_DATE_TIME");
    } catch (JSONException e) {
      ResponseSender.sendErrorWithMessage(delegate, ErrorCode.INVALID_RESPONSE,
              "Can't parse response JSON: " + bodyString);
      return;
    }

    SakashoRequest.setPlayerId(playerId);

    // Retrieve player_session_id.
    String sessionId = SakashoRequest.getAuthToken();
    // The session ID comes from SakashoRequest's auth token, not from the JSON body.
    if (sessionId == null) {
      ResponseSender.sendErrorWithMessage(delegate, ErrorCode.INVALID_RESPONSE, "Can't get session id");
      return;
    }

    SakashoSystem.isDebugEnabled();
    SakashoLogin.updateSessionId(sessionId);
    SakashoSystem.setServerTime(serverTime);
    // Clearing the cache stops responses cached under an earlier session from being served after
    // this login.
    ResponseCache.instance.clearAll();
    try {
      // A settings block that fails to apply is ignored, and the login still succeeds.
      SakashoSystem.applySettings(setting);
    } catch (JSONException e) {
      SakashoSystem.isDebugEnabled();
    }

    if (delegate != null) {
      delegate.onSuccess(responseCode, headers, responseBody);
    }
  }

  @Override
  public void onError(int responseCode, String errorCode, byte[] errorBody) {
    if (delegate != null) {
      delegate.onError(responseCode, errorCode, errorBody);
    }
  }

  @Override
  public int getRetryCount() {
    return delegate != null ? delegate.getRetryCount() : 0;
  }
}
