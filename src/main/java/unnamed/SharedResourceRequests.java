/*
 * Builds requests for shared resources under /v1/shared_resources: creating them with or without a
 * unique key, searching, fetching by ids, player ids or unique keys, and reading and posting
 * messages. Where a method takes strings or arrays it validates them with ArgValidator and reports
 * INVALID_ARGUMENT on failure without sending anything. It then builds the path and any query
 * string, puts body fields in a JSONObject, sets a numeric httpMethod, and sends with
 * sendWithPlayerId through a CookedResponseDelegate for the listener. The class holds no state,
 * and its methods return void, so outcomes reach the caller through the listener.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SharedResourceRequests {
	/**
	 * メッセージをプレイヤーの保存データと一緒に送信します。<br/>
	 * @param resource_id 共通リソースのID
	 * @param body_message_value 書き込むメッセージ
	 * @param body_names 取得対象のnameのリスト
	 * @param body_player_saved_data サーバに保存するプレイヤー保存データ
	 * @param method メソッドの指定<br/>
	 */
	public static void sendMessageWithPlayerData(int resource_id, String body_message_value, String[] body_names, String body_player_saved_data, boolean method, ResponseListener listener) {
		try {
			// A null or empty body_player_saved_data is refused here; parsing it as JSON below is
			// its other check.
			ArgValidator.validateString(body_message_value);
			ArgValidator.validateStringArray(body_names);
			ArgValidator.validateString(body_player_saved_data);
		} catch (IllegalArgumentException e) {
			ResponseSender.sendErrorWithMessage(listener, ErrorCode.INVALID_ARGUMENT, null);
			return;
		}
		StringBuilder sb = new StringBuilder();
		// resource_id 8 gives /v1/shared_resources/8/messages, the same path sendMessage and
		// getMessages use.
		sb.append("/v1/shared_resources").append("/" + resource_id).append("/messages");
		JSONObject body_player_saved_data_json;
		try {
			// The saved data must parse as a JSON object; text such as "[1]" or "x" fails here and
			// is reported as INVALID_JSON rather than INVALID_ARGUMENT.
			body_player_saved_data_json = new JSONObject(body_player_saved_data);
		} catch (JSONException e) {
			ResponseSender.sendErrorWithMessage(listener, ErrorCode.INVALID_JSON, null);
			return;
		}
		JSONObject hash = new JSONObject();
		try {
			hash.put("message_value", body_message_value);
			JSONArray body_names_json = new JSONArray();
			// Copies the names in their given order into a JSON array.
			for (int i = 0; i < body_names.length; i++) {
				body_names_json.put(body_names[i]);
			}
			hash.put("names", body_names_json);
			// Nested as an object rather than a string, so the body carries message_value as text,
			// names as an array and player_saved_data as an object.
			hash.put("player_saved_data", body_player_saved_data_json);
		} catch (JSONException e) {
			ResponseSender.sendDefaultError(listener, "Can't make JSON.");
			return;
		}
		SakashoRequest req = new SakashoRequest();
		req.apiPath = sb.toString();
		// method true selects code 2 and false selects code 4; sendMessage always uses code 1 on
		// the same path.
		req.httpMethod = method ? 2 : 4;
		req.requestBody = new CookedRequestBody(hash.toString());
		req.sendWithPlayerId(new CookedResponseDelegate(listener));
		return;
	}

	/**
	 * ユニークキーを条件に取得します。<br/>
	 * @param resource_id 共通ストレージリソースのID<br/>
	 * @param unique_keys ユニークキーのリスト
	 */
	public static void getResourcesByUniqueKeys(int resource_id, String[] unique_keys, ResponseListener listener) {
		try {
			// Validated before encoding, so an invalid array never reaches joinUrlEncoded.
			ArgValidator.validateStringArray(unique_keys);
		} catch (IllegalArgumentException e) {
			ResponseSender.sendErrorWithMessage(listener, ErrorCode.INVALID_ARGUMENT, null);
			return;
		}
		StringBuilder sb = new StringBuilder();
		sb.append("/v1/shared_resources/unique_keys");
		sb.append("/" + resource_id);
		// Resource 8 with keys {"a","b c"} gives /v1/shared_resources/unique_keys/8/a,b+c; here
		// the id comes after unique_keys, whereas in the message paths it comes before /messages.
		sb.append("/").append(EncodingUtils.joinUrlEncoded(unique_keys, ","));
		SakashoRequest req = new SakashoRequest();
		req.apiPath = sb.toString();
		req.httpMethod = 0;
		req.sendWithPlayerId(new CookedResponseDelegate(listener));
		return;
	}

	/**
	 * ユニークキーを持つ共通ストレージを生成します。<br/>
	 * @param type 共通ストレージをあらわす定数
	 * @param unique_key 共通ストレージに格納するユニークキー
	 * @param resource_value 共通ストレージに格納する値
	 * @param effective_seconds 有効期限を秒単位でセットできます。<br/>
	 */
	public static void createResourceWithUniqueKey(int type, String unique_key, String resource_value, int effective_seconds, ResponseListener listener) {
		try {
			// Only the two strings are validated; type and effective_seconds are plain ints sent
			// without checks.
			ArgValidator.validateString(unique_key);
			ArgValidator.validateString(resource_value);
		} catch (IllegalArgumentException e) {
			ResponseSender.sendErrorWithMessage(listener, ErrorCode.INVALID_ARGUMENT, null);
			return;
		}
		StringBuilder sb = new StringBuilder();
		sb.append("/v1/shared_resources/with_unique_key");
		JSONObject hash = new JSONObject();
		try {
			hash.put("type", type);
			hash.put("unique_key", unique_key);
			hash.put("resource_value", resource_value);
			// Differs from createSharedResource only in the path and in the added unique_key
			// field.
			hash.put("effective_seconds", effective_seconds);
		} catch (JSONException e) {
			ResponseSender.sendDefaultError(listener, "Can't make JSON.");
			return;
		}
		SakashoRequest req = new SakashoRequest();
		req.apiPath = sb.toString();
		req.httpMethod = 1;
		req.requestBody = new CookedRequestBody(hash.toString());
		req.sendWithPlayerId(new CookedResponseDelegate(listener));
		return;
	}

	/**
	 * 共通ストレージにリソースを生成します。<br/>
	 * @param type 共通ストレージをあらわす定数
	 * @param resource_value 共通ストレージに格納する値
	 * @param effective_seconds 有効期限を秒単位でセットできます。<br/>
	 */
	public static void createSharedResource(int type, String resource_value, int effective_seconds, ResponseListener listener) {
		try {
			// Only resource_value is checked; type and effective_seconds go through as given.
			ArgValidator.validateString(resource_value);
		} catch (IllegalArgumentException e) {
			ResponseSender.sendErrorWithMessage(listener, ErrorCode.INVALID_ARGUMENT, null);
			return;
		}
		StringBuilder sb = new StringBuilder();
		sb.append("/v1/shared_resources");
		JSONObject hash = new JSONObject();
		try {
			hash.put("type", type);
			hash.put("resource_value", resource_value);
			hash.put("effective_seconds", effective_seconds);
		} catch (JSONException e) {
			ResponseSender.sendDefaultError(listener, "Can't make JSON.");
			return;
		}
		SakashoRequest req = new SakashoRequest();
		req.apiPath = sb.toString();
		req.httpMethod = 1;
		req.requestBody = new CookedRequestBody(hash.toString());
		req.sendWithPlayerId(new CookedResponseDelegate(listener));
		return;
	}

	/**
	 * 共通ストレージのリソースを検索します。<br/>
	 */
	public static void searchResources(int param_type, String param_resource_value, int param_search_op, int param_search_order, int param_page, int param_ipp, ResponseListener listener) {
		try {
			// resource_value is required here, and every query parameter is always sent, unlike
			// the optional filters of searchGuilds.
			ArgValidator.validateString(param_resource_value);
		} catch (IllegalArgumentException e) {
			ResponseSender.sendErrorWithMessage(listener, ErrorCode.INVALID_ARGUMENT, null);
			return;
		}
		StringBuilder sb = new StringBuilder();
		sb.append("/v1/shared_resources/search");
		sb.append("?type=").append(param_type);
		// Only resource_value is encoded: "a&b" becomes a%26b, so it cannot start another
		// parameter.
		sb.append("&resource_value=").append(EncodingUtils.urlEncode(param_resource_value));
		sb.append("&search_op=").append(param_search_op);
		sb.append("&search_order=").append(param_search_order);
		sb.append("&page=").append(param_page);
		sb.append("&ipp=").append(param_ipp);
		SakashoRequest req = new SakashoRequest();
		req.apiPath = sb.toString();
		req.httpMethod = 0;
		req.sendWithPlayerId(new CookedResponseDelegate(listener));
		return;
	}

	/**
	 * 共通リソースにメッセージを書き込みます<br/>
	 * @param resource_id 共通ストレージリソースのID
	 * @param message_value 書き込むメッセージ
	 */
	public static void sendMessage(int resource_id, String message_value, ResponseListener listener) {
		try {
			ArgValidator.validateString(message_value);
		} catch (IllegalArgumentException e) {
			ResponseSender.sendErrorWithMessage(listener, ErrorCode.INVALID_ARGUMENT, null);
			return;
		}
		StringBuilder sb = new StringBuilder();
		sb.append("/v1/shared_resources").append("/" + resource_id).append("/messages");
		JSONObject hash = new JSONObject();
		try {
			hash.put("message_value", message_value);
		} catch (JSONException e) {
			ResponseSender.sendDefaultError(listener, "Can't make JSON.");
			return;
		}
		SakashoRequest req = new SakashoRequest();
		req.apiPath = sb.toString();
		// Code 1 with a body holding only message_value.
		req.httpMethod = 1;
		req.requestBody = new CookedRequestBody(hash.toString());
		req.sendWithPlayerId(new CookedResponseDelegate(listener));
		return;
	}

	/**
	 * 共通リソースのメッセージを取得します。<br/>
	 * @param resource_id 共通ストレージリソースのID
	 * @param param_search_order ソート順<br/>
	 * @param param_page ページ番号
	 * @param param_ipp ページごとの表示数
	 */
	public static void getMessages(int resource_id, int param_search_order, int param_page, int param_ipp, ResponseListener listener) {
		StringBuilder sb = new StringBuilder();
		sb.append("/v1/shared_resources");
		sb.append("/" + resource_id);
		sb.append("/messages");
		// No validation, since every argument is an int: resource 8, order 0, page 1 and ipp 20
		// give /v1/shared_resources/8/messages?search_order=0&page=1&ipp=20.
		sb.append("?search_order=").append(param_search_order);
		sb.append("&page=").append(param_page);
		sb.append("&ipp=").append(param_ipp);
		SakashoRequest req = new SakashoRequest();
		req.apiPath = sb.toString();
		// Same path as sendMessage, but code 0 with a query string and no body.
		req.httpMethod = 0;
		req.sendWithPlayerId(new CookedResponseDelegate(listener));
		return;
	}

	/**
	 * IDの配列を条件に取得します。<br/>
	 * @param ids 共通ストレージのIDのリスト
	 */
	public static void getResourcesByIds(int[] ids, ResponseListener listener) {
		try {
			ArgValidator.validateIntArray(ids);
		} catch (IllegalArgumentException e) {
			ResponseSender.sendErrorWithMessage(listener, ErrorCode.INVALID_ARGUMENT, null);
			return;
		}
		StringBuilder sb = new StringBuilder();
		sb.append("/v1/shared_resources");
		// The ids follow /v1/shared_resources directly as one segment; TextCodec.joinInts gets ","
		// as the separator and the segment is not URL-encoded.
		sb.append("/").append(TextCodec.joinInts(ids, ","));
		SakashoRequest req = new SakashoRequest();
		req.apiPath = sb.toString();
		req.httpMethod = 0;
		req.sendWithPlayerId(new CookedResponseDelegate(listener));
		return;
	}

	/**
	 * ユーザIDの配列を条件に取得します。<br/>
	 * @param player_ids ユーザIDのリスト
	 */
	public static void getResourcesByPlayerIds(int[] player_ids, ResponseListener listener) {
		try {
			ArgValidator.validateIntArray(player_ids);
		} catch (IllegalArgumentException e) {
			ResponseSender.sendErrorWithMessage(listener, ErrorCode.INVALID_ARGUMENT, null);
			return;
		}
		StringBuilder sb = new StringBuilder();
		sb.append("/v1/shared_resources/player_ids");
		// Same joining as getResourcesByIds, but under /player_ids, so these ids are read as
		// player ids rather than resource ids.
		sb.append("/").append(TextCodec.joinInts(player_ids, ","));
		SakashoRequest req = new SakashoRequest();
		req.apiPath = sb.toString();
		req.httpMethod = 0;
		req.sendWithPlayerId(new CookedResponseDelegate(listener));
		return;
	}

}
