/*
 * Wraps the friend and friend-request endpoints. Each static method builds a path under
 * /v1/friends, /v1/friend_requests or /v1/player, adds a JSON body when it sets a value, picks a
 * method code and sends one SakashoRequest whose result reaches the listener through a
 * CookedResponseDelegate. Methods that take id arrays validate them first and report
 * INVALID_ARGUMENT to the listener without sending. Single int ids and paging numbers are used as
 * given. Nothing is stored between calls.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

public final class FriendApi {
	
	public static void getFriends(int page, int ipp, final ResponseListener listener) {
		final StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append("/v1/friends");
    	// page=1 and ipp=50 give /v1/friends?page=1&ipp=50.
    	urlBuilder.append("?page=").append(page);
    	urlBuilder.append("&ipp=").append(ipp);
		
		final SakashoRequest req = new SakashoRequest();
		req.apiPath = urlBuilder.toString();
		req.send(new CookedResponseDelegate(listener));
	}
	
	public static void sendFriendRequest(int playerId, boolean autoAcceptation, final ResponseListener listener) {
		final StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append("/v1/friend_requests");
		{
			// playerId 42 with autoAcceptation gives /v1/friend_requests/42?auto_acception=true;
			// without it the query is left off entirely rather than sent as false.
			urlBuilder.append("/" + playerId);
			if (autoAcceptation) {
				urlBuilder.append("?auto_acception=true");
			}
		}
		
		final SakashoRequest req = new SakashoRequest();
		req.apiPath = urlBuilder.toString();
		// Sending uses method code 1; accept, refuse, block and unblock use code 2 on subpaths of
		// the same id.
		req.httpMethod = 1;
		req.send(new CookedResponseDelegate(listener));
	}
	
	public static void getReceivedFriendRequests(int page, int ipp, final ResponseListener listener) {
		final StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append("/v1/friend_requests");
		{
			// received_request, sent_request and blocked_request are sibling subpaths under
			// /v1/friend_requests, and each is paged the same way.
			urlBuilder.append("/received_request");
		}
    	urlBuilder.append("?page=").append(page);
    	urlBuilder.append("&ipp=").append(ipp);
		
		final SakashoRequest req = new SakashoRequest();
		req.apiPath = urlBuilder.toString();
		req.send(new CookedResponseDelegate(listener));
	}
	
	public static void getSentFriendRequests(int page, int ipp, final ResponseListener listener) {
		final StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append("/v1/friend_requests");
		{
			urlBuilder.append("/sent_request");
		}
    	urlBuilder.append("?page=").append(page);
    	urlBuilder.append("&ipp=").append(ipp);
		
		final SakashoRequest req = new SakashoRequest();
		req.apiPath = urlBuilder.toString();
		req.send(new CookedResponseDelegate(listener));
	}
	
	public static void acceptFriendRequest(int playerId, final ResponseListener listener) {
		final StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append("/v1/friend_requests");
		{
			urlBuilder.append("/" + playerId);
			urlBuilder.append("/acception");
		}
		
		final SakashoRequest req = new SakashoRequest();
		req.apiPath = urlBuilder.toString();
		// Accept, refuse, block and unblock differ only in the last path segment; all four use
		// method code 2 and send no body.
		req.httpMethod = 2;
		req.send(new CookedResponseDelegate(listener));
	}
	
	public static void refuseFriendRequest(int playerId, final ResponseListener listener) {
		final StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append("/v1/friend_requests");
		{
			urlBuilder.append("/" + playerId);
			urlBuilder.append("/refusal");
		}
		
		final SakashoRequest req = new SakashoRequest();
		req.apiPath = urlBuilder.toString();
		req.httpMethod = 2;
		req.send(new CookedResponseDelegate(listener));
	}
	
	public static void blockFriend(int playerId, final ResponseListener listener) {
		final StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append("/v1/friend_requests");
		{
			urlBuilder.append("/" + playerId);
			urlBuilder.append("/block");
		}
		
		final SakashoRequest req = new SakashoRequest();
		req.apiPath = urlBuilder.toString();
		req.httpMethod = 2;
		req.send(new CookedResponseDelegate(listener));
	}
	
	public static void unblockFriend(int playerId, final ResponseListener listener) {
		final StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append("/v1/friend_requests");
		{
			urlBuilder.append("/" + playerId);
			urlBuilder.append("/unblock");
		}
		
		final SakashoRequest req = new SakashoRequest();
		req.apiPath = urlBuilder.toString();
		req.httpMethod = 2;
		req.send(new CookedResponseDelegate(listener));
	}
	
	public static void removeFriend(int playerId, final ResponseListener listener) {
		final StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append("/v1/friends/").append(playerId);
		
		final SakashoRequest req = new SakashoRequest();
		req.apiPath = urlBuilder.toString();
		// Removing a friend uses method code 3 on /v1/friends/{id}, while cancelFriendRequest uses
		// the same code on /v1/friend_requests/{id}.
		req.httpMethod = 3;
		req.send(new CookedResponseDelegate(listener));
	}
	
	public static void cancelFriendRequest(int playerId, final ResponseListener listener) {
		final StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append("/v1/friend_requests/").append(playerId);
		
		final SakashoRequest req = new SakashoRequest();
		req.apiPath = urlBuilder.toString();
		req.httpMethod = 3;
		req.send(new CookedResponseDelegate(listener));
	}
	
	public static void setFriendLimit(int limit, final ResponseListener listener) {
		final StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append("/v1/friends/limit");
		
		final JSONObject content = new JSONObject();
		try {
			// The limit is sent as given, with no range check before the request.
			content.put("friend_limit", limit);
		} catch (JSONException e) {
			// A JSON failure is reported as a default error carrying the exception message.
			ResponseSender.sendDefaultError(listener, e.getMessage());
			return;
		}
		
		final SakashoRequest req = new SakashoRequest();
		req.apiPath = urlBuilder.toString();
		req.httpMethod = 2;
		req.requestBody = new CookedRequestBody(content.toString());
		req.send(new CookedResponseDelegate(listener));
	}
	
	public static void getFriendLimit(final ResponseListener listener) {
		final StringBuilder urlBuilder = new StringBuilder();
		// Reads the same /v1/friends/limit path that setFriendLimit writes with method code 2.
		urlBuilder.append("/v1/friends/limit");
		
		final SakashoRequest req = new SakashoRequest();
		req.apiPath = urlBuilder.toString();
		req.send(new CookedResponseDelegate(listener));
	}
	
	public static void getBlockedUsers(int page, int ipp, final ResponseListener listener) {
		final StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append("/v1/friend_requests");
		{
			urlBuilder.append("/blocked_request");
		}
    	urlBuilder.append("?page=").append(page);
    	urlBuilder.append("&ipp=").append(ipp);
		
		final SakashoRequest req = new SakashoRequest();
		req.apiPath = urlBuilder.toString();
		req.send(new CookedResponseDelegate(listener));
	}
	
	public static void setFavoriteFriends(int[] friendIds, int favorite, final ResponseListener listener) {
		if (friendIds == null) {
			// A null array is replaced by an empty one before validation, so null and empty input
			// get the same result from ArgValidator.
			friendIds = new int[0];
		}
		final StringBuilder urlBuilder = new StringBuilder();
		{
			try {
				ArgValidator.validateIntArray(friendIds);
			} catch (IllegalArgumentException e) {
				ResponseSender.sendErrorWithMessage(listener, ErrorCode.INVALID_ARGUMENT, null);
				return;
			}

			urlBuilder.append("/v1/friends");
			// The ids are joined by TextCodec.joinInts with a comma separator into one path
			// segment, so a single request carries every listed id.
			urlBuilder.append("/").append(TextCodec.joinInts(friendIds, ","));
			urlBuilder.append("/favorite");
		}
		
		final JSONObject content = new JSONObject();
		try {
			// favorite is sent as the given int; this code does not restrict it to particular
			// values.
			content.put("favorite", favorite);
		} catch (JSONException e) {
			ResponseSender.sendDefaultError(listener, e.getMessage());
			return;
		}
		
		final SakashoRequest req = new SakashoRequest();
		req.apiPath = urlBuilder.toString();
		req.httpMethod = 2;
		req.requestBody = new CookedRequestBody(content.toString());
		req.send(new CookedResponseDelegate(listener));
	}
	
	public static void refuseFriendRequests(int[] playerIds, final ResponseListener listener) {
		final StringBuilder urlBuilder = new StringBuilder();
		{
			try {
				// Unlike setFavoriteFriends, a null array is not replaced here, so it reaches
				// ArgValidator as null.
				ArgValidator.validateIntArray(playerIds);
			} catch (IllegalArgumentException e) {
				ResponseSender.sendErrorWithMessage(listener, ErrorCode.INVALID_ARGUMENT, null);
				return;
			}

			urlBuilder.append("/v1/friend_requests");
			urlBuilder.append("/").append(TextCodec.joinInts(playerIds, ","));
			// Batch form of refuseFriendRequest: the same /refusal suffix follows a comma-joined
			// id list.
			urlBuilder.append("/refusal");
		}
		
		final SakashoRequest req = new SakashoRequest();
		req.apiPath = urlBuilder.toString();
		req.httpMethod = 2;
		req.send(new CookedResponseDelegate(listener));
	}

    public static void saveFriendLimit(final String[] playerIds
                                     , final String playerSavedData
                                     , final boolean overwrite
                                     , final int friendLimit
                                     , final ResponseListener listener) {

        try {
            // Only playerIds is validated here; playerSavedData is checked by the JSON parse
            // below.
            ArgValidator.validateStringArray(playerIds);
        } catch (IllegalArgumentException e) {
            ResponseSender.sendErrorWithMessage(listener, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        final StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append("/v1/player/").append(EncodingUtils.joinUrlEncoded(playerIds, ","));
        urlBuilder.append("/").append("friends").append("/").append("limit");
        // dont_delete=true is always appended, so player id 7 gives
        // /v1/player/7/friends/limit?dont_delete=true.
        urlBuilder.append("?dont_delete=true");

        JSONObject playerSavedDataObj;
        try {
            playerSavedDataObj = new JSONObject(playerSavedData);
        } catch (JSONException e) {
            // Malformed save data is reported here as INVALID_JSON_DATA, while saveAchievementData
            // reports the same case as INVALID_ARGUMENT.
            ResponseSender.sendErrorWithMessage(listener, ErrorCode.INVALID_JSON_DATA, null);
            return;
        }
        final JSONObject content = new JSONObject();
        try {
            content.put("friend_limit", friendLimit);
            content.put("player_saved_data", playerSavedDataObj);
        } catch (JSONException e) {
            ResponseSender.sendDefaultError(listener, e.getMessage());
            return;
        }

        final SakashoRequest req = new SakashoRequest();
        req.apiPath = urlBuilder.toString();
        // overwrite true picks method code 2 and false picks 4, the same mapping as
        // saveAchievementData.
        req.httpMethod = overwrite ? 2 : 4;
        req.requestBody = new CookedRequestBody(content.toString());
        req.send(new CookedResponseDelegate(listener));
    }
}
