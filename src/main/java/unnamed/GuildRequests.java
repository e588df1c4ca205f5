/*
 * Static helpers that each turn guild arguments into one server call. Each builds a path under
 * /v1/guild with a StringBuilder, sometimes adds a query string or a JSON body, sets a numeric
 * httpMethod code, and hands the request to sendWithPlayerId with a CookedResponseDelegate
 * wrapping the caller's listener. Methods that take strings or arrays first check them with
 * ArgValidator; on IllegalArgumentException they report INVALID_ARGUMENT to the listener and build
 * no request. A JSONException while the body is built goes to sendDefaultError instead. The class
 * keeps no state of its own, and each method returns void, so results reach the caller through the
 * listener.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GuildRequests {
	/**
	 * 参加申請拒否を行います。<br/>
	 * @param request_id 参加申請ID
	 */
	public static void rejectRequest(int request_id, ResponseListener listener) {
		// Builds /v1/guild/request/{request_id}/rejection; request_id 42 gives
		// /v1/guild/request/42/rejection, and a negative id is concatenated as it is, giving /-1/.
		String endPoint = "/v1/guild/request";
		String uriPath = "/" + request_id;
		StringBuilder sb = new StringBuilder();
		sb.append(endPoint);
		sb.append(uriPath);
		sb.append("/rejection");
		SakashoRequest req = new SakashoRequest();
		req.apiPath = sb.toString();
		// Code 1 is the same value used by acceptGuildRequest, leaveGuild and createGuild; no body
		// is set.
		req.httpMethod = 1;
		req.sendWithPlayerId(new CookedResponseDelegate(listener));
		return;
	}

	/**
	 * ギルドからの脱退を行います<br/>
	 */
	public static void leaveGuild(ResponseListener listener) {
		// Sends no id and no body; the fixed path /v1/guild/leave is the whole request.
		StringBuilder sb = new StringBuilder();
		sb.append("/v1/guild/leave");
		SakashoRequest req = new SakashoRequest();
		req.apiPath = sb.toString();
		req.httpMethod = 1;
		req.sendWithPlayerId(new CookedResponseDelegate(listener));
		return;
	}

	/**
	 * ギルドのメンバーデータを設定します。<br/>
	 * @param key メンバーデータのキー
	 * @param guild_member_data ギルドのメンバーデータ
	 */
	public static void updateMyMemberData(String key, String guild_member_data, ResponseListener listener) {
		// Both strings are checked before anything else, so an invalid argument reaches the
		// listener as INVALID_ARGUMENT and no request is built.
		try {
			ArgValidator.validateString(key);
			ArgValidator.validateString(guild_member_data);
		} catch (IllegalArgumentException e) {
			ResponseSender.sendErrorWithMessage(listener, ErrorCode.INVALID_ARGUMENT, null);
			return;
		}
		StringBuilder sb = new StringBuilder();
		sb.append("/v1/guild/me/member_data");
		// The key becomes a path segment, so it is URL-encoded: key "hp max" gives
		// /v1/guild/me/member_data/hp+max, and a slash in the key becomes %2F instead of adding a
		// segment.
		sb.append("/" + EncodingUtils.urlEncode(key));
		JSONObject hash = new JSONObject();
		try {
			// The value travels in the JSON body rather than the path, so it needs no URL
			// encoding.
			hash.put("guild_member_data", guild_member_data);
		} catch (JSONException e) {
			ResponseSender.sendDefaultError(listener, "Can't make JSON.");
			return;
		}
		SakashoRequest req = new SakashoRequest();
		req.apiPath = sb.toString();
		// Code 2 with a body, the same pairing used by updateMyGuildData, updateGuild and
		// setMemberOrder.
		req.httpMethod = 2;
		req.requestBody = new CookedRequestBody(hash.toString());
		req.sendWithPlayerId(new CookedResponseDelegate(listener));
		return;
	}

	/**
	 * ギルドデータの取得を行います。<br/>
	 * @param guild_id ギルドID
	 * @param guild_data キーのリスト
	 */
	public static void getGuildData(int guild_id, String[] guild_data, ResponseListener listener) {
		try {
			// After this check each key is URL-encoded on its own, so a comma inside a key is
			// encoded and is not confused with the comma separator.
			ArgValidator.validateStringArray(guild_data);
		} catch (IllegalArgumentException e) {
			ResponseSender.sendErrorWithMessage(listener, ErrorCode.INVALID_ARGUMENT, null);
			return;
		}
		StringBuilder sb = new StringBuilder();
		sb.append("/v1/guild");
		sb.append("/" + guild_id);
		sb.append("/data");
		// With guild_id 12, keys {"rank","a,b"} give /v1/guild/12/data/rank,a%2Cb.
		sb.append("/").append(EncodingUtils.joinUrlEncoded(guild_data, ","));
		SakashoRequest req = new SakashoRequest();
		req.apiPath = sb.toString();
		// Code 0 with no body, as in every get and search method of this class.
		req.httpMethod = 0;
		req.sendWithPlayerId(new CookedResponseDelegate(listener));
		return;
	}

	/**
	 * 参加申請を承認します。<br/>
	 * @param request_id 承認する参加申請ID
	 */
	public static void acceptGuildRequest(int request_id, ResponseListener listener) {
		String endPoint = "/v1/guild/request";
		// The request ID fills the same slot as in rejectRequest: 7 gives
		// /v1/guild/request/7/acceptance.
		String uriPath = "/" + request_id;
		StringBuilder sb = new StringBuilder();
		sb.append(endPoint);
		sb.append(uriPath);
		sb.append("/acceptance");
		SakashoRequest req = new SakashoRequest();
		req.apiPath = sb.toString();
		// Same code 1 and same id slot as rejectRequest; the two calls differ only in their final
		// segment.
		req.httpMethod = 1;
		req.sendWithPlayerId(new CookedResponseDelegate(listener));
		return;
	}

	/**
	 * ギルドメンバーの並び順を変更します<br/>
	 * @param member_player_ids 並び替えるメンバーのユーザIDの配列
	 * @param index 並び替えの位置を示すインデックス
	 */
	public static void setMemberOrder(int[] member_player_ids, int index, ResponseListener listener) {
		try {
			// Checked before any JSON is built, so an invalid array yields INVALID_ARGUMENT and
			// nothing is sent.
			ArgValidator.validateIntArray(member_player_ids);
		} catch (IllegalArgumentException e) {
			ResponseSender.sendErrorWithMessage(listener, ErrorCode.INVALID_ARGUMENT, null);
			return;
		}
		StringBuilder sb = new StringBuilder();
		// The path carries nothing variable; both the ids and the index go in the body.
		sb.append("/v1/guild/member/order");
		JSONObject hash = new JSONObject();
		try {
			// Copies the ids in their given order; ids {5,9,3} with index 1 give a body holding
			// member_player_ids [5,9,3] and index 1.
			JSONArray member_player_ids_json = new JSONArray();
			for (int i = 0; i < member_player_ids.length; i++) {
				member_player_ids_json.put(member_player_ids[i]);
			}
			hash.put("member_player_ids", member_player_ids_json);
			// The index is not range-checked here; any int is passed on as given.
			hash.put("index", index);
		} catch (JSONException e) {
			ResponseSender.sendDefaultError(listener, "Can't make JSON.");
			return;
		}
		SakashoRequest req = new SakashoRequest();
		req.apiPath = sb.toString();
		req.httpMethod = 2;
		req.requestBody = new CookedRequestBody(hash.toString());
		req.sendWithPlayerId(new CookedResponseDelegate(listener));
		return;
	}

	/**
	 * 所属しているギルドのポイントをユーザに付与します。<br/>
	 */
	public static void claimGuildPoint(ResponseListener listener) {
		// Fixed path, no body, code 1.
		StringBuilder sb = new StringBuilder();
		sb.append("/v1/guild/claim_point");
		SakashoRequest req = new SakashoRequest();
		req.apiPath = sb.toString();
		req.httpMethod = 1;
		req.sendWithPlayerId(new CookedResponseDelegate(listener));
		return;
	}

	/**
	 * ギルドを削除します。<br/>
	 */
	public static void deleteGuild(ResponseListener listener) {
		// Deletion has its own path, /v1/guild/delete, rather than reusing /v1/guild, which
		// createGuild and updateGuild already send to.
		String endPoint = "/v1/guild";
		String uriPath = "/delete";
		StringBuilder sb = new StringBuilder();
		sb.append(endPoint);
		sb.append(uriPath);
		SakashoRequest req = new SakashoRequest();
		req.apiPath = sb.toString();
		// Code 1, not the code 3 that removeMember and cancelAllRequests use.
		req.httpMethod = 1;
		req.sendWithPlayerId(new CookedResponseDelegate(listener));
		return;
	}

	/**
	 * ギルドを作成します。<br/>
	 * @param name ギルド名
	 * @param description ギルドの説明文
	 * @param guild_policy_id ギルドポリシーのIDを指定します
	 * @param auto_accept trueを指定すると自動承認となります
	 */
	public static void createGuild(String name, String description, int guild_policy_id, boolean auto_accept, ResponseListener listener) {
		try {
			// Only name and description are checked; guild_policy_id and auto_accept are
			// primitives and go through unchecked.
			ArgValidator.validateString(name);
			ArgValidator.validateString(description);
		} catch (IllegalArgumentException e) {
			ResponseSender.sendErrorWithMessage(listener, ErrorCode.INVALID_ARGUMENT, null);
			return;
		}
		StringBuilder sb = new StringBuilder();
		sb.append("/v1/guild");
		JSONObject hash = new JSONObject();
		try {
			// For example name "Foo", description "Hi", policy 3 and auto_accept true give a body
			// with those four values.
			hash.put("name", name);
			hash.put("description", description);
			// The guild_policy_id parameter goes out under the key policy_id, whereas searchGuilds
			// sends it as the query name guild_policy_id.
			hash.put("policy_id", guild_policy_id);
			hash.put("auto_accept", auto_accept);
		} catch (JSONException e) {
			ResponseSender.sendDefaultError(listener, "Can't make JSON.");
			return;
		}
		SakashoRequest req = new SakashoRequest();
		req.apiPath = sb.toString();
		// Code 1 with a JSON body, like donatePoint and setDenyGuildMasterFlag.
		req.httpMethod = 1;
		req.requestBody = new CookedRequestBody(hash.toString());
		req.sendWithPlayerId(new CookedResponseDelegate(listener));
		return;
	}

	/**
	 * ギルドポリシー一覧を取得します。<br/>
	 */
	public static void getPolicies(ResponseListener listener) {
		// Fixed path with no arguments; only the listener varies.
		StringBuilder sb = new StringBuilder();
		sb.append("/v1/guild/policies");
		SakashoRequest req = new SakashoRequest();
		req.apiPath = sb.toString();
		req.httpMethod = 0;
		req.sendWithPlayerId(new CookedResponseDelegate(listener));
		return;
	}

	/**
	 * ギルドを取得します。<br/>
	 */
	public static void getGuild(int guild_id, ResponseListener listener) {
		String endPoint = "/v1/guild";
		// guild_id 12 gives /v1/guild/12; the int is appended in decimal without encoding, which
		// holds only digits and possibly a minus sign.
		String uriPath = "/" + guild_id;
		StringBuilder sb = new StringBuilder();
		sb.append(endPoint);
		sb.append(uriPath);
		SakashoRequest req = new SakashoRequest();
		req.apiPath = sb.toString();
		req.httpMethod = 0;
		req.sendWithPlayerId(new CookedResponseDelegate(listener));
		return;
	}

	/**
	 * 参加申請一覧の取得を行います。<br/>
	 * @param param_page ページ番号
	 * @param param_ipp ページごとの表示数
	 * @param param_sort_order ソート順番
	 */
	public static void getRequests(int param_page, int param_ipp, int param_sort_order, ResponseListener listener) {
		StringBuilder sb = new StringBuilder();
		sb.append("/v1/guild/requests");
		// All three query values are always sent, zero included: page 1, ipp 20 and sort_order 0
		// give /v1/guild/requests?page=1&ipp=20&sort_order=0.
		sb.append("?page=").append(param_page);
		sb.append("&ipp=").append(param_ipp);
		sb.append("&sort_order=").append(param_sort_order);
		SakashoRequest req = new SakashoRequest();
		req.apiPath = sb.toString();
		req.httpMethod = 0;
		req.sendWithPlayerId(new CookedResponseDelegate(listener));
		return;
	}

	/**
	 * 自分のギルドのステータスを取得します。<br/>
	 */
	public static void getMyGuildStatus(ResponseListener listener) {
		StringBuilder sb = new StringBuilder();
		// Fixed path under /v1/guild/me, code 0, no body.
		sb.append("/v1/guild/me/status");
		SakashoRequest req = new SakashoRequest();
		req.apiPath = sb.toString();
		req.httpMethod = 0;
		req.sendWithPlayerId(new CookedResponseDelegate(listener));
		return;
	}

	/**
	 * ギルドのマスターを辞任します。<br/>
	 */
	public static void resignMaster(ResponseListener listener) {
		StringBuilder sb = new StringBuilder();
		// Fixed path, no body, code 1.
		sb.append("/v1/guild/resign/master");
		SakashoRequest req = new SakashoRequest();
		req.apiPath = sb.toString();
		req.httpMethod = 1;
		req.sendWithPlayerId(new CookedResponseDelegate(listener));
		return;
	}

	/**
	 * ギルドメンバーの一覧を取得します<br/>
	 * @param uriPath_guild_id ギルドID
	 */
	public static void getMembers(int uriPath_guild_id, ResponseListener listener) {
		String endPoint = "/v1/guild";
		// Guild 12 gives /v1/guild/12/members; getMyMembers reaches /v1/guild/me/members without
		// an id.
		String uriPath = "/" + uriPath_guild_id + "/members";
		StringBuilder sb = new StringBuilder();
		sb.append(endPoint);
		sb.append(uriPath);
		SakashoRequest req = new SakashoRequest();
		req.apiPath = sb.toString();
		req.httpMethod = 0;
		req.sendWithPlayerId(new CookedResponseDelegate(listener));
		return;
	}

	/**
	 * ギルドのデータを設定します。<br/>
	 * @param guild_data ギルドデータ
	 * @param key ギルドデータのキー
	 */
	public static void updateMyGuildData(String key, String guild_data, ResponseListener listener) {
		// The parameter order is key first, then guild_data, so callers pass the key first.
		try {
			ArgValidator.validateString(key);
			ArgValidator.validateString(guild_data);
		} catch (IllegalArgumentException e) {
			ResponseSender.sendErrorWithMessage(listener, ErrorCode.INVALID_ARGUMENT, null);
			return;
		}
		StringBuilder sb = new StringBuilder();
		sb.append("/v1/guild/me/data");
		// Same key encoding as updateMyMemberData, but under /me/data and with the body key
		// guild_data.
		sb.append("/" + EncodingUtils.urlEncode(key));
		JSONObject hash = new JSONObject();
		try {
			hash.put("guild_data", guild_data);
		} catch (JSONException e) {
			ResponseSender.sendDefaultError(listener, "Can't make JSON.");
			return;
		}
		SakashoRequest req = new SakashoRequest();
		req.apiPath = sb.toString();
		req.httpMethod = 2;
		req.requestBody = new CookedRequestBody(hash.toString());
		req.sendWithPlayerId(new CookedResponseDelegate(listener));
		return;
	}

	/**
	 * ギルドの設定情報を編集します<br/>
	 * @param name ギルド名
	 * @param description ギルドの説明文
	 * @param guild_policy_id ギルドポリシーのIDを指定します
	 * @param auto_accept trueを指定すると自動承認となります
	 * @param is_recruiting ギルドが参加受付中かをboolで指定します。
	 */
	public static void updateGuild(String name, String description, int guild_policy_id, boolean auto_accept, boolean is_recruiting, ResponseListener listener) {
		// Same checks as createGuild; the two booleans and the policy id go unchecked.
		try {
			ArgValidator.validateString(name);
			ArgValidator.validateString(description);
		} catch (IllegalArgumentException e) {
			ResponseSender.sendErrorWithMessage(listener, ErrorCode.INVALID_ARGUMENT, null);
			return;
		}
		StringBuilder sb = new StringBuilder();
		sb.append("/v1/guild");
		JSONObject hash = new JSONObject();
		try {
			hash.put("name", name);
			hash.put("description", description);
			hash.put("policy_id", guild_policy_id);
			hash.put("auto_accept", auto_accept);
			// is_recruiting is the one field that createGuild does not send.
			hash.put("is_recruiting", is_recruiting);
		} catch (JSONException e) {
			ResponseSender.sendDefaultError(listener, "Can't make JSON.");
			return;
		}
		SakashoRequest req = new SakashoRequest();
		req.apiPath = sb.toString();
		// Code 2 on /v1/guild, where createGuild uses code 1 on the same path.
		req.httpMethod = 2;
		req.requestBody = new CookedRequestBody(hash.toString());
		req.sendWithPlayerId(new CookedResponseDelegate(listener));
		return;
	}

	/**
	 * 自分のギルドのメンバー一覧を取得します。<br/>
	 */
	public static void getMyMembers(ResponseListener listener) {
		StringBuilder sb = new StringBuilder();
		sb.append("/v1/guild/me/members");
		SakashoRequest req = new SakashoRequest();
		req.apiPath = sb.toString();
		req.httpMethod = 0;
		req.sendWithPlayerId(new CookedResponseDelegate(listener));
		return;
	}

	/**
	 * 自分のギルドを取得します。<br/>
	 */
	public static void getMyGuild(ResponseListener listener) {
		StringBuilder sb = new StringBuilder();
		// /v1/guild/me is also the prefix of the me/status, me/members, me/data and me/member_data
		// paths used in this class.
		sb.append("/v1/guild/me");
		SakashoRequest req = new SakashoRequest();
		req.apiPath = sb.toString();
		req.httpMethod = 0;
		req.sendWithPlayerId(new CookedResponseDelegate(listener));
		return;
	}

	/**
	 * ユーザからのギルドを取得<br/>
	 * @param uriPath_player_ids ギルドを取得するユーザーのリスト
	 */
	public static void getGuildsByPlayers(int[] uriPath_player_ids, ResponseListener listener) {
		try {
			// The ids are passed to TextCodec.joinInts with "," as the separator and form a single
			// path segment, which is not URL-encoded.
			ArgValidator.validateIntArray(uriPath_player_ids);
		} catch (IllegalArgumentException e) {
			ResponseSender.sendErrorWithMessage(listener, ErrorCode.INVALID_ARGUMENT, null);
			return;
		}
		String endPoint = "/v1/guild/players";
		String uriPath = "/" + TextCodec.joinInts(uriPath_player_ids, ",");
		StringBuilder sb = new StringBuilder();
		sb.append(endPoint);
		sb.append(uriPath);
		SakashoRequest req = new SakashoRequest();
		req.apiPath = sb.toString();
		req.httpMethod = 0;
		req.sendWithPlayerId(new CookedResponseDelegate(listener));
		return;
	}

	/**
	 * ギルドのメンバーデータを取得します。<br/>
	 * @param guild_id ギルドID
	 * @param key メンバーデータのキー
	 */
	public static void getMemberData(int guild_id, String key, ResponseListener listener) {
		try {
			// Only the key is checked; guild_id is an int and goes through as given.
			ArgValidator.validateString(key);
		} catch (IllegalArgumentException e) {
			ResponseSender.sendErrorWithMessage(listener, ErrorCode.INVALID_ARGUMENT, null);
			return;
		}
		String uriPath_guild_id = "/" + guild_id;
		// Same key encoding as updateMyMemberData, but the guild is named by id: guild 12 with key
		// "hp max" gives /v1/guild/12/member_data/hp+max.
		String uriPath_key = "/" + EncodingUtils.urlEncode(key);
		String endPoint = "/v1/guild";
		// The order is guild id segment, then /member_data, then the encoded key.
		String uriPath = uriPath_guild_id + "/member_data" + uriPath_key;
		StringBuilder sb = new StringBuilder();
		sb.append(endPoint);
		sb.append(uriPath);
		SakashoRequest req = new SakashoRequest();
		req.apiPath = sb.toString();
		req.httpMethod = 0;
		req.sendWithPlayerId(new CookedResponseDelegate(listener));
		return;
	}

	/**
	 * ギルドマスター拒否フラグを設定します。<br/>
	 */
	public static void setDenyGuildMasterFlag(boolean deny_flag, ResponseListener listener) {
		StringBuilder sb = new StringBuilder();
		sb.append("/v1/guild/deny_guild_master_flag");
		JSONObject hash = new JSONObject();
		try {
			// The flag goes out as a JSON boolean under deny_flag; there is no argument check,
			// since a boolean cannot fail validation.
			hash.put("deny_flag", deny_flag);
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
	 * メンバを追放します。<br/>
	 * @param uriPath_player_id 追放するメンバーのユーザID
	 */
	public static void removeMember(int uriPath_player_id, ResponseListener listener) {
		String endPoint = "/v1/guild/member";
		// Player 77 gives /v1/guild/member/77.
		String uriPath = "/" + uriPath_player_id;
		StringBuilder sb = new StringBuilder();
		sb.append(endPoint);
		sb.append(uriPath);
		SakashoRequest req = new SakashoRequest();
		req.apiPath = sb.toString();
		// Code 3 with no body, the code cancelAllRequests also uses.
		req.httpMethod = 3;
		req.sendWithPlayerId(new CookedResponseDelegate(listener));
		return;
	}

	/**
	 * 複数の参加申請をまとめて拒否します。<br/>
	 * @param multiple_request_ids 拒否する参加申請IDリスト
	 */
	public static void rejectMultipleRequests(int[] multiple_request_ids, ResponseListener listener) {
		try {
			// Validated before joining, so an invalid array never reaches TextCodec.joinInts.
			ArgValidator.validateIntArray(multiple_request_ids);
		} catch (IllegalArgumentException e) {
			ResponseSender.sendErrorWithMessage(listener, ErrorCode.INVALID_ARGUMENT, null);
			return;
		}
		StringBuilder sb = new StringBuilder();
		sb.append("/v1/guild/request/multiple");
		// The joined ids sit between /multiple and /rejection as one segment, in the place where
		// rejectRequest puts a single id after /request.
		sb.append("/").append(TextCodec.joinInts(multiple_request_ids, ","));
		sb.append("/rejection");
		SakashoRequest req = new SakashoRequest();
		req.apiPath = sb.toString();
		req.httpMethod = 1;
		req.sendWithPlayerId(new CookedResponseDelegate(listener));
		return;
	}

	/**
	 * 複数ギルドの取得<br/>
	 * @param uriPath_guild_ids 取得したいギルドのリスト
	 */
	public static void getGuildsByIds(int[] uriPath_guild_ids, ResponseListener listener) {
		try {
			ArgValidator.validateIntArray(uriPath_guild_ids);
		} catch (IllegalArgumentException e) {
			ResponseSender.sendErrorWithMessage(listener, ErrorCode.INVALID_ARGUMENT, null);
			return;
		}
		String endPoint = "/v1/guild/multiple";
		// Same shape as getGuildsByPlayers, under /v1/guild/multiple.
		String uriPath = "/" + TextCodec.joinInts(uriPath_guild_ids, ",");
		StringBuilder sb = new StringBuilder();
		sb.append(endPoint);
		sb.append(uriPath);
		SakashoRequest req = new SakashoRequest();
		req.apiPath = sb.toString();
		req.httpMethod = 0;
		req.sendWithPlayerId(new CookedResponseDelegate(listener));
		return;
	}

	/**
	 * ギルドへの参加申請を行います。<br/>
	 * @param guild_id 参加したいギルドID
	 */
	public static void sendJoinRequest(int guild_id, ResponseListener listener) {
		String endPoint = "/v1/guild/request";
		// guild_id fills the slot that rejectRequest and acceptGuildRequest use for a request id:
		// guild 12 gives /v1/guild/request/12, with nothing after it and code 1.
		String uriPath = "/" + guild_id;
		StringBuilder sb = new StringBuilder();
		sb.append(endPoint);
		sb.append(uriPath);
		SakashoRequest req = new SakashoRequest();
		req.apiPath = sb.toString();
		req.httpMethod = 1;
		req.sendWithPlayerId(new CookedResponseDelegate(listener));
		return;
	}

	/**
	 * ギルドを検索します。<br/>
	 * @param param_name ギルド名
	 * @param param_point_from ギルドのポイントの範囲
	 * @param param_point_to ギルドのポイントの範囲
	 * @param param_guild_policy_id ギルドポリシーのID
	 * @param param_master_player_id マスターユーザID
	 * @param param_auto_accept 自動承認されるかを指定します。
	 * @param param_sort_key ソートキーを指定します
	 * @param param_sort_order ソートをする順番を指定します
	 * @param param_page ページ番号
	 * @param param_ipp ページごとの表示数
	 */
	public static void searchGuilds(String param_name, Integer param_point_from, Integer param_point_to, Integer param_guild_policy_id, Integer param_master_player_id, Integer param_auto_accept, Integer param_sort_key, Integer param_sort_order, int param_page, int param_ipp, ResponseListener listener) {
		StringBuilder sb = new StringBuilder();
		sb.append("/v1/guild/search");
		// page and ipp are ints and always sent; each Integer filter below is appended only when
		// it is non-null, so null leaves the parameter out while 0 is sent as =0.
		sb.append("?page=").append(param_page);
		sb.append("&ipp=").append(param_ipp);
		// Only the name is URL-encoded: name "Red Team" with page 1, ipp 10 and every other filter
		// null gives /v1/guild/search?page=1&ipp=10&name=Red+Team.
		if (param_name != null) sb.append("&name=").append(EncodingUtils.urlEncode(param_name));
		if (param_point_from != null) sb.append("&point_from=").append(param_point_from);
		if (param_point_to != null) sb.append("&point_to=").append(param_point_to);
		if (param_guild_policy_id != null) sb.append("&guild_policy_id=").append(param_guild_policy_id);
		if (param_master_player_id != null) sb.append("&master_player_id=").append(param_master_player_id);
		// auto_accept is an Integer here and goes out as a number, while createGuild and
		// updateGuild send a JSON boolean.
		if (param_auto_accept != null) sb.append("&auto_accept=").append(param_auto_accept);
		if (param_sort_key != null) sb.append("&sort_key=").append(param_sort_key);
		if (param_sort_order != null) sb.append("&sort_order=").append(param_sort_order);
		SakashoRequest req = new SakashoRequest();
		req.apiPath = sb.toString();
		req.httpMethod = 0;
		req.sendWithPlayerId(new CookedResponseDelegate(listener));
		return;
	}

	/**
	 * 参加申請をキャンセルします。<br/>
	 */
	public static void cancelAllRequests(ResponseListener listener) {
		StringBuilder sb = new StringBuilder();
		// The bare /v1/guild/request path with no id; sendJoinRequest sends to the same path with
		// a guild id appended.
		sb.append("/v1/guild/request");
		SakashoRequest req = new SakashoRequest();
		req.apiPath = sb.toString();
		// Code 3, as in removeMember, and no body.
		req.httpMethod = 3;
		req.sendWithPlayerId(new CookedResponseDelegate(listener));
		return;
	}

	/**
	 * ポイントを寄付します<br/>
	 * @param point 寄付するポイントの値
	 */
	public static void donatePoint(int point, ResponseListener listener) {
		StringBuilder sb = new StringBuilder();
		sb.append("/v1/guild/donate_point");
		JSONObject hash = new JSONObject();
		try {
			// point is not checked here; zero or negative values are sent as given.
			hash.put("point", point);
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
	 * ギルドに即時参加します。<br/>
	 * @param guild_id 参加するギルド
	 */
	public static void joinGuild(int guild_id, ResponseListener listener) {
		String endPoint = "/v1/guild/join";
		// Differs from sendJoinRequest only in the path: guild 12 gives /v1/guild/join/12 instead
		// of /v1/guild/request/12.
		String uriPath = "/" + guild_id;
		StringBuilder sb = new StringBuilder();
		sb.append(endPoint);
		sb.append(uriPath);
		SakashoRequest req = new SakashoRequest();
		req.apiPath = sb.toString();
		req.httpMethod = 1;
		req.sendWithPlayerId(new CookedResponseDelegate(listener));
		return;
	}

}
