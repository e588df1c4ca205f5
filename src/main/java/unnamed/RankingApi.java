/*
 * Wraps the ranking endpoints. Each static method builds a path, and for score posts a JSON body,
 * then sends a SakashoRequest carrying the player ID with the caller's listener wrapped in a
 * CookedResponseDelegate. Invalid choices are answered through ResponseSender without sending: an
 * unknown ranking type gets a default error with a message, while bad unique-key arrays get
 * INVALID_ARGUMENT. IDs, ranges and page values go into the URL as given.
 */
package unnamed;

import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ランキングAPIクラスです。
 */
public class RankingApi {
    
    /**
     * Tag string kept for this class; nothing in this class reads it.
     */
    private static final String TAG = RankingApi.class.getSimpleName();
    
    private RankingApi() {
    }
    
    /**
     * ランキング一覧を取得します。
     * @param delegate API実行結果用コールバック
     */
    public static void getRankings(ResponseListener delegate) {
        SakashoRequest req = new SakashoRequest();
        // Only apiPath is set; httpMethod is left as SakashoRequest starts it.
        req.apiPath = "/v1/rankings";
        req.sendWithPlayerId(new CookedResponseDelegate(delegate));
    }
    
    /**
     * ランキング詳細を取得します。
     * @param rankingId ランキングID
     * @param delegate API実行結果用コールバック
     */
    public static void getRanking(int rankingId, ResponseListener delegate) {
        StringBuilder path = new StringBuilder();
        // The int ID is appended as decimal text, so 12 gives /v1/rankings/12.
        path.append("/v1/rankings/").append(rankingId);
        SakashoRequest req = new SakashoRequest();
        req.apiPath = path.toString();
        req.sendWithPlayerId(new CookedResponseDelegate(delegate));
    }
    
    /**
     * 前後のランキングを取得します。
     * 第2引数でtype=0(全員), type=1(友達) が選択できます。
     * @param rankingId ランキングID
     * @param type ランキングタイプ
     * @param from 取得範囲の開始
     * @param to 取得範囲の終了
     * @param delegate API実行結果用コールバック
     */
    public static void getRankAround(int rankingId, int type, int from, int to, ResponseListener delegate) {
        StringBuilder path = new StringBuilder();
        path.append("/v1/rankings/").append(rankingId).append("/rank");
        // type 0 selects the all-players around view and 1 the friend one. Any other value ends
        // with a default error naming it, such as Type is not allowed: 2. For ranking 5, type 1,
        // from 1 and to 10 the path is /v1/rankings/5/rank/friend_around?from=1&to=10.
        if (type == 0) {
            path.append("/around");
        } else if (type == 1) {
            path.append("/friend_around");
        } else {
            ResponseSender.sendDefaultError(delegate, "Type is not allowed: " + type);
            return;
        }
        path.append("?from=").append(from);
        path.append("&to=").append(to);
        
        SakashoRequest req = new SakashoRequest();
        req.apiPath = path.toString();
        req.sendWithPlayerId(new CookedResponseDelegate(delegate));
    }
    
    /**
     * ランキングのトップを取得します。
     * 第2引数でtype=0(全員), type=1(友達) が選択できます。
     * @param rankingId ランキングID
     * @param type ランキングタイプ
     * @param page ページ
     * @param ipp 取得するランキング数
     * @param delegate API実行結果用コールバック
     */
    public static void getRankTop(int rankingId, int type, int page, int ipp, ResponseListener delegate) {
        StringBuilder path = new StringBuilder();
        path.append("/v1/rankings/").append(rankingId).append("/rank");
        // Same type rule as getRankAround, but with top and friend_top plus paging: ranking 5,
        // type 0, page 2 and ipp 50 give /v1/rankings/5/rank/top?page=2&ipp=50.
        if (type == 0) {
            path.append("/top");
        } else if (type == 1) {
            path.append("/friend_top");
        } else {
            ResponseSender.sendDefaultError(delegate, "Type is not allowed: " + type);
            return;
        }
        path.append("?page=").append(page);
        path.append("&ipp=").append(ipp);
        
        SakashoRequest req = new SakashoRequest();
        req.apiPath = path.toString();
        req.sendWithPlayerId(new CookedResponseDelegate(delegate));
    }
    
    /**
     * スコアを投稿します。
     * @param rankingId ランキングID
     * @param score スコア
     * @param extra 追加情報（null の場合は送信しません）
     * @param delegate API実行結果用コールバック
     */
    public static void postScore(int rankingId, double score, String extra,
            ResponseListener delegate) {
        StringBuilder path = new StringBuilder();
        path.append("/v1/rankings/").append(rankingId);
        JSONObject bodyJson = new JSONObject();
        try {
            // org.json rejects NaN and infinite doubles, which ends the call with the System error
            // message. extra is added only when non-null, so a null extra leaves the key out
            // rather than sending JSON null.
            bodyJson.put("score", score);
            if (extra != null) {
                bodyJson.put("extra", extra);
            }
        } catch (JSONException e) {
            ResponseSender.sendDefaultError(delegate, "System error");
            return;
        }

        SakashoRequest req = new SakashoRequest();
        req.apiPath = path.toString();
        // Score posts use the same path as getRanking but set httpMethod 1 and attach a body,
        // while getRanking sets neither.
        req.httpMethod = 1;
        req.requestBody = new CookedRequestBody(bodyJson.toString());
        req.sendWithPlayerId(new CookedResponseDelegate(delegate));
    }

    /**
     * ランキング報酬を取得します。
     * @param rankingId ランキングID
     * @param delegate API実行結果用コールバック
     */
    public static void getRewards(int rankingId, ResponseListener delegate) {
        StringBuilder path = new StringBuilder();
        path.append("/v1/rankings/").append(rankingId).append("/rewards");
        SakashoRequest req = new SakashoRequest();
        req.apiPath = path.toString();
        // httpMethod 2 with no body; the ranking ID in the path is the only input.
        req.httpMethod = 2;
        req.sendWithPlayerId(new CookedResponseDelegate(delegate));
    }

    /**
     * ランキングマスター配列を取得します
     * @param uniqueKeys マスターを取得するユニークキー
     * @param delegate API実行結果用コールバック
     */
    public static void getRankingMasters(String[] uniqueKeys, ResponseListener delegate) {
        SakashoSystem.isDebugEnabled();
        try {
            // An invalid array gives INVALID_ARGUMENT and no request. Otherwise the keys become
            // one path segment joined with commas, so keys a and b give /v1/ranking_masters/a,b.
            ArgValidator.validateStringArray(uniqueKeys);
        } catch (IllegalArgumentException e) {
            ResponseSender.sendErrorWithMessage(delegate, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        StringBuilder path = new StringBuilder();
        path.append("/v1/ranking_masters/").append(EncodingUtils.joinUrlEncoded(uniqueKeys, ","));
        SakashoRequest req = new SakashoRequest();
        req.apiPath = path.toString();
        req.sendWithPlayerId(new CookedResponseDelegate(delegate));
    }

    /**
     * 複数ランキングの自分のスコア情報を取得します。
     * @param uniqueKeys ランキングのユニークキー
     * @param delegate API実行結果用コールバック
     */
    public static void getMultiRankings(String[] uniqueKeys,
                                        ResponseListener delegate) {

        // Validate
        try {
            ArgValidator.validateStringArray(uniqueKeys);
        } catch (IllegalArgumentException e) {
            ResponseSender.sendErrorWithMessage(delegate, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        StringBuilder path = new StringBuilder();
        path.append("/v1/multi_rankings/rank/self");
        // Unlike getRankingMasters, the joined keys go in the unique_keys query parameter: keys a
        // and b give /v1/multi_rankings/rank/self?unique_keys=a,b.
        path.append("?unique_keys=").append(EncodingUtils.joinUrlEncoded(uniqueKeys, ","));

        SakashoRequest req = new SakashoRequest();
        req.apiPath = path.toString();
        req.httpMethod = 0;

        req.sendWithPlayerId(new CookedResponseDelegate(delegate));
    }
}
