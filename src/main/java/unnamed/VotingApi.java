/*
 * Wraps the voting endpoints under /v1/voting: schedule lists, either all or by unique keys, vote
 * counts for a key over a time range, the player's own counts, and casting votes. Each call first
 * validates its string arguments with ArgValidator. When a check fails it answers INVALID_ARGUMENT
 * to callback and sends nothing. It then builds a path and sends it through a SakashoRequest with
 * a CookedResponseDelegate. Only vote sets a JSON body and httpMethod 1; the other calls leave
 * both unset.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class VotingApi {
    private static final String TAG = VotingApi.class.getSimpleName();

    /**
     * 投票スケジュール一覧を取得する
     *
     * @param callback コールバック
     */
    public static void getSchedules(final ResponseListener callback) {
        // construct request
        StringBuilder sb = new StringBuilder();
        // No filter is sent, so the server's full schedule list comes back.
        sb.append("/v1/voting/schedules");
        SakashoRequest request = new SakashoRequest();
        request.apiPath = sb.toString();
        // go
        request.send(new CookedResponseDelegate(callback));
    }


    /**
     * ユニークキーを指定して投票スケジュールを取得する
     *
     * @param uniqueKeys ユニークキー
     * @param callback コールバック
     */
    public static void getSchedulesByKeys(final String[] uniqueKeys,
                                                  final ResponseListener callback) {
        // validate
        try {
            // An array that ArgValidator rejects ends the call with INVALID_ARGUMENT before any
            // key is encoded.
            ArgValidator.validateStringArray(uniqueKeys);
        } catch (IllegalArgumentException e) {
            ResponseSender.sendErrorWithMessage(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        // Example: keys a and b give /v1/voting/schedules?unique_keys=a,b, with each key
        // URL-encoded before joining.
        String keysStr = EncodingUtils.joinUrlEncoded(uniqueKeys, ",");
        SakashoRequest request;

        // construct request
        request = new SakashoRequest();
        request.apiPath = "/v1/voting/schedules?unique_keys=" + keysStr;
        // go
        request.send(new CookedResponseDelegate(callback));
    }


    /**
     * 指定期間の投票数を取得する
     *
     * @param uniqueKey ユニークキー
     * @param start 期間の開始時刻 (unixtime)
     * @param end 期間の終了時刻 (unixtime)
     * @param callback コールバック
     */
    public static void getVoteCounts(final String uniqueKey,
                                      final int start,
                                      final int end,
                                      final ResponseListener callback) {
        // validate
        try {
            // A rejected key ends the call before any path is built.
            ArgValidator.validateString(uniqueKey);
        } catch (IllegalArgumentException e) {
            ResponseSender.sendErrorWithMessage(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        // construct request
        StringBuilder sb = new StringBuilder();
        sb.append("/v1/voting/counts");
        sb.append("?unique_key=").append(EncodingUtils.urlEncode(uniqueKey));
        // Example: key k, start 100 and end 200 give
        // /v1/voting/counts?unique_key=k&from_datetime_unixtime=100&to_datetime_unixtime=200.
        sb.append("&from_datetime_unixtime=").append(start);
        sb.append("&to_datetime_unixtime=").append(end);

        SakashoRequest request = new SakashoRequest();
        request.apiPath = sb.toString();
        // go
        request.send(new CookedResponseDelegate(callback));
    }


    /**
     * 投票する
     *
     * @param uniqueKey ユニークキー
     * @param boxKey ボックスキー
     * @param currencyId 通貨ID
     * @param voteNum 投票数
     * @param callback コールバック
     */
    public static void vote(final String uniqueKey,
                             final String boxKey,
                             final int currencyId,
                             final int voteNum,
                             final ResponseListener callback) {
        // validate
        try {
            // Both keys must pass; currencyId and voteNum are sent as given.
            ArgValidator.validateString(uniqueKey);
            ArgValidator.validateString(boxKey);
        } catch (IllegalArgumentException e) {
            ResponseSender.sendErrorWithMessage(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        // construct json data
        JSONObject jsonData = new JSONObject();
        // Example: key k, box b, currency 101 and 5 votes give a body with unique_key k, box_key
        // b, currency_id 101 and num_of_votes 5.
        try {
            jsonData.put("unique_key", uniqueKey);
            jsonData.put("box_key", boxKey);
            jsonData.put("currency_id", currencyId);
            jsonData.put("num_of_votes", voteNum);
        } catch (JSONException e) {
            // A JSON failure is thrown to the caller as a RuntimeException instead of going to
            // callback.
            throw new RuntimeException("System error", e);
        }

        // construct request
        StringBuilder sb = new StringBuilder();
        sb.append("/v1/voting/vote");

        SakashoRequest request = new SakashoRequest();
        request.apiPath = sb.toString();
        // Sent with httpMethod 1, with the JSON text as the body.
        request.httpMethod = 1;
        request.requestBody = new CookedRequestBody(jsonData.toString());
        // go
        request.send(new CookedResponseDelegate(callback));
    }


    /**
     * 自分の投票数を取得する
     *
     * @param uniqueKey ユニークキー
     * @param callback コールバック
     */
    public static void getMyVoteCounts(final String uniqueKey, final ResponseListener callback) {
        // validate
        try {
            // A rejected key gets INVALID_ARGUMENT, and nothing is sent.
            ArgValidator.validateString(uniqueKey);
        } catch (IllegalArgumentException e) {
            ResponseSender.sendErrorWithMessage(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        // construct request
        StringBuilder sb = new StringBuilder();
        sb.append("/v1/voting/me/counts");
        // Example: key k gives /v1/voting/me/counts?unique_key=k.
        sb.append("?unique_key=").append(EncodingUtils.urlEncode(uniqueKey));

        SakashoRequest request = new SakashoRequest();
        request.apiPath = sb.toString();
        // go
        request.send(new CookedResponseDelegate(callback));
    }

    /**
     * Private constructor, because only the static methods are used.
     */
    private VotingApi() {
    }
}
