/*
 * Sends requests for step-up lots under /v1/multi_vc_step_up_lot: the lot list, one lot for a
 * given key, lot key and step, and probability details. The two keyed calls check their string
 * keys first. When a check fails they answer INVALID_ARGUMENT and send no request. Each call sets
 * its own httpMethod value before sending.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

public final class MultiVcStepUpApi {
    /**
     * ステップアップクジ情報の取得
     *
     * @param callback コールバック
     */
    public static void getMultiVcStepUp(final ResponseListener callback) {
        // construct request
        StringBuilder sb = new StringBuilder();
        sb.append("/v1/multi_vc_step_up_lot");
        SakashoRequest request = new SakashoRequest();
        request.apiPath = sb.toString();
        // httpMethod 0, the same value the detail request uses.
        request.httpMethod = 0;
        // go
        request.send(new CookedResponseDelegate(callback));
    }

    /**
     * ステップアップクジの回数別ロット情報の取得
     *
     * @param stepUpLotKey ステップアップクジのキー
     * @param lotKey ロットキー
     * @param step 回数
     * @param callback コールバック
     */
    public static void getMultiVcStepUpLot(final String stepUpLotKey,
                                           final String lotKey,
                                           final int step,
                                           final ResponseListener callback
    ) {
        // validate
        try {
            // Both keys must pass validation, and either one failing sends INVALID_ARGUMENT.
            ArgValidator.validateString(stepUpLotKey);
            ArgValidator.validateString(lotKey);
        } catch (IllegalArgumentException e) {
            ResponseSender.sendErrorWithMessage(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        // construct request
        SakashoRequest request = new SakashoRequest();
        // Example: key a, lot key b and step 3 give /v1/multi_vc_step_up_lot/a/b/3, with the keys
        // placed in the path as given.
        request.apiPath = "/v1/multi_vc_step_up_lot/" + stepUpLotKey + "/" + lotKey + "/" + step;
        // This lookup is sent with httpMethod 2, while the two other requests here use 0.
        request.httpMethod = 2;
        // go
        request.send(new CookedResponseDelegate(callback));
    }

    /**
     * ステップアップクジの確率表示情報を取得
     *
     * @param stepUpLotKey ステップアップクジのキー
     * @param lotItemProbabilityDisplayDigit アイテム排出確率を表示する最大小数点以下桁数
     * @param groupKeyProbabilityDisplayDigit グループ内のアイテム排出確率を表示する最大小数点以下桁数
     * @param callback コールバック
     */
    public static void getMultiVcStepUpDetail(final String stepUpLotKey,
                                              final int lotItemProbabilityDisplayDigit,
                                              final int groupKeyProbabilityDisplayDigit,
                                              final ResponseListener callback
    ) {
        // validate
        try {
            ArgValidator.validateString(stepUpLotKey);
        } catch (IllegalArgumentException e) {
            ResponseSender.sendErrorWithMessage(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        // construct request
        StringBuilder sb = new StringBuilder();
        sb.append("/v1/multi_vc_step_up_lot");
        sb.append("/" + stepUpLotKey);
        sb.append("/detail");
        // Example: key a with digits 2 and 4 gives
        // /v1/multi_vc_step_up_lot/a/detail?item_probability_display_digit=2&group_key_probability_display_digit=4.
        sb.append("?item_probability_display_digit=").append(lotItemProbabilityDisplayDigit);
        sb.append("&group_key_probability_display_digit=").append(groupKeyProbabilityDisplayDigit);

        SakashoRequest request = new SakashoRequest();
        request.apiPath = sb.toString();
        request.httpMethod = 0;
        // go
        request.send(new CookedResponseDelegate(callback));
    }

}
