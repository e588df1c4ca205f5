/*
 * Sends requests for step-up lots: the list under /v1/step_up_lot, probability details under
 * /v3/step_up_lot, and the lot for one step-up key and lot key. The keyed calls validate their
 * keys first, and the detail call also limits both digit counts to 0 to 8. On any failure callback
 * gets INVALID_ARGUMENT and no request is sent. Keys are URL-encoded into the paths.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

public final class StepUpApi {
    /**
     * ステップアップクジ情報の取得
     *
     * @param callback コールバック
     */
    public static void getStepUp(final ResponseListener callback) {
        // construct request
        StringBuilder sb = new StringBuilder();
        sb.append("/v1/step_up_lot");
        SakashoRequest request = new SakashoRequest();
        request.apiPath = sb.toString();
        // httpMethod 0, the same value the detail request uses.
        request.httpMethod = 0;
        // go
        request.send(new CookedResponseDelegate(callback));
    }

    /**
     * ステップアップクジの確率表示情報を取得
     *
     * @param stepUpLotKey ステップアップクジのキー
     * @param lotItemProbabilityDisplayDigit アイテム排出確率を表示する最大小数点以下桁数 0から8の整数
     * @param groupKeyProbabilityDisplayDigit グループ内のアイテム排出確率を表示する最大小数点以下桁数 0から8の整数
     * @param callback コールバック
     */
    public static void getStepUpDetail(final String stepUpLotKey,
                                                      final int lotItemProbabilityDisplayDigit,
                                                      final int groupKeyProbabilityDisplayDigit,
                                                      final ResponseListener callback
    ) {
        // validate
        try {
            // A rejected key ends the call before the digit counts are checked.
            ArgValidator.validateString(stepUpLotKey);
        } catch (IllegalArgumentException e) {
            ResponseSender.sendErrorWithMessage(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        // Same 0 to 8 limit on both digit counts as the item set request, so -1 or 9 is refused.
        if (lotItemProbabilityDisplayDigit < 0 || lotItemProbabilityDisplayDigit > 8 || groupKeyProbabilityDisplayDigit < 0 || groupKeyProbabilityDisplayDigit > 8) {
            ResponseSender.sendErrorWithMessage(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        // construct request
        SakashoRequest request = new SakashoRequest();
        // Example: key k with digits 2 and 4 gives
        // /v3/step_up_lot/k/detail?item_probability_display_digit=2&group_key_probability_display_digit=4.
        request.apiPath = "/v3/step_up_lot/" + EncodingUtils.urlEncode(stepUpLotKey) + "/detail?item_probability_display_digit=" + lotItemProbabilityDisplayDigit + "&group_key_probability_display_digit=" + groupKeyProbabilityDisplayDigit;
        request.httpMethod = 0;
        // go
        request.send(new CookedResponseDelegate(callback));
    }

    /**
     * ステップアップクジの回数別ロット情報の取得
     *
     * @param stepUpLotKey ステップアップクジのキー
     * @param lotKey ロットキー
     * @param callback コールバック
     */
    public static void getStepUpLot(final String stepUpLotKey,
                                                  final String lotKey,
                                                  final ResponseListener callback
    ) {
        // validate
        try {
            ArgValidator.validateString(stepUpLotKey);
            // Both keys must pass, and either one failing sends INVALID_ARGUMENT.
            ArgValidator.validateString(lotKey);
        } catch (IllegalArgumentException e) {
            ResponseSender.sendErrorWithMessage(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        // construct request
        SakashoRequest request = new SakashoRequest();
        // Example: key k and lot key l give /v1/step_up_lot/k/l.
        request.apiPath = "/v1/step_up_lot/" + EncodingUtils.urlEncode(stepUpLotKey) + "/" + EncodingUtils.urlEncode(lotKey);
        // Sent with httpMethod 2, while the two other requests here use 0.
        request.httpMethod = 2;
        // go
        request.send(new CookedResponseDelegate(callback));
    }


}
