/*
 * Static calls for the multiplayer and raid-boss endpoints. Each call checks its arguments,
 * reports any failure to the listener through ResponseSender and returns before sending. Otherwise
 * it builds a path and, for writes, a JSON body, then sends a request with the player id. The
 * response reaches the listener through a CookedResponseDelegate.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * マルチプレイ関連のAPIです。
 */
public final class MultiplayApi {

	/**
	 * レイドボスを攻撃します。
	 */
	public static void attackRaidBoss(
			String raidBossEntityId,
			int damage,
			int attackPlayerCount,
			String compressedNamespacedEffectData,
			String namespacesForResponse[],
			String namespacesForSave[],
			String playerData,
			String playerSavedData,
			boolean attackUnique,
			ResponseListener responseListener) {

		// Any failing check sends INVALID_ARGUMENT with no message and stops before a request is
		// made; both namespace arrays must be non-empty with non-empty elements, while damage,
		// attackPlayerCount and attackUnique are not checked.
		try {
			// argument param check
			ArgValidator.validateString(raidBossEntityId);
			ArgValidator.validateString(compressedNamespacedEffectData);
			ArgValidator.validateStringArray(namespacesForResponse);
			ArgValidator.validateStringArray(namespacesForSave);
			ArgValidator.validateString(playerData);
			ArgValidator.validateString(playerSavedData);
		} catch (IllegalArgumentException exception) {
			ResponseSender.sendErrorWithMessage(responseListener, ErrorCode.INVALID_ARGUMENT, null);
			return;
		}

		// build url
		StringBuilder urlBuilder = new StringBuilder()
				.append("/v1/vgr/multiplay/raidbosses");

		// build json
		JSONObject attackJson = new JSONObject();
		try {
			attackJson.put("entity_id", raidBossEntityId);
			attackJson.put("damage", damage);
			attackJson.put("attack_player_count", attackPlayerCount);
			// The effect data and both player data fields go in as plain strings, unlike in
			// saveMultiplayData, which parses its data into nested objects.
			attackJson.put("effect_datas", compressedNamespacedEffectData);

			JSONArray nsForResponseJson = new JSONArray();
			for (int i = 0; i < namespacesForResponse.length; i++) {
				nsForResponseJson.put(namespacesForResponse[i]);
			}
			attackJson.put("namespaces_for_response", nsForResponseJson);

			JSONArray nsForSaveJson = new JSONArray();
			for (int i = 0; i < namespacesForSave.length; i++) {
				nsForSaveJson.put(namespacesForSave[i]);
			}
			attackJson.put("namespaces_for_save", nsForSaveJson);

			attackJson.put("player_data", playerData);
			attackJson.put("multiplay_data", playerSavedData);
			attackJson.put("replace", attackUnique);
		} catch (JSONException e) {
			ResponseSender.sendDefaultError(responseListener, "Can't make JSON.");
			return;
		}

		SakashoRequest sakashoRequest = new SakashoRequest();
		sakashoRequest.apiPath = urlBuilder.toString();
		// attackUnique picks one of two method codes and is also sent as the replace field, so the
		// two always agree.
		sakashoRequest.httpMethod = (attackUnique) ? 2 : 4;
		sakashoRequest.requestBody = new CookedRequestBody(attackJson.toString());
		sakashoRequest.sendWithPlayerId(new CookedResponseDelegate(responseListener));
	}

	/**
	 * unique_keys と guest_player_ids を送信してマルチプレイを開始します。
	 */
	public static void startMultiplay(String[] uniquekeys, final int[] guestPlayerIds, final ResponseListener responseListener) {

		// arguments param check
		try {
			ArgValidator.validateStringArray(uniquekeys);
			// Checked inline rather than through validateIntArray, so an empty guest list is
			// accepted while a null one is not.
			if (guestPlayerIds == null) {
				throw new IllegalArgumentException("int array validate error, int[] is null");
			}
		} catch (IllegalArgumentException exception) {
			ResponseSender.sendErrorWithMessage(responseListener, ErrorCode.INVALID_ARGUMENT, null);
			return;
		}

		// URL構築
		StringBuilder urlBuilder = new StringBuilder()
				.append("/v1/vgr/multiplay");

		// データ構築
		JSONObject postData = new JSONObject();
		try {
			JSONArray uniqueKeysJson = new JSONArray();
			for (int i = 0; i < uniquekeys.length; i++) {
				uniqueKeysJson.put(uniquekeys[i]);
			}
			postData.put("unique_keys", uniqueKeysJson);

			JSONArray guestPlayerIdsJson = new JSONArray();
			// Ids go in as JSON numbers, so {3, 7} becomes [3,7].
			for (int i = 0; i < guestPlayerIds.length; i++) {
				guestPlayerIdsJson.put(guestPlayerIds[i]);
			}
			postData.put("guest_player_ids", guestPlayerIdsJson);

		} catch (JSONException e) {
			ResponseSender.sendDefaultError(responseListener, "Can't make JSON.");
			return;
		}

		// API 呼び出し
		SakashoRequest request = new SakashoRequest();
		request.apiPath = urlBuilder.toString();
		// Starting a session uses method code 1, a code no other call in this class uses.
		request.httpMethod = 1;
		request.requestBody = new CookedRequestBody(postData.toString());
		request.sendWithPlayerId(new CookedResponseDelegate(responseListener));
	}

	/**
	 * マルチプレイのデータを保存します。
	 */
	public static void saveMultiplayData(String[] namespaces, String playerSavedData, boolean replace, String clientResult, ResponseListener responseListener) {

		// arguments param check
		try {
			// Only namespaces is checked here; the two data strings are checked by the JSON parse
			// below.
			ArgValidator.validateStringArray(namespaces);
		} catch (IllegalArgumentException exception) {
			ResponseSender.sendErrorWithMessage(responseListener, ErrorCode.INVALID_ARGUMENT, null);
			return;
		}

		// build url
		StringBuilder urlBuilder = new StringBuilder()
				.append("/v1/vgr/multiplay");

		// construct json
		//json object パース
		JSONObject playerSavedJson;
		JSONObject clientResultJson;
		try {
			// Both strings must be JSON object text; anything else, such as the array text "[1]",
			// is reported as INVALID_JSON rather than INVALID_ARGUMENT.
			playerSavedJson = new JSONObject(playerSavedData);
			clientResultJson = new JSONObject(clientResult);
		} catch (JSONException e) {
			ResponseSender.sendErrorWithMessage(responseListener, ErrorCode.INVALID_JSON, null);
			return;
		}

		JSONObject postData = new JSONObject();
		try {
			//name space
			JSONArray nameSpaceJson = new JSONArray();
			for (int i = 0; i < namespaces.length; i++) {
				nameSpaceJson.put(namespaces[i]);
			}
			postData.put("names", nameSpaceJson);
			postData.put("player_saved_data", playerSavedJson);
			postData.put("client_result", clientResultJson);
		} catch (JSONException e) {
			ResponseSender.sendDefaultError(responseListener, "Can't make JSON.");
			return;
		}

		SakashoRequest request = new SakashoRequest();
		request.apiPath = urlBuilder.toString();
		// replace selects between the same two method codes that attackRaidBoss picks with
		// attackUnique, but here it is not copied into the body.
		request.httpMethod = (replace) ? 2 : 4;
		request.requestBody = new CookedRequestBody(postData.toString());
		request.sendWithPlayerId(new CookedResponseDelegate(responseListener));
	}

	/**
	 * 一つ以上のレイドボスと、それぞれのレイドボスの指定 namespace のデータを取得する
	 */
	public static void getRaidBosses(String[] entityIds, String[] namespaces, ResponseListener responseListener) {

		// arguments param check
		try {
			ArgValidator.validateStringArray(entityIds);
			// namespaces may be empty, unlike entityIds, which must hold at least one non-empty
			// id.
			ArgValidator.validateNotNullStringArray(namespaces);
		} catch (IllegalArgumentException exception) {
			ResponseSender.sendErrorWithMessage(responseListener, ErrorCode.INVALID_ARGUMENT, null);
			return;
		}

		// build url
		StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append("/v1/vgr/multiplay/raidbosses");
		// Ids become one path segment and namespaces one query value, with each element encoded
		// and joined by commas.
		urlBuilder.append("/").append(EncodingUtils.joinUrlEncoded(entityIds, ","));
		urlBuilder.append("?namespaces=").append(EncodingUtils.joinUrlEncoded(namespaces, ","));

		// send
		SakashoRequest sakashoRequest = new SakashoRequest();
		sakashoRequest.apiPath = urlBuilder.toString();
		sakashoRequest.httpMethod = 0;
		sakashoRequest.sendWithPlayerId(new CookedResponseDelegate(responseListener));
	}

	/**
	 * 自分のレイドボス (/raidbosses/me) を取得します。
	 */
	public static void getMyRaidBosses(ResponseListener responseListener) {

		// build url
		StringBuilder urlBuilder = new StringBuilder()
				.append("/v1/vgr/multiplay/raidbosses/me");

		// send
		SakashoRequest sakashoRequest = new SakashoRequest();
		// No arguments are taken, so nothing is validated; like the other reads, this uses method
		// code 0 and sets no body.
		sakashoRequest.apiPath = urlBuilder.toString();
		sakashoRequest.httpMethod = 0;
		sakashoRequest.sendWithPlayerId(new CookedResponseDelegate(responseListener));
	}

	/**
	 * マルチデータ取得
	 */
	public static void getMultiplayData(int beforeTimestamp, ResponseListener responseListener) {

		// build url
		// The timestamp is appended unchecked: 1000 gives "/v1/vgr/multiplay/data/1000", and a
		// negative value keeps its minus sign.
		StringBuilder urlBuilder = new StringBuilder()
				.append("/v1/vgr/multiplay/data")
				.append("/").append(beforeTimestamp);

		// As with the other reads, method code 0 is used and no request body is set.
		SakashoRequest sakashoRequest = new SakashoRequest();
		sakashoRequest.apiPath = urlBuilder.toString();
		sakashoRequest.httpMethod = 0;
		sakashoRequest.sendWithPlayerId(new CookedResponseDelegate(responseListener));
	}

}
