/*
 * Builds player counter requests: reading counter values, listing counter masters, and changing or
 * reading counters for one or many players. Name and array arguments are checked with ArgValidator
 * first; any failure sends INVALID_ARGUMENT to the delegate and stops the method. Reads place
 * their parameters in the path and query, while every update and the multi-get send a JSON body
 * with httpMethod 2 through sendWithPlayerId and CookedResponseDelegate.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayerCounterApi {
    private static final String TAG = PlayerCounterApi.class.getSimpleName();

    private PlayerCounterApi() {
    }

    public static void getCounterValuesForPlayers(String playerCounterMasterName, int[] playerIds, ResponseListener delegate) {
        try {
            ArgValidator.validateString(playerCounterMasterName);
            ArgValidator.validateIntArray(playerIds);
        } catch (IllegalArgumentException e) {
            ResponseSender.sendErrorWithMessage(delegate, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        // The master name is placed into the path as given, and the ids are joined with commas.
        // Example: "coins" with {1,2} gives "/v1/player_counter/masters/coins?player_ids=1,2".
        final String apiPath = "/v1/player_counter/masters/" + playerCounterMasterName + "?player_ids="
                + TextCodec.joinInts(playerIds, ",");
        final SakashoRequest sr = new SakashoRequest();
        sr.apiPath = apiPath;
        sr.sendWithPlayerId(new CookedResponseDelegate(delegate));
    }

    public static void listMasters(Integer label, int pageNumber, int numberPerPage, ResponseListener delegate) {
        StringBuilder sb = new StringBuilder("/v1/player_counter");
        sb.append("/masters").append("?page=").append(pageNumber);
        sb.append("&ipp=").append(numberPerPage);
        // label is optional, and null omits the parameter. Example: label 3, page 1 and 20 per
        // page give "/v1/player_counter/masters?page=1&ipp=20&label=3".
        if (label != null) {
            sb.append("&label=").append(label);
        }

        final SakashoRequest sr = new SakashoRequest();
        sr.apiPath = sb.toString();
        sr.sendWithPlayerId(new CookedResponseDelegate(delegate));
    }

    public static void updateCounter(String playerCounterMasterName, int playerId, int delta, ResponseListener delegate) {
        try {
            ArgValidator.validateString(playerCounterMasterName);
        } catch (IllegalArgumentException e) {
            ResponseSender.sendErrorWithMessage(delegate, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        final StringBuilder sb = new StringBuilder("/v1/player_counter").append("/masters/").append(playerCounterMasterName);

        // Example: playerId 5 and delta -2 give {"player_id":5,"count_delta":-2}; a negative delta
        // is sent as is.
        final JSONObject data = new JSONObject();
        try {
            data.put("player_id", playerId);
            data.put("count_delta", delta);
        } catch (final JSONException e) {
            // 起きない
            ResponseSender.sendDefaultError(delegate, "System error");
            return;
        }

        final SakashoRequest sr = new SakashoRequest();
        sr.apiPath = sb.toString();
        sr.httpMethod = 2;
        sr.requestBody = new CookedRequestBody(data.toString());
        sr.sendWithPlayerId(new CookedResponseDelegate(delegate));
    }

    public static void multiUpdateCounters(CounterUpdateInfo[] updateInfo, ResponseListener delegate) {
        try {
            ArgValidator.validateObjectArray(updateInfo);
        } catch (IllegalArgumentException e) {
            ResponseSender.sendErrorWithMessage(delegate, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        final StringBuilder sb = new StringBuilder().append("/v1/player_counter").append("/multi_update");

        final JSONObject data = new JSONObject();
        final JSONArray infoArray = new JSONArray();

        try {
            // Each element becomes one object in counter_update_info, in array order, with its
            // three fields copied across.
            for (int i = 0; i < updateInfo.length; i++) {
                final CounterUpdateInfo info = updateInfo[i];
                final JSONObject jsonInfo = new JSONObject();
                jsonInfo.put("player_id", info.playerId);
                jsonInfo.put("player_counter_master_name", info.playerCounterMasterName);
                jsonInfo.put("count_delta", info.countDelta);
                infoArray.put(jsonInfo);
            }
            data.put("counter_update_info", infoArray);
        } catch (final JSONException e) {
            // 起きない
            ResponseSender.sendDefaultError(delegate, "System error");
            return;
        }

        final SakashoRequest sr = new SakashoRequest();
        sr.apiPath = sb.toString();
        sr.httpMethod = 2;
        sr.requestBody = new CookedRequestBody(data.toString());
        sr.sendWithPlayerId(new CookedResponseDelegate(delegate));
    }

    public static void multiGetCounters(TargetCounter[] targetCounters, ResponseListener delegate) {
        try {
            ArgValidator.validateObjectArray(targetCounters);
            // Each target's name array is validated too, so one bad entry rejects the whole batch
            // before any JSON is built.
            for (int i = 0; i < targetCounters.length; ++i) {
                ArgValidator.validateStringArray(targetCounters[i].playerCounterMasterNames);
            }
        } catch (IllegalArgumentException e) {
            ResponseSender.sendErrorWithMessage(delegate, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        final StringBuilder sb = new StringBuilder().append("/v1/player_counter").append("/multi_get");

        final JSONObject data = new JSONObject();
        final JSONArray listArray = new JSONArray();

        try {
            for (int i = 0; i < targetCounters.length; i++) {
                final TargetCounter tc = targetCounters[i];
                final JSONObject jsonInfo = new JSONObject();
                // Example: a target for player 5 with names {"a","b"} becomes
                // {"player_id":5,"player_counter_master_names":["a","b"]} inside target_counters.
                jsonInfo.put("player_id", tc.playerId);

                final JSONArray playerCounterMasterNames = new JSONArray();
                for (int j = 0; j < tc.playerCounterMasterNames.length; j++) {
                    playerCounterMasterNames.put(tc.playerCounterMasterNames[j]);
                }
                jsonInfo.put("player_counter_master_names", playerCounterMasterNames);

                listArray.put(jsonInfo);
            }
            data.put("target_counters", listArray);
        } catch (final JSONException e) {
            ResponseSender.sendDefaultError(delegate, "System error");
            return;

        }

        final SakashoRequest sr = new SakashoRequest();
        sr.apiPath = sb.toString();
        // Although it only reads, multi-get sends its targets as a body with httpMethod 2, like
        // the updates.
        sr.httpMethod = 2;
        sr.requestBody = new CookedRequestBody(data.toString());
        sr.sendWithPlayerId(new CookedResponseDelegate(delegate));
    }
}
