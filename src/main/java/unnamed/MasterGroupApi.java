/*
 * Builds requests under /v1/master_groups, one for all groups and one for groups listed by ID in
 * the path. Both deliver through a CookedResponseDelegate. An ID array that fails validation is
 * reported as INVALID_ARGUMENT without sending.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

public class MasterGroupApi {

    private MasterGroupApi() {} // static class

    private static final String TAG = MasterGroupApi.class.getSimpleName();

    /**
     * マスターグループの取得
     */
    public static void getMasterGroups(ResponseListener callback) {
        SakashoRequest request = new SakashoRequest();
        request.apiPath = "/v1/master_groups";
        request.send(new CookedResponseDelegate(callback));
    }

    /**
     * マスターグループのデータのIDリストを引数に、複数のマスターグループを取得
     */
    public static void getMasterGroupsByIds(String[] mGroupIds, ResponseListener callback) {
        try {
            ArgValidator.validateStringArray(mGroupIds);
        } catch (IllegalArgumentException e) {
            ResponseSender.sendErrorWithMessage(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        StringBuilder buf = new StringBuilder();
        buf.append("/v1/master_groups");
        // The IDs are URL-encoded and comma-joined into one path segment, for example ["g1","g2"]
        // gives "/v1/master_groups/g1,g2".
        buf.append("/").append(EncodingUtils.joinUrlEncoded(mGroupIds, ","));
        SakashoRequest request = new SakashoRequest();
        request.apiPath = buf.toString();
        request.send(new CookedResponseDelegate(callback));
    }
}
