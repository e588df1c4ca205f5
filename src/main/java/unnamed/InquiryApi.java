/*
 * Static helpers that build /v1/inquiry requests. Each builds a path, and sometimes a JSON body.
 * Each sends a SakashoRequest whose response goes through a CookedResponseDelegate wrapping the
 * caller's listener. Argument checks that fail report INVALID_ARGUMENT through ResponseSender and
 * send nothing.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class InquiryApi {

    private InquiryApi() {} // static class

    private static final String TAG = InquiryApi.class.getSimpleName();

    /** お問い合わせを取得 */
    public static void getInquiries(int page, int ipp, ResponseListener callback) {
        StringBuilder buf = new StringBuilder();
        buf.append("/v1/inquiry");
        buf.append("?page=").append(page);
        buf.append("&ipp=").append(ipp);
        SakashoRequest request = new SakashoRequest();
        request.apiPath = buf.toString();
        request.send(new CookedResponseDelegate(callback));
    }

    /** 特定のお問い合わせを取得 */
    public static void getInquiry(int inquiry_id, ResponseListener callback) {
        // The ID goes into the path, for example "/v1/inquiry/42".
        StringBuilder buf = new StringBuilder();
        buf.append("/v1/inquiry");
        buf.append('/').append(inquiry_id);
        SakashoRequest request = new SakashoRequest();
        request.apiPath = buf.toString();
        request.send(new CookedResponseDelegate(callback));
    }

    /** お問い合わせフラグの変更 */
    public static void updateInquiryFlag(int inquiry_id, int flag, ResponseListener callback) {
        // 指定できるのは 0 か 1 のみ
        if (flag == 0 || flag == 1) {
            setInquiryFlag(inquiry_id, flag, callback);
        } else {
            ResponseSender.sendErrorWithMessage(callback, ErrorCode.INVALID_ARGUMENT, null);
        }
    }

    /**
     * お問い合わせのフラグを既読にします。
     *
     * @param inquiry_id 更新対象のお問い合わせ ID。
     */
    public static void markInquiryAsRead(int inquiry_id, ResponseListener callback) {
        setInquiryFlag(inquiry_id, 2, callback);
    }

    /**
     * Shared by updateInquiryFlag and markInquiryAsRead. It sends {"flag":n} to "/v1/inquiry/<id>"
     * with method code 2.
     */
    private static void setInquiryFlag(int inquiry_id, int flag, ResponseListener callback) {
        StringBuilder buf = new StringBuilder();
        buf.append("/v1/inquiry");
        buf.append('/').append(inquiry_id);

        JSONObject json = new JSONObject();
        try {
            // The key is a constant and the value an int, so the exception is not expected. It is
            // rethrown unchecked rather than reported to the callback.
            json.put("flag", flag);
        } catch (JSONException e) {
            throw new RuntimeException("System error", e);
        }

        SakashoRequest request = new SakashoRequest();
        request.apiPath = buf.toString();
        request.httpMethod = 2;
        request.requestBody = new CookedRequestBody(json.toString());
        request.send(new CookedResponseDelegate(callback));
    }

    /**
     * お問い合わせするためのAPI
     *
     * @param message_body お問い合わせ内容
     * @param inquiry_id 指定した場合は uid として送信する
     */
    public static void createInquiry(String message_subject, String message_body,
            Integer inquiry_id, ResponseListener callback) {
        // Only null is rejected here, so empty strings are sent as they are.
        if (message_subject == null || message_body == null) {
            ResponseSender.sendErrorWithMessage(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        JSONObject json = new JSONObject();
        try {
            // "uid" appears only when an ID is given, for example
            // {"uid":7,"subject":"s","body":"b"}.
            if (inquiry_id != null) {
                json.put("uid", inquiry_id.intValue());
            }
            json.put("subject", message_subject);
            json.put("body", message_body);
        } catch (JSONException e) {
            throw new RuntimeException("System error", e);
        }

        SakashoRequest request = new SakashoRequest();
        request.apiPath = "/v1/inquiry";
        request.httpMethod = 1;
        request.requestBody = new CookedRequestBody(json.toString());
        request.send(new CookedResponseDelegate(callback));

    }

    /**
     * お問い合わせの返信件数を取得します
     * @param search_query 検索内容
     * @param callback 非同期処理結果の受け取り口
     */
    public static void getNumReplies(String search_query,ResponseListener callback){
        try {
            // Any argument that validateString rejects becomes INVALID_ARGUMENT, and no request is
            // made.
            ArgValidator.validateString(search_query);
        } catch (IllegalArgumentException e) {
            ResponseSender.sendErrorWithMessage(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        StringBuilder buf = new StringBuilder();
        buf.append("/v1/inquiry");
        buf.append("/num_replies");
        // The query is free text, so it is URL-encoded before it goes into the query string.
        buf.append("?search_query=").append(EncodingUtils.urlEncode(search_query));
        SakashoRequest request = new SakashoRequest();
        request.apiPath = buf.toString();
        request.send(new CookedResponseDelegate(callback));

    }


}
