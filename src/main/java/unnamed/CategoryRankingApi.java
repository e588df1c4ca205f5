/*
 * Builds request paths for the regular-ranking category endpoints and sends each through a new
 * SakashoRequest with the player ID, wrapping the caller's listener in a CookedResponseDelegate.
 * Methods that take string IDs check them first and, on failure, report INVALID_ARGUMENT through
 * ResponseSender without sending anything. Page, ipp and range values are appended as given, with
 * no range check.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

/**
 * カテゴリランキングAPIクラス
 */
public class CategoryRankingApi {

    private static final String TAG = CategoryRankingApi.class.getSimpleName();

    /**
     * Private, so the class is used only through its static methods.
     */
    private CategoryRankingApi() {
    }

    /**
     * カテゴリ一覧を取得します。
     * @param page ページ
     * @param ipp 項目数
     * @param delegate レスポンス結果を受け取るコールバック
     */
    public static void getCategories(
            int page,
            int ipp,
            ResponseListener delegate) {
        // Example: page 2 and ipp 20 give /v1/regular_ranking/categories?page=2&ipp=20.
        StringBuilder path = new StringBuilder();
        path.append("/v1/regular_ranking/categories");
        path.append("?page=").append(page);
        path.append("&ipp=").append(ipp);
        // Only apiPath is set on the request, so httpMethod and the other fields keep whatever
        // SakashoRequest starts with.
        SakashoRequest req = new SakashoRequest();
        req.apiPath = path.toString();
        req.sendWithPlayerId(new CookedResponseDelegate(delegate));
    }

    /**
     * カテゴリ内のランキングを取得します。
     *
     * @param categoryId カテゴリID
     * @param sort ソート順（0: default, 1: asc, 2: desc）
     * @param page ページ
     * @param ipp 項目数
     * @param delegate レスポンス結果を受け取るコールバック
     */
    public static void getCategoryRanking(
            String categoryId,
            int sort,
            int page,
            int ipp,
            ResponseListener delegate) {

        // Validate
        try {
            // On failure the error goes to the delegate and the method returns before any path is
            // built.
            ArgValidator.validateString(categoryId);
        } catch (IllegalArgumentException e) {
            ResponseSender.sendErrorWithMessage(delegate, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        StringBuilder path = new StringBuilder();
        path.append("/v1/regular_ranking/categories/")
                .append(EncodingUtils.urlEncode(categoryId));
        // Maps sort 1 to asc, 2 to desc and 0 to default, and ends the call with INVALID_ARGUMENT
        // for any other number even though categoryId passed. For categoryId c1, sort 2, page 1
        // and ipp 10 the path is
        // /v1/regular_ranking/categories/c1?page=1&ipp=10&sort_by_target_id=desc.
        String sortStr;
        if (sort == 1) {
            sortStr = "asc";
        } else if (sort == 2) {
            sortStr = "desc";
        } else if (sort == 0) {
            sortStr = "default";
        } else {
            ResponseSender.sendErrorWithMessage(delegate, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        path.append("?page=").append(page);
        path.append("&ipp=").append(ipp);
        path.append("&sort_by_target_id=").append(sortStr);

        SakashoRequest req = new SakashoRequest();
        req.apiPath = path.toString();
        req.sendWithPlayerId(new CookedResponseDelegate(delegate));
    }

    /**
     * カテゴリペアのスコア一覧を取得します。
     * @param categoryId カテゴリID
     * @param targetId ターゲットID
     * @param page ページ
     * @param ipp 項目数
     * @param delegate レスポンス結果を受け取るコールバック
     */
    public static void getCategoryPairRanking(
            String categoryId,
            String targetId,
            int page,
            int ipp,
            ResponseListener delegate) {

        // Validate
        try {
            ArgValidator.validateString(categoryId);
            ArgValidator.validateString(targetId);
        } catch (IllegalArgumentException e) {
            ResponseSender.sendErrorWithMessage(delegate, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        StringBuilder path = new StringBuilder();
        // Each ID goes through EncodingUtils.urlEncode on its own before the slash between them is
        // added.
        path.append("/v1/regular_ranking/categories/")
                .append(EncodingUtils.urlEncode(categoryId))
                .append("/")
                .append(EncodingUtils.urlEncode(targetId));

        path.append("?page=").append(page);
        path.append("&ipp=").append(ipp);

        SakashoRequest req = new SakashoRequest();
        req.apiPath = path.toString();
        req.sendWithPlayerId(new CookedResponseDelegate(delegate));
    }

    /**
     * カテゴリペアの前後のスコアを取得します。
     * @param categoryId カテゴリID
     * @param targetId ターゲットID
     * @param from 取得範囲の開始
     * @param to 取得範囲の終了
     * @param playerId プレイヤーID（null の場合は送信しません）
     * @param delegate レスポンス結果を受け取るコールバック
     */
    public static void getCategoryPairAround(
            String categoryId,
            String targetId,
            int from,
            int to,
            Integer playerId,
            ResponseListener delegate) {

        // Validate
        try {
            ArgValidator.validateString(categoryId);
            ArgValidator.validateString(targetId);
        } catch (IllegalArgumentException e) {
            ResponseSender.sendErrorWithMessage(delegate, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        StringBuilder path = new StringBuilder();
        // Example: IDs a and b with from 1 and to 5 give
        // /v1/regular_ranking/categories/a/b/around?from=1&to=5.
        path.append("/v1/regular_ranking/categories")
            .append("/").append(EncodingUtils.urlEncode(categoryId))
            .append("/").append(EncodingUtils.urlEncode(targetId))
            .append("/around");

        path.append("?from=").append(from);
        path.append("&to=").append(to);

        // player_id is optional: a null Integer leaves it out, otherwise its decimal value is
        // appended, so 42 adds &player_id=42.
        if (playerId != null) {
            path.append("&player_id=").append(playerId);
        }

        SakashoRequest req = new SakashoRequest();
        req.apiPath = path.toString();
        req.sendWithPlayerId(new CookedResponseDelegate(delegate));
    }
}
