/*
 * Static request builders for master-data endpoints. getMasters and searchMasters add
 * with_compression=true and wrap the callback in CompressedResponseListener, so gzipped parts of
 * the response are expanded. The other methods use CookedResponseDelegate. An argument that fails
 * validation is reported as INVALID_ARGUMENT and nothing is sent.
 */
package unnamed;

import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

public class MasterApi {

    private MasterApi() {} // static class

    private static final String TAG = MasterApi.class.getSimpleName();

    public static void getMasters(String[] sloNames, ResponseListener callback) {
        SakashoSystem.isDebugEnabled();
        try {
            ArgValidator.validateStringArray(sloNames);
        } catch (IllegalArgumentException e) {
            ResponseSender.sendErrorWithMessage(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        StringBuilder buf = new StringBuilder();
        // The names are URL-encoded and joined with ",", for example ["items","units"] gives
        // "/v4/master/items,units?with_compression=true".
        buf.append("/v4/master/").append(EncodingUtils.joinUrlEncoded(sloNames, ","));
        buf.append("?with_compression=true");
        SakashoRequest request = new SakashoRequest();
        request.apiPath = buf.toString();
        // The compression query above and this listener belong together. A compressed body sent to
        // a plain delegate would reach the callback undecoded.
        request.send(new CompressedResponseListener(callback));
    }

    public static void getMasterSingle(String slo, int mid, ResponseListener callback) {
        try {
            ArgValidator.validateString(slo);
        } catch (IllegalArgumentException e) {
            ResponseSender.sendErrorWithMessage(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        StringBuilder buf = new StringBuilder();
        buf.append("/v4/master");
        buf.append("/").append(EncodingUtils.urlEncode(slo));
        // For example, slo "items" and mid 7 give "/v4/master/items/single/7".
        buf.append("/single/").append(mid);
        SakashoRequest request = new SakashoRequest();
        request.apiPath = buf.toString();
        request.send(new CookedResponseDelegate(callback));
    }

    public static void getMasterMultiple(String slo, int[] mids, ResponseListener callback) {
        try {
            ArgValidator.validateString(slo);
            ArgValidator.validateIntArray(mids);
        } catch (IllegalArgumentException e) {
            ResponseSender.sendErrorWithMessage(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        StringBuilder buf = new StringBuilder();
        buf.append("/v4/master");
        buf.append("/").append(EncodingUtils.urlEncode(slo)).append("/multiple/");
        // The IDs are written comma-separated with no trailing comma, for example {3,5,8} gives
        // "/multiple/3,5,8".
        for (int i = 0; i < mids.length; ++i) {
            if (i > 0)
                buf.append(',');
            buf.append(mids[i]);
        }
        SakashoRequest request = new SakashoRequest();
        request.apiPath = buf.toString();
        request.send(new CookedResponseDelegate(callback));
    }

    public static void getSchedules(Integer gid, ResponseListener callback) {
        StringBuilder buf = new StringBuilder();
        buf.append("/v2/schedules");
        // The label parameter is added only when gid is given. For example, 4 gives
        // "/v2/schedules?label=4".
        if (gid != null) {
            buf.append("?label=").append(gid);
        }
        SakashoRequest request = new SakashoRequest();
        request.apiPath = buf.toString();
        request.send(new CookedResponseDelegate(callback));
    }

    public static void searchMasters(String query, Boolean only_permitted,
            ResponseListener callback) {
        try {
            ArgValidator.validateString(query);
        } catch (IllegalArgumentException e) {
            ResponseSender.sendErrorWithMessage(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        StringBuilder buf = new StringBuilder();
        buf.append("/v2/masters_with_glob").append("?q=").append(EncodingUtils.urlEncode(query));
        // Compression is requested, which is why the response goes through
        // CompressedResponseListener below.
        buf.append("&with_compression=true");
        // The parameter is added only when true, so false or null sends nothing.
        if (Boolean.TRUE.equals(only_permitted)) {
            buf.append("&only_permitted=true");
        }
        SakashoRequest request = new SakashoRequest();
        request.apiPath = buf.toString();
        request.send(new CompressedResponseListener(callback));
    }
}
