/*
 * Drives the player account flows: creating a player, logging in with a passphrase or an external
 * account, opening a session, activating a device, and reading or storing the per-game player
 * token and device name. Most flows chain asynchronous listeners. postLoginRequest first runs a
 * status check and then posts the login body. PlayerTokenCallback stores the returned token and
 * calls loginSession, which logs in through SakashoLogin before posting the session request
 * handled by SessionLoginCallback. State is shared through SakashoSystem storage under
 * "SAKASHO_TOKEN_KEY" and "sakasho_random_uuid", which buildPlayerTokens reads back for later
 * requests.
 */
package unnamed;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.aoitsuru.SakashoLogin;
import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionManager {
  static final String TAG = SessionManager.class.getSimpleName();

  /**
   * These are the values StatusCallback reports as "is_created": 2 when the status check finds an
   * existing player, and 0 when it finds none.
   */
  private static int existingPlayerFlag = 2;
  private static int newPlayerFlag = 0;

  private SessionManager() {
  }

  /**
   * Both status methods send the same request and differ only in StatusCallback's
   * keepPreviousData. Here it is false, so an existing player's previous game data is cleared.
   */
  public static void fetchStatus(final ResponseListener delegate) {
    SakashoRequest request = new SakashoRequest();
    request.apiPath = "/v1/status";
    request.sendWithPlayerId(new CookedResponseDelegate(new StatusCallback(delegate, false)));
  }

  /**
   * Passes keepPreviousData true, so an existing player's stored data is kept.
   */
  public static void fetchStatusDetailed(final ResponseListener delegate) {
    SakashoRequest request = new SakashoRequest();
    request.apiPath = "/v1/status";
    request.sendWithPlayerId(new CookedResponseDelegate(new StatusCallback(delegate, true)));
  }

  /**
   * Registers a player under a freshly generated device name. It sends the stored tokens of the
   * games under the current parameter prefix, plus those found with an empty prefix as
   * previous_game_version_info. PlayerTokenCallback later stores this same device name with the
   * returned token.
   */
  public static void createPlayer(final ResponseListener delegate) {
    SakashoSystem.isDebugEnabled();
    String deviceName = SakashoSystem.generateDeviceName();

    JSONObject json = new JSONObject();
    try {
      json.put("device_name", deviceName);
      json.put("player_tokens", buildPlayerTokens(SakashoSystem.getParameterPrefix()));

      json.put("previous_game_version_info", buildPlayerTokens(""));
    } catch (JSONException e) {
      ResponseSender.sendDefaultError(delegate, "Can't build json object: " + e.getMessage());
      return;
    }

    SakashoRequest request = new SakashoRequest();
    request.apiPath = "/v1/token/player";
    // withActiveGameId and withDeviceData return the request to use, so each result is reassigned.
    request = request.withActiveGameId(SakashoSystem.getActiveGameId());
    request = request.withDeviceData(true);
    request.httpMethod = 1;
    request.requestBody = new CookedRequestBody(json.toString());

    request.send(new PlayerTokenCallback(delegate, deviceName));
  }

  /**
   * Opens a session in two steps. SakashoLogin.login runs first, and only after it succeeds is a
   * request sent to /v3/token/session carrying the stored player tokens; SessionLoginCallback
   * applies the response. A failure of the first step goes to the delegate unchanged.
   */
  public static void loginSession(final ResponseListener delegate) {
    SakashoSystem.isDebugEnabled();
    SakashoLogin.login(new ResponseListener() {
      @Override
      public void onSuccess(int responseCode, ResponseHeader[] headers, byte[] responseBody) {
        JSONObject json = new JSONObject();
        try {
          json.put("player_tokens", buildPlayerTokens(SakashoSystem.getParameterPrefix()));
        } catch (JSONException e) {
          ResponseSender.sendDefaultError(delegate, "Can't build json object: " + e.getMessage());
          return;
        }

        SakashoRequest request = new SakashoRequest();
        request.apiPath = "/v3/token/session";
        request = request.withActiveGameId(SakashoSystem.getActiveGameId());
        request = request.withDeviceData(true);
        request.httpMethod = 1;
        request.requestBody = new CookedRequestBody(json.toString());

        request.send(new SessionLoginCallback(delegate));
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
    });
  }

  /**
   * Builds the passphrase login body; postLoginRequest adds device_name and player_tokens before
   * sending it.
   */
  public static void loginWithPassphrase(final int playerID, final String passphrase,
                                         final boolean keepOtherPlayerDevices,
                                         final ResponseListener delegate) {
    try {
      JSONObject json = new JSONObject();
      json.put("passphrase", passphrase);
      json.put("original_player_id", playerID);
      json.put("keep_other_player_devices", keepOtherPlayerDevices);
      postLoginRequest(json, "/v1/token/passphrase_with_player_id", delegate);
    } catch (JSONException e) {
      ResponseSender.sendDefaultError(delegate, "Can't build json object: " + e.getMessage());
    }
  }

  public static void loginWithFacebook(final String accessToken,
                                       final boolean keepOtherPlayerDevices,
                                       final ResponseListener delegate) {
    try {
      JSONObject json = new JSONObject();
      json.put("access_token", accessToken);
      json.put("keep_other_player_devices", keepOtherPlayerDevices);
      postLoginRequest(json, "/v1/token/facebook", delegate);
    } catch (JSONException e) {
      ResponseSender.sendDefaultError(delegate, "Can't build json object: " + e.getMessage());
    }
  }

  /**
   * No request is built here; the whole flow is handed to TwitterLinkManager.
   */
  public static void loginWithExternalAccount(final boolean keepOtherPlayerDevices,
                                              final ResponseListener delegate) {
    TwitterLinkManager.startCreatePlayerWithTwitter(keepOtherPlayerDevices, delegate);
  }

  /**
   * Takes a prepared body and sends it to the Twitter token path through postLoginRequest, which
   * adds keys to this same JSONObject.
   */
  public static void loginWithTwitter(final JSONObject requestBody,
                                      final ResponseListener delegate) {
    SakashoSystem.isDebugEnabled();
    postLoginRequest(requestBody, "/v1/token/twitter", delegate);
  }

  /**
   * No request is built here; the flow is handed to LineLinkage.
   */
  public static void loginWithLineAccount(final boolean keepOtherPlayerDevices,
                                          final ResponseListener delegate) {
    LineLinkage.authenticateForCreate(keepOtherPlayerDevices, delegate);
  }

  public static void loginWithLine(final JSONObject requestBody, final ResponseListener delegate) {
    SakashoSystem.isDebugEnabled();
    postLoginRequest(requestBody, "/v1/token/line", delegate);
  }

  /**
   * No request is built here; the flow is handed to FacebookApi's browser login.
   */
  public static void loginWithFacebookAccount(final boolean keepOtherPlayerDevices,
                                              final ResponseListener delegate) {
    FacebookApi.startLoginWithBrowser(keepOtherPlayerDevices, delegate);
  }

  public static void loginWithFacebookV2(final JSONObject requestBody,
                                         final ResponseListener delegate) {
    SakashoSystem.isDebugEnabled();
    postLoginRequest(requestBody, "/v2/token/facebook", delegate);
  }

  /**
   * Shared tail of the login methods: it runs fetchStatus first and sends the login only when the
   * status step reports success. fetchStatus uses StatusCallback with keepPreviousData false. As a
   * result, an existing-player status arrives here as a success after the previous game's data has
   * been cleared, and a no-player status also arrives as a success.
   */
  private static void postLoginRequest(final JSONObject requestBody, final String path,
                                       final ResponseListener delegate) {
    try {
      if (!(requestBody.toString() != null)) {
        throw new IllegalArgumentException("string validate error, string is null");
      }
    } catch (IllegalArgumentException e) {
      ResponseSender.sendErrorWithMessage(delegate, ErrorCode.INVALID_ARGUMENT, null);
      return;
    }
    fetchStatus(new ResponseListener() {
      @Override
      public void onSuccess(int responseCode, ResponseHeader[] headers, byte[] responseBody) {
        SakashoSystem.isDebugEnabled();

        String deviceGuid = null;
        // The stored device name is reused when preferences are available. Otherwise, or when
        // nothing is stored, a new name is generated.
        if (SakashoSystem.getPreferences() != null) {
          deviceGuid = SakashoSystem.getString("sakasho_random_uuid");
        }
        if (deviceGuid == null) {
          deviceGuid = SakashoSystem.generateDeviceName();
        }

        try {
          // put replaces same-named keys, so any device_name or player_tokens the caller set are
          // overwritten, and the caller's object is changed in place.
          requestBody.put("device_name", deviceGuid);
          requestBody.put("player_tokens", buildPlayerTokens(SakashoSystem.getParameterPrefix()));
        } catch (JSONException e) {
          ResponseSender.sendDefaultError(delegate, "Can't build json object: " + e.getMessage());
          return;
        }

        SakashoRequest request = new SakashoRequest();
        request.apiPath = path;
        request = request.withActiveGameId(SakashoSystem.getActiveGameId());
        request = request.withDeviceData(true);
        request.httpMethod = 2;
        request.requestBody = new CookedRequestBody(requestBody.toString());

        // PlayerTokenCallback receives the device name chosen here, so the name sent matches the
        // name later stored.
        request.send(new PlayerTokenCallback(delegate, deviceGuid));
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
    });
  }

  /**
   * Returns one entry for each game ID under the prefix that has both a stored token and a stored
   * device name. A game missing either one is skipped, so the array may be empty.
   */
  private static JSONArray buildPlayerTokens(String parameterPrefix) throws JSONException {
    JSONArray retVal = new JSONArray();
    for (String gameId : SakashoSystem.getGameIds(parameterPrefix)) {
      String playerToken = SakashoSystem.getGameString(gameId, "SAKASHO_TOKEN_KEY");
      String deviceGuid = SakashoSystem.getGameString(gameId, "sakasho_random_uuid");
      SakashoSystem.isDebugEnabled();
      if (playerToken == null) {
        continue;
      }
      if (deviceGuid == null) {
        continue;
      }

      JSONObject playerTokenObject = new JSONObject();
      playerTokenObject.put("game_id", gameId);
      playerTokenObject.put("player_token", playerToken);
      playerTokenObject.put("device_name", deviceGuid);

      retVal.put(playerTokenObject);
    }
    return retVal;
  }

  /**
   * Copies the token and device name into ".backup" keys, then removes the originals. If a copy
   * fails, the originals stay in place and false is returned. When the removal step is reached,
   * both removals are attempted, and a failure of either also returns false.
   */
  public static boolean moveKeysToBackup(String parameterPrefix) {
    boolean success = true;

    // An existing backup is kept and not overwritten.
    if (SakashoSystem.getGameString(parameterPrefix, "SAKASHO_TOKEN_KEY.backup") == null
            && SakashoSystem.getGameString(parameterPrefix, "sakasho_random_uuid.backup") == null) {
      String token = SakashoSystem.getGameString(parameterPrefix, "SAKASHO_TOKEN_KEY");
      if (!SakashoSystem.putGameString(parameterPrefix, "SAKASHO_TOKEN_KEY.backup", token)) {
        success = false;
      }
      String deviceName = SakashoSystem.getGameString(parameterPrefix, "sakasho_random_uuid");
      if (!SakashoSystem.putGameString(parameterPrefix,
              "sakasho_random_uuid.backup",
              deviceName)) {
        success = false;
      }
    }
    if (!success) {
      return false;
    }

    if (!SakashoSystem.removeGameString(parameterPrefix, "SAKASHO_TOKEN_KEY")) {
      success = false;
    }
    if (!SakashoSystem.removeGameString(parameterPrefix, "sakasho_random_uuid")) {
      success = false;
    }

    return success;
  }

  /**
   * Resets the session, then logs in again while ignoring the outcome and reporting a retry count
   * of 0.
   */
  public static void clearLoginSession() {
    SakashoSystem.resetSession();

    SakashoSystem.isDebugEnabled();
    SakashoLogin.login(new ResponseListener() {
      @Override
      public void onSuccess(int responseCode, ResponseHeader[] headers, byte[] responseBody) {
        // nop
      }

      @Override
      public void onError(int responseCode, String errorCode, byte[] errorBody) {
        // nop
      }

      @Override
      public int getRetryCount() {
        return 0;
      }
    });
  }

  /**
   * Answers synchronously without a request. The delegate gets status 200, no headers, and a body
   * such as {"device_name":null} when no name is stored.
   */
  public static void getDeviceName(String parameterPrefix, final ResponseListener delegate) {
    Object deviceName = SakashoSystem.getGameString(parameterPrefix, "sakasho_random_uuid");
    if (deviceName == null) {
      // JSONObject.NULL keeps the key in the output, whereas putting a plain null would leave it
      // out.
      deviceName = JSONObject.NULL;
    }

    try {
      JSONObject result = new JSONObject();
      result.put("device_name", deviceName);
      delegate.onSuccess(200, new ResponseHeader[0], TextCodec.encodeUtf8(result.toString()));
    } catch (JSONException e) {
      ResponseSender.sendErrorWithMessage(delegate, ErrorCode.JSON_ERROR, null);
    }
  }

  /**
   * Same shape as getDeviceName, but under the key user_token.
   */
  public static void getUserToken(String parameterPrefix, final ResponseListener delegate) {
    Object userToken = SakashoSystem.getGameString(parameterPrefix, "SAKASHO_TOKEN_KEY");
    if (userToken == null) {
      userToken = JSONObject.NULL;
    }

    try {
      JSONObject result = new JSONObject();
      result.put("user_token", userToken);
      delegate.onSuccess(200, new ResponseHeader[0], TextCodec.encodeUtf8(result.toString()));
    } catch (JSONException e) {
      ResponseSender.sendErrorWithMessage(delegate, ErrorCode.JSON_ERROR, null);
    }
  }

  /**
   * Writes under the given prefix, unlike PlayerTokenCallback, which stores with putString and no
   * prefix.
   */
  public static void storeDeviceName(final String deviceName, String parameterPrefix) {
    SakashoSystem.putGameString(parameterPrefix, "sakasho_random_uuid", deviceName);
  }

  public static void storeUserToken(final String userToken, String parameterPrefix) {
    SakashoSystem.putGameString(parameterPrefix, "SAKASHO_TOKEN_KEY", userToken);
  }

  /**
   * Activates the device through a chain: DeviceActivator.prepare, SakashoLogin.login, a request
   * to /v3/token/activate_device with the stored player tokens, then a status check. The delegate
   * gets the status response, not the activation response. A failure of the first login step is
   * not passed on to the delegate.
   */
  public static void activateDevice(final ResponseListener delegate) {
    SakashoSystem.isDebugEnabled();
    DeviceActivator.prepare();

    SakashoLogin.login(new ResponseListener() {
      @Override
      public void onSuccess(int responseCode, ResponseHeader[] headers, byte[] responseBody) {
        JSONObject json = new JSONObject();
        try {
          json.put("player_tokens", buildPlayerTokens(SakashoSystem.getParameterPrefix()));
        } catch (JSONException e) {
          ResponseSender.sendDefaultError(delegate, "Can't build json object: " + e.getMessage());
          return;
        }

        SakashoRequest request = new SakashoRequest();
        request.apiPath = "/v3/token/activate_device";
        request = request.withActiveGameId(SakashoSystem.getActiveGameId());
        request = request.withDeviceData(true);
        request.httpMethod = 1;
        request.requestBody = new CookedRequestBody(json.toString());

        request.send(new ResponseListener() {
          @Override
          public void onSuccess(int responseCode, ResponseHeader[] headers, byte[] responseBody) {
            // The status check runs with keepPreviousData false, so if it reports an existing
            // player, that game's previous data is cleared before the delegate is called.
            fetchStatus(new ResponseListener() {
              @Override
              public void onSuccess(int responseCode, ResponseHeader[] headers,
                                    byte[] responseBody) {
                DeviceActivator.prepare();
                delegate.onSuccess(responseCode, headers, responseBody);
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
            });
          }

          @Override
          public void onError(int responseCode, String errorCode, byte[] errorBody) {
            delegate.onError(responseCode, errorCode, errorBody);
          }

          @Override
          public int getRetryCount() {
            return delegate.getRetryCount();
          }
        });
      }

      @Override
      public void onError(int responseCode, String errorCode, byte[] errorBody) {
        // nop
      }

      @Override
      public int getRetryCount() {
        return 0;
      }
    });
  }

  /**
   * Turns status-check errors about the player's state into answers. A generic status failure is
   * first mapped by its message to a specific error. PLAYER_EXISTS or NO_PLAYER then becomes a 200
   * success whose body keeps only SAKASHO_ keys plus is_created. Other errors reach the delegate,
   * carrying the mapped code and status if a mapping applied.
   */
  static final class StatusCallback implements ResponseListener {
    private ResponseListener delegate;
    private boolean keepPreviousData;

    public StatusCallback(final ResponseListener delegate, boolean keepPreviousData) {
      this.delegate = delegate;
      this.keepPreviousData = keepPreviousData;
    }

    @Override
    public void onSuccess(int responseCode, ResponseHeader[] headers, byte[] responseBody) {
      if (delegate != null) {
        delegate.onSuccess(responseCode, headers, responseBody);
      }
    }

    @Override
    public void onError(int responseCode, String errorCode, byte[] errorBody) {
      if (delegate != null) {
        errorCode = ErrorResponses.extractErrorCode(errorCode, errorBody);
        JSONObject errorDetail = ErrorResponses.extractErrorDetail(errorBody);

        if (errorCode.equals(ErrorCode.STATUS_CHECK_FAILED.code)) {
          // The "message" field tells which status error this is.
          String reason = JsonHelper.getStringOrDefault(errorDetail, "message", null);
          // The message is checked against three codes in order: a message equal to NO_PLAYER's
          // code maps to NO_PLAYER, and any other unmatched message, null included, maps to
          // UNEXPECTED_STATUS_MESSAGE.
          ErrorCode mappedError = ErrorCode.PLAYER_EXISTS;
          if (!mappedError.code.equals(reason)) {
            mappedError = ErrorCode.NO_PLAYER;
            if (!mappedError.code.equals(reason)) {
              mappedError = ErrorCode.PLAYER_STATUS_ERROR;
              if (!mappedError.code.equals(reason)) {
                mappedError = ErrorCode.UNEXPECTED_STATUS_MESSAGE;
              }
            }
          }
          // The mapped error's statusCode replaces the received response code.
          responseCode = mappedError.statusCode;
          errorCode = mappedError.code;
        }

        if (errorCode.equals(ErrorCode.PLAYER_EXISTS.code)
                || errorCode.equals(ErrorCode.NO_PLAYER.code)) {
          int isCreated;
          if (errorCode.equals(ErrorCode.PLAYER_EXISTS.code)) {
            isCreated = existingPlayerFlag;
            String previousGameId =
                    JsonHelper.getStringOrDefault(errorDetail, "active_game_id", null);

            // An existing player without active_game_id in the error detail is treated as a
            // malformed response.
            if (previousGameId == null) {
              ResponseSender.sendErrorWithMessage(delegate, ErrorCode.INVALID_RESPONSE,
                      "Illegal JSON response: " +
                              TextCodec.decodeUtf8(errorBody));
              return;
            }

            // With keepPreviousData false, the previous game's stored player data is cleared. If
            // that fails, the delegate gets an error instead of the success.
            if (!keepPreviousData) {
              if (!SakashoSystem.clearPlayerData(previousGameId)) {
                ResponseSender.sendDefaultError(delegate, "Unable to delete previous user's data");
                return;
              }
            }
          } else {
            isCreated = newPlayerFlag;
          }

          sendFilteredResponse(errorBody, isCreated);

          return;
        }
        delegate.onError(responseCode, errorCode, errorBody);
      }
    }

    @Override
    public int getRetryCount() {
      return delegate != null ? delegate.getRetryCount() : 0;
    }

    /**
     * Rebuilds the error body as a success body by removing every top-level key that does not
     * start with SAKASHO_ and adding is_created. For example,
     * {"message":"x","SAKASHO_CURRENT_DATE_TIME":5} for a new player becomes
     * {"SAKASHO_CURRENT_DATE_TIME":5,"is_created":0}.
     */
    private void sendFilteredResponse(byte[] errorBody, int isCreated) {
      final String errorBodyString = TextCodec.decodeUtf8(errorBody);
      try {
        JSONObject result = new JSONObject(errorBodyString);
        // names() returns a separate array, so removing keys during the loop does not disturb the
        // iteration.
        JSONArray array = result.names();
        for (int i = 0; i < array.length(); ++i) {
          String key = array.getString(i);
          if (key.startsWith("SAKASHO_")) {
            continue;
          }
          result.remove(key);
        }
        result.put("is_created", isCreated);

        delegate.onSuccess(200, new ResponseHeader[0], TextCodec.encodeUtf8(result.toString()));
      } catch (JSONException e) {
        ResponseSender.sendErrorWithMessage(delegate, ErrorCode.INVALID_RESPONSE,
                "Can't create JSON: " + errorBodyString);
      }
    }
  }

  /**
   * Handles a response that issues a player token. It sets the active game, clears that game's old
   * player data and stores the token and device name. It then opens a session through loginSession
   * and passes the delegate the session response filtered by KEPT_KEYS.
   */
  static final class PlayerTokenCallback implements ResponseListener {
    private static final Set<String> KEPT_KEYS =
            Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
                    "player_id",
                    "player_account_status")));

    private ResponseListener delegate;
    private String deviceName;

    public PlayerTokenCallback(final ResponseListener delegate, final String deviceName) {
      this.delegate = delegate;
      this.deviceName = deviceName;
    }

    @Override
    public void onSuccess(int responseCode, ResponseHeader[] headers, byte[] responseBody) {
      final String bodyString = TextCodec.decodeUtf8(responseBody);
      SakashoSystem.isDebugEnabled();
      String playerToken;
      String activeGameId;
      try {
        JSONObject result = new JSONObject(bodyString);
        playerToken = result.getString("player_token");
        activeGameId = result.getString("active_game_id");
      } catch (JSONException e) {
        ResponseSender.sendErrorWithMessage(delegate, ErrorCode.INVALID_RESPONSE,
                "Can't parse response JSON: " + bodyString);
        return;
      }

      // The active game ID is set before the old data is cleared, and it stays set even if a later
      // step fails.
      SakashoSystem.setActiveGameId(activeGameId);
      // Delete previous user's data.
      if (!SakashoSystem.clearPlayerData(activeGameId)) {
        ResponseSender.sendDefaultError(delegate, "Can't clear old player values");
        return;
      }

      // Store player token, device name.
      if (!(SakashoSystem.putString("SAKASHO_TOKEN_KEY", playerToken) &&
              SakashoSystem.putString("sakasho_random_uuid", deviceName))) {
        // Reached when either write fails. && skips the device-name write after a failed token
        // write, and both keys are removed so a half-written pair is not kept.
        SakashoSystem.removeString("SAKASHO_TOKEN_KEY");
        SakashoSystem.removeString("sakasho_random_uuid");
        ResponseSender.sendDefaultError(delegate,
                "Can't store player token or device name: " +
                        playerToken + ", " + deviceName);
        return;
      }

      // The session is opened only after the new token and device name have been stored.
      loginSession(new ResponseListener() {
        @Override
        public void onSuccess(int responseCode, ResponseHeader[] headers, byte[] responseBody) {
          if (delegate != null) {
            final String responseBodyString = TextCodec.decodeUtf8(responseBody);
            try {
              JSONObject json = new JSONObject(responseBodyString);
              // Filtering uses KEPT_KEYS, and a session body that is not JSON yields an error
              // instead of the raw response.
              json = JsonHelper.filterParams(json, KEPT_KEYS, true);
              delegate.onSuccess(responseCode, headers,
                      TextCodec.encodeUtf8(json.toString()));
            } catch (JSONException e) {
              ResponseSender.sendDefaultError(delegate,
                      "Can't parse response json: " + responseBodyString);
            }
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
      });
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
}
