/*
 * Requests the items offered by one item set from /v3/item_set. It first checks the set key and
 * that both probability digit counts lie between 0 and 8. Any failed check sends INVALID_ARGUMENT
 * to callback and makes no request.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

public class ItemSetApi {
    private static final String TAG = ItemSetApi.class.getSimpleName();

    /**
     * アイテムセットの提供アイテム一覧を取得する
     *
     * @param itemSetId アイテムセットのキー
     * @param lotItemProbabilityDisplayDigit アイテム排出確率を表示する最大小数点以下桁数 0から8の整数
     * @param groupKeyProbabilityDisplayDigit グループ内のアイテム排出確率を表示する最大小数点以下桁数 0から8の整数
     * @param callback コールバック
     */
    public static void getItemSetItems(final String itemSetId,
                                       final int lotItemProbabilityDisplayDigit,
                                       final int groupKeyProbabilityDisplayDigit,
                                       final ResponseListener callback) {

        // validate
        try {
            ArgValidator.validateString(itemSetId);
        } catch (IllegalArgumentException e) {
            ResponseSender.sendErrorWithMessage(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        // Both digit counts must lie in 0 to 8 inclusive, so 9 or -1 in either one is refused.
        if (lotItemProbabilityDisplayDigit < 0 || lotItemProbabilityDisplayDigit > 8 || groupKeyProbabilityDisplayDigit < 0 || groupKeyProbabilityDisplayDigit > 8) {
            ResponseSender.sendErrorWithMessage(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        // construct request
        StringBuilder sb = new StringBuilder();
        // Example: set s1 with digits 2 and 4 gives
        // /v3/item_set/s1/items?item_probability_display_digit=2&group_key_probability_display_digit=4.
        sb.append("/v3/item_set/").append(EncodingUtils.urlEncode(itemSetId))
            .append("/items?item_probability_display_digit=").append(lotItemProbabilityDisplayDigit)
            .append("&group_key_probability_display_digit=").append(groupKeyProbabilityDisplayDigit);

        SakashoRequest request = new SakashoRequest();
        request.apiPath = sb.toString();

        // go
        request.send(new CookedResponseDelegate(callback));
    }

    /**
     * Private constructor, because the class only holds static methods.
     */
    private ItemSetApi() {
    }
}
