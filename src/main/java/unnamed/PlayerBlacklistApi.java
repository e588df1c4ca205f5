/*
 * Reads and edits the player blacklist. Reads only put ints into the path and send with the
 * default httpMethod, with no validation. Adding and removing both go through
 * sendPlayerIdsRequest, which checks the ids and sends them as a JSON body.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayerBlacklistApi {
    private static final String TAG = PlayerBlacklistApi.class.getSimpleName();

    private PlayerBlacklistApi() {
    }

    public static void getBlacklist(int pageNumber, int numberPerPage, ResponseListener delegate) {
        StringBuilder sb = new StringBuilder();
        sb.append("/v1/player_blacklist");
        sb.append("?page=").append(pageNumber);
        // Example: page 2 with 50 per page gives "/v1/player_blacklist?page=2&ipp=50".
        sb.append("&ipp=").append(numberPerPage);

        final SakashoRequest sr = new SakashoRequest();
        sr.apiPath = sb.toString();
        sr.sendWithPlayerId(new CookedResponseDelegate(delegate));
    }

    public static void getBlacklistEntry(int playerId, ResponseListener delegate) {
        final SakashoRequest sr = new SakashoRequest();
        sr.apiPath = "/v1/player_blacklist/" + playerId;
        sr.sendWithPlayerId(new CookedResponseDelegate(delegate));
    }

    public static void checkBlacklisted(int playerId, ResponseListener delegate) {
        final SakashoRequest sr = new SakashoRequest();
        // Example: playerId 9 gives "/v1/player_blacklist/blacklist/9/blacklisted".
        sr.apiPath = "/v1/player_blacklist/blacklist/" + playerId + "/blacklisted";
        sr.sendWithPlayerId(new CookedResponseDelegate(delegate));
    }

    public static void addToBlacklist(int[] playerIds, ResponseListener delegate) {
        sendPlayerIdsRequest(playerIds, "/v1/player_blacklist", 1, delegate);
    }

    public static void removeFromBlacklist(int[] playerIds, ResponseListener delegate) {
        // Removal sends the ids in a body to its own /remove path with httpMethod 2, rather than
        // naming an id in the path.
        sendPlayerIdsRequest(playerIds, "/v1/player_blacklist/remove", 2, delegate);
    }

    /**
     * Shared by add and remove. The two differ only in path and in the value stored in sr.httpMethod. Every
     * failure goes to the delegate as an error and nothing is sent.
     */
    private static void sendPlayerIdsRequest(int[] playerIds, final String apiPath, int httpMethod, ResponseListener delegate) {
        try {
            ArgValidator.validateIntArray(playerIds);
        } catch (IllegalArgumentException e) {
            ResponseSender.sendErrorWithMessage(delegate, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
        // At most 1000 ids per call: 1000 ids are sent, while 1001 are rejected as
        // INVALID_ARGUMENT.
        if (playerIds.length > 1000) {
            ResponseSender.sendErrorWithMessage(delegate, ErrorCode.INVALID_ARGUMENT, null);
        } else {
            // Example: {4,8} give the body {"player_ids":[4,8]}.
            final JSONArray list = new JSONArray();
            for (int playerId : playerIds) {
                list.put(playerId);
            }
            final JSONObject data = new JSONObject();
            try {
                data.put("player_ids", list);
            } catch (JSONException e) {
                ResponseSender.sendErrorWithMessage(delegate, ErrorCode.REQUEST_JSON_ERROR, null);
                return;
            }

            final SakashoRequest sr = new SakashoRequest();
            sr.apiPath = apiPath;
            sr.requestBody = new CookedRequestBody(data.toString());
            sr.httpMethod = httpMethod;
            sr.sendWithPlayerId(new CookedResponseDelegate(delegate));
        }
    }
}
