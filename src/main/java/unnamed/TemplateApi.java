/*
 * Requests a rendered template by name from "/v1/template/<name>/rendered" and delivers the
 * response through a CookedResponseDelegate. A name that fails validation is reported as
 * INVALID_ARGUMENT without sending.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

public class TemplateApi {

    private TemplateApi() {} // static class

    private static final String TAG = TemplateApi.class.getSimpleName();

    public static void getRenderedTemplate(String templateName, ResponseListener callback) {
        try {
            ArgValidator.validateString(templateName);
        } catch (IllegalArgumentException e) {
            ResponseSender.sendErrorWithMessage(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        StringBuilder buf = new StringBuilder();
        // The name is URL-encoded into the middle of the path, for example "welcome" gives
        // "/v1/template/welcome/rendered".
        buf.append("/v1/template/").append(EncodingUtils.urlEncode(templateName)).append("/rendered");
        SakashoRequest request = new SakashoRequest();
        request.apiPath = buf.toString();
        request.send(new CookedResponseDelegate(callback));
    }
}
