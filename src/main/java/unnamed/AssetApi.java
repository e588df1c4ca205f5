/*
 * Fetches asset lists from the server and compares them with a list the caller already has.
 * getAsset checks the name, puts it into the asset path and sends a request tied to the player.
 * getAssetDiff runs getAsset through a wrapping listener that decodes the server's list and passes
 * it to diffFileLists together with the caller's list. The caller then receives the diff JSON in
 * place of the response body. diffFileLists and parseFileMap work on strings only, match entries
 * by their file value and keep no state between calls.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AssetApi {

    public static void getAsset(final String sAssetName,
                                final ResponseListener listener) {
        try {
            // An invalid name is reported to the listener as INVALID_PARAMETER, and no request is
            // sent.
            ArgValidator.validateString(sAssetName);

        } catch (final IllegalArgumentException ex) {
            ResponseSender.sendErrorWithMessage(listener,
                    ErrorCode.INVALID_PARAMETER, null);
            return;
        }

        final String apiPath =
                "/v2/assets/" + EncodingUtils.urlEncode(sAssetName);
        final SakashoRequest request = new SakashoRequest();
        request.apiPath = apiPath;
        request.sendWithPlayerId(new CookedResponseDelegate(listener));
    }

    public static void getAssetDiff(final String sAssetName,
                                    final String filesJsonString, final ResponseListener listener) {
        // The caller's list is the old side of the diff and the server's response is the new side.
        // Entries that only the server has come back in files, and entries that only the caller's
        // list has come back in removed_files.
        getAsset(sAssetName, new ResponseListener() {
            @Override
            public final void onSuccess(final int nStatusCode,
                                        final ResponseHeader[] headers, final byte[] body) {
                try {
                    // Status code and headers from the fetched response are passed on unchanged;
                    // only the body is replaced by the diff JSON.
                    final String json = TextCodec.decodeUtf8(body);
                    final String diff = diffFileLists(
                            filesJsonString, json);
                    listener.onSuccess(nStatusCode, headers,
                            TextCodec.encodeUtf8(diff));

                } catch (final IllegalArgumentException ex) {
                    // Malformed JSON on either side reaches this point as IllegalArgumentException
                    // and is reported as INVALID_PARAMETER, not as a response error.
                    ResponseSender.sendErrorWithMessage(listener,
                            ErrorCode.INVALID_PARAMETER, null);
                }
            }

            @Override
            public final void onError(final int nStatusCode,
                                      final String eCode, final byte[] body) {
                // Errors and the retry count go straight to the caller's listener, so the wrapper
                // differs from it only in the success body.
                listener.onError(nStatusCode, eCode, body);
            }

            @Override
            public final int getRetryCount() {
                return listener.getRetryCount();
            }
        });
    }

    /**
     * アセットリストの差分を計算する。
     * 入力、出力ともにJSON文字列。
     *
     * @param sOldFilesJson 古いアセットリストが書かれたJSON文字列
     * @param sNewFilesJson 新しいアセットリストが書かれたJSON文字列
     * @return 差分のJSON文字列
     * @throws IllegalArgumentException 引数または{@link JSONObject}の生成に置いてエラーが生じた場合に投げられる。
     */
    static String diffFileLists(final String sOldFilesJson, final String sNewFilesJson)
            throws IllegalArgumentException {

        // Each list becomes a map from file name to its full entry, so the loops below can look up
        // entries by name instead of by position.
        final Map<String, JSONObject> oldFilesMap;
        try {
            oldFilesMap = parseFileMap(sOldFilesJson);
        } catch (JSONException e) {
            throw new IllegalArgumentException();
        }

        final Map<String, JSONObject> newFilesMap;
        try {
            newFilesMap = parseFileMap(sNewFilesJson);
        } catch (JSONException e) {
            throw new IllegalArgumentException();
        }

        final JSONArray changedFilesArray = new JSONArray();
        // Example: old {a:h1, b:h2} and new {a:h1, c:h3} give files [c] and removed_files
        // [{file:b}]. If a's hash had changed to h9, a's new entry would also appear in files.
        for (final String sNewFileName : newFilesMap.keySet()) { //新しいアセットリストを走査
            final JSONObject newFileInfo = newFilesMap.get(sNewFileName);
            final JSONObject oldFileInfo = oldFilesMap.get(sNewFileName);
            if (oldFileInfo == null) { //古いアセットリストにそのアセットの情報が含まれていないなら、全量取得の対象
                changedFilesArray.put(newFileInfo);
                continue;
            }

            // 片方しかハッシュが存在しない場合も全量取得の対象
            oldFilesMap.remove(sNewFileName);

            final String sOldFileHash = JsonHelper.getStringOrDefault(oldFileInfo, "hash_value", null);
            final String sNewFileHash = JsonHelper.getStringOrDefault(newFileInfo, "hash_value", null);

            // When both hashes are missing the entry also counts as changed, so entries without
            // hash_value are always listed again.
            if (sOldFileHash == null || sNewFileHash == null || !sOldFileHash.equals(sNewFileHash)) {
                changedFilesArray.put(newFileInfo);
            }
        }

        // Each name matched in the first loop was removed from oldFilesMap, so at this point it
        // holds only names the new list lacks. Each of these becomes an object with only a file
        // field.
        final JSONArray deletedFilesArray = new JSONArray();
        for (final String sRemovedFileName : oldFilesMap.keySet()) {
            final JSONObject removedFileInfo = new JSONObject();
            try {
                removedFileInfo.put("file", sRemovedFileName);
                deletedFilesArray.put(removedFileInfo);
            } catch (JSONException e) {
                throw new IllegalArgumentException();
            }
        }

        // 上の二つの計算結果をひとつのJSONObjectにまとめる
        final JSONObject resultJSON = new JSONObject();
        try {
            resultJSON.put("files", changedFilesArray);
            resultJSON.put("removed_files", deletedFilesArray);
        } catch (JSONException e) {
            throw new IllegalArgumentException();
        }

        // The keys files and removed_files are always present, even when their arrays are empty.
        return resultJSON.toString();
    }

    /**
     * ファイル一覧JSON文字列の「files」部分を解析し、「file」の値をキーとするMapを返す。
     */
    private static Map<String, JSONObject> parseFileMap(final String sFilesJson)
            throws JSONException {
        final JSONObject fileElementJSON = new JSONObject(sFilesJson);
        final JSONArray filesArray = fileElementJSON.getJSONArray("files");

        if (filesArray == null) {
            throw new JSONException("");
        }

        final Map<String, JSONObject> fileMap = new HashMap<String, JSONObject>();
        for (int i = 0; i < filesArray.length(); ++i) {
            // A non-object element or an entry without file throws JSONException. If a file name
            // appears twice, the later entry replaces the earlier one in the map.
            final JSONObject fileObj = filesArray.getJSONObject(i);
            fileMap.put(fileObj.getString("file"), fileObj);
        }

        return fileMap;
    }

    /**
     * Sends a fixed path, with no arguments and no validation, and passes the response to the
     * listener unchanged.
     */
    public static void getAssetUrlBase(final ResponseListener listener) {
        StringBuilder apiPathBuilder = new StringBuilder();
        apiPathBuilder.append("/v2/assets/url/base");

        final SakashoRequest request = new SakashoRequest();
        request.apiPath = apiPathBuilder.toString();
        request.sendWithPlayerId(new CookedResponseDelegate(listener));
    }

}
