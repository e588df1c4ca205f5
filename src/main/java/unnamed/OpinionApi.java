/*
 * Builds opinion requests. One reads the categories from "/v1/opinion/categories". The other posts
 * a message with its category ID as JSON to "/v1/opinion/messages" using method code 1. Both
 * deliver through a CookedResponseDelegate.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class OpinionApi {

    private OpinionApi() {} // static class

    private static final String TAG = OpinionApi.class.getSimpleName();

    /** 意見カテゴリを取得する。 */
    public static void getOpinionCategories(ResponseListener callback) {
        StringBuilder buf = new StringBuilder();
        buf.append("/v1/opinion/categories");
        SakashoRequest request = new SakashoRequest();
        request.apiPath = buf.toString();
        request.send(new CookedResponseDelegate(callback));
    }

    /**
     * カテゴリを指定して指定したメッセージを投稿する。
     * @param opinionCategory カテゴリ ID
     * @param consultationMessage 投稿するメッセージ
     * @param callback 非同期処理結果の受け取り口
     */
    public static void postOpinion(Integer opinionCategory, String consultationMessage, ResponseListener callback) {

        // No argument is checked. With org.json, putting a null value removes the key, so a null
        // message or category is simply left out of the body.
        JSONObject json = new JSONObject();
        try {
            json.put("message", consultationMessage);
            json.put("category_id", opinionCategory);
        } catch (JSONException e) {
            // Unlike InquiryApi, a JSON failure is reported to the callback as a default error,
            // and no request is sent.
            ResponseSender.sendDefaultError(callback, "Can't make JSON.");
            return;
        }

        StringBuilder buf = new StringBuilder();
        buf.append("/v1/opinion/messages");
        SakashoRequest request = new SakashoRequest();
        request.apiPath = buf.toString();
        request.httpMethod = 1;
        request.requestBody = new CookedRequestBody(json.toString());
        request.send(new CookedResponseDelegate(callback));
    }
}
