/*
 * Passes responses through to a delegate, except that a response flagged as cached first gets
 * fresh common values merged into it. A cached response triggers a second request to
 * /v1/common_response.json. Only when that request succeeds does the delegate see the original
 * status and headers with the merged body. Errors and retry counts go straight to or come straight
 * from the delegate.
 */
package unnamed;

import java.util.Iterator;

import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonKeyValueListener implements ResponseListener {
    private static final String TAG = CommonKeyValueListener.class.getSimpleName();
    private ResponseListener delegate;

    public CommonKeyValueListener(ResponseListener delegate) {
        this.delegate = delegate;
    }

    public final void onSuccess(final int status, final ResponseHeader[] resHeaders, final byte[] cookedResponseBody) {
        // キャッシュされたレスポンスかどうかをヘッダから判定する
        boolean isCached = false;
        // Only the presence of the header counts, matched by exact, case-sensitive name through
        // equals; its value is ignored.
        for (final ResponseHeader hdr : resHeaders) {
            if ("X-Sakasho-Cached-Response".equals(hdr.name)) {
                isCached = true;
                break;
            }
        }

        if (!isCached) {
            SakashoSystem.isDebugEnabled();

            delegate.onSuccess(status, resHeaders, cookedResponseBody);
        } else {
            SakashoSystem.isDebugEnabled();

            // 共通レスポンスを取得し、キャッシュされたレスポンスにマージする
            ResponseListener commonResponseJsonDelegate = new ResponseListener() {
                @Override
                public final void onSuccess(final int commonStatus, final ResponseHeader[] commonHeaders, final byte[] commonResponseBody) {
                    // Top-level keys of the common response overwrite those of the cached body, so
                    // nested objects are replaced whole. Example: cached {"a":1,"b":2} and common
                    // {"b":3,"c":4} give {"a":1,"b":3,"c":4}.
                    try {
                        String responseBefore = TextCodec.decodeUtf8(cookedResponseBody);
                        SakashoSystem.isDebugEnabled();
                        new StringBuilder("UpdateCommonKeyValuesDelegate: BEFORE: ").append(responseBefore);
                        JSONObject current = new JSONObject(responseBefore);
                        JSONObject merging = new JSONObject(TextCodec.decodeUtf8(commonResponseBody));
                        Iterator<String> keys = merging.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            current.put(key, merging.get(key));
                        }
                        String responseAfter = current.toString();
                        SakashoSystem.isDebugEnabled();
                        new StringBuilder("UpdateCommonKeyValuesDelegate: AFTER: ").append(responseAfter);

                        // The outer status and headers are reused, so the delegate still sees the
                        // cached-response header.
                        delegate.onSuccess(status, resHeaders, TextCodec.encodeUtf8(responseAfter));
                    } catch (JSONException e) {
                        // If either body fails to parse as a JSON object, the result is
                        // RESPONSE_PARSE_ERROR and the cached body is not delivered.
                        ResponseSender.sendErrorWithMessage(delegate, ErrorCode.RESPONSE_PARSE_ERROR, "Can't parse response JSON");
                    }
                }

                @Override
                public final void onError(final int commonStatus, final String reason, final byte[] commonResponseBody) {
                    // The delegate gets the common request's status, reason and body, not those of
                    // the original cached response.
                    delegate.onError(commonStatus, reason, commonResponseBody);
                }

                @Override
                public final int getRetryCount() {
                    return delegate.getRetryCount();
                }
            };
            final SakashoRequest sr = new SakashoRequest();
            sr.apiPath = "/v1/common_response.json";
            sr.sendWithPlayerId(new CookedResponseDelegate(commonResponseJsonDelegate));
        }
    }

    public final void onError(final int status, final String reason, final byte[] cookedResponseBody) {
        delegate.onError(status, reason, cookedResponseBody);
    }

    public final int getRetryCount() {
        return delegate.getRetryCount();
    }
}
