/*
 * Builds request paths under /v2/information for paged lists, a single entry by id, and entries by
 * key. Each path is sent through a SakashoRequest whose CookedResponseDelegate answers callback.
 * Only the key lookup validates its input; a rejected input gets INVALID_ARGUMENT and no request
 * is sent.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

public final class InformationApi {
    /**
     * 告知情報一覧を取得する
     *
     * @param page ページ
     * @param ipp 1ページあたりの件数
     */
    public static void getInformationPage(final int page, final int ipp, final ResponseListener callback) {
        // construct request
        StringBuilder sb = new StringBuilder();
        sb.append("/v2/information");
        // Example: page 2 and ipp 20 give /v2/information?page=2&ipp=20.
        sb.append("?page=").append(page);
        sb.append("&ipp=").append(ipp);

        SakashoRequest request = new SakashoRequest();
        request.apiPath = sb.toString();

        // go
        request.send(new CookedResponseDelegate(callback));
    }

    /**
     * 告知情報詳細を取得する
     *
     * @param informationId 告知情報ID
     */
    public static void getInformation(int informationId, final ResponseListener callback) {
        // construct request
        StringBuilder sb = new StringBuilder();
        sb.append("/v2/information");
        // Example: id 15 gives /v2/information/15.
        sb.append('/').append(informationId);

        SakashoRequest request = new SakashoRequest();
        request.apiPath = sb.toString();

        // go
        request.send(new CookedResponseDelegate(callback));
    }

    /**
     * KEYを指定して告知情報詳細を取得する
     *
     * @param keys 告知情報KEY
     */
    public static void getInformationByKeys(final String[] keys, final ResponseListener callback) {
        // validate
        try {
            // A key array that ArgValidator rejects ends the call here, and nothing is sent.
            ArgValidator.validateStringArray(keys);
        } catch (IllegalArgumentException e) {
            ResponseSender.sendErrorWithMessage(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        // construct request
        StringBuilder sb = new StringBuilder();
        sb.append("/v2/information");
        // Keys are URL-encoded and joined with commas into the one path segment after /key/.
        sb.append("/key/").append(EncodingUtils.joinUrlEncoded(keys, ","));

        SakashoRequest request = new SakashoRequest();
        request.apiPath = sb.toString();

        // go
        request.send(new CookedResponseDelegate(callback));
    }
}
