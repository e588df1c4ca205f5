/*
 * Turns achievement calls into SakashoRequest objects. Each static method checks its arguments,
 * builds an API path and, for writes, a JSON body, then sends the request with a
 * CookedResponseDelegate that wraps the caller's listener. A bad argument is reported to the
 * listener as INVALID_ARGUMENT and a JSON build failure as a default error; in both cases the
 * method returns without sending anything. No state is kept between calls, and results arrive only
 * through the listener.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AchievementApi2 {

	private static final String TAG = AchievementApi2.class.getSimpleName();

	private AchievementApi2() {}

	/**
	 * 対象プレイヤーの全ての実績を取得します。
	 * @param listener 結果を受け取るリスナ
	 */
	public static void getAchievements(final ResponseListener listener) {

		SakashoRequest req = new SakashoRequest();
		req.apiPath = "/v1/achievements";
		// No body and no httpMethod are set, so the request goes out with whatever method
		// SakashoRequest has by default.
		req.send(new CookedResponseDelegate(listener));
	}

	/**
	 * 対象プレイヤーの任意の実績を取得します。
	 * @param keys 取得対象のAchievementKey。
	 * @param listener 結果を受け取るリスナ
	 */
	public static void getAchievementsByKeys(final String[] keys, final ResponseListener listener) {

		try {
			// Validation comes before URL building, so rejected keys reach the listener once as
			// INVALID_ARGUMENT and no request is sent.
			ArgValidator.validateStringArray(keys);
		} catch (IllegalArgumentException e) {
			ResponseSender.sendErrorWithMessage(listener, ErrorCode.INVALID_ARGUMENT, null);
			return;
		}

		final StringBuilder urlBuilder = new StringBuilder();
		// The keys go into the path, not the query, as one segment joined with a comma separator
		// by EncodingUtils.joinUrlEncoded.
		urlBuilder.append("/v1/achievements/").append(EncodingUtils.joinUrlEncoded(keys, ","));

		final SakashoRequest req = new SakashoRequest();
		req.apiPath = urlBuilder.toString();
		req.send(new CookedResponseDelegate(listener));
	}

	/**
	 * 対象プレイヤーの任意の実績をアンロックします。
	 * @param keys アンロック対象のAchievementKey。
	 * @param listener 結果を受け取るリスナ
	 */
	public static void unlockAchievements(String[] keys, final ResponseListener listener) {

		try {
			ArgValidator.validateStringArray(keys);
		} catch (IllegalArgumentException e) {
			ResponseSender.sendErrorWithMessage(listener, ErrorCode.INVALID_ARGUMENT, null);
			return;
		}
		
		final JSONObject content = new JSONObject();
		try {
			final JSONArray keysArray = new JSONArray();
			// Keys are copied in order into a JSON array, so keys a and b give a body of
			// {"keys":["a","b"]}.
			for (int i = 0; i < keys.length; ++i) {
				keysArray.put(keys[i]);
			}
			content.put("keys", keysArray);
		} catch (JSONException e) {
			ResponseSender.sendDefaultError(listener, "Can't make JSON.");
			return;
		}
		
		final SakashoRequest req = new SakashoRequest();
		req.apiPath = "/v1/achievements";
		// Same path as getAchievements; only method code 1 and the body set unlock apart from
		// fetch.
		req.httpMethod = 1;
		req.requestBody = new CookedRequestBody(content.toString());
		req.send(new CookedResponseDelegate(listener));
	}
	
    /**
     * プレイヤーセーブデータと共に実績を保存します。
	 * @param achievementKeys 実績のAchievementKeyのリスト。
	 * @param playerIds アンロック対象のプレイヤーユーザIDのリスト。
	 * @param playerSavedData 実績をアンロックするユーザと共に保存するセーブデータ。JSONオブジェクト形式の文字列
	 * @param asReceived 実績のステータスを受け取り済にして保存する場合はtrue、そうでない場合はfalse
     * @param overwrite trueの場合上書き更新します。falseの場合マージします。
	 * @param listener 結果を受け取るリスナ
     */
	public static void saveAchievementData(final String[] achievementKeys
										 , final String[] playerIds
										 , final String playerSavedData
										 , final boolean asReceived
										 , final boolean overwrite
										 , final ResponseListener listener) {

        JSONObject playerSavedDataObject;
		try {
			ArgValidator.validateStringArray(achievementKeys);
			ArgValidator.validateStringArray(playerIds);
			ArgValidator.validateString(playerSavedData);
            // Parsing the save data inside the same try means malformed JSON gets
            // INVALID_ARGUMENT, the same error as a bad array, before any URL is built.
            playerSavedDataObject = new JSONObject(playerSavedData);
		} catch (IllegalArgumentException e) {
			ResponseSender.sendErrorWithMessage(listener, ErrorCode.INVALID_ARGUMENT, null);
			return;
		} catch (JSONException e){
			ResponseSender.sendErrorWithMessage(listener, ErrorCode.INVALID_ARGUMENT, null);
			return;
		}
		
		final StringBuilder urlBuilder = new StringBuilder();
		// Player ids 10 and 20 give /v1/player/10,20/achievements?dont_delete=true, since URL
		// encoding leaves digits unchanged.
		urlBuilder.append("/v1/player/").append(EncodingUtils.joinUrlEncoded(playerIds, ",")).append('/').append("achievements");
		urlBuilder.append("?dont_delete=true");

		final JSONObject content = new JSONObject();
		int reqMethod;
		try {
			final JSONArray keysArray = new JSONArray();
			for (int i = 0; i < achievementKeys.length; ++i) {
				keysArray.put(achievementKeys[i]);
			}
			content.put("keys", keysArray);
			// The parsed object is put in, not the raw string, so the save data is nested as JSON
			// rather than sent as an escaped string.
			content.put("player_saved_data", playerSavedDataObject);
			content.put("as_received", asReceived);
			// overwrite true selects method code 2 and false selects 4; because the catch returns,
			// reqMethod is definitely assigned whenever the try completes.
			reqMethod = overwrite ? 2 : 4;
		} catch (JSONException e) {
			ResponseSender.sendDefaultError(listener, "Can't make JSON.");
			return;
		}

		final SakashoRequest req = new SakashoRequest();
		req.apiPath = urlBuilder.toString();
		req.httpMethod = reqMethod;
		req.requestBody = new CookedRequestBody(content.toString());
		req.send(new CookedResponseDelegate(listener));
	}

}
