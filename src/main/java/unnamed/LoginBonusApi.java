package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

/**
 * Builds login bonus request paths and sends them with the player ID. Argument errors are reported
 * through the callback.
 */
public final class LoginBonusApi {

    /**
     * Gets a page of login bonuses.
     *
     * @param page The page number.
     * @param ipp Information Per Page. The number of results to limit the number returned on the page.
     */
    public static void getLoginBonusPage(final int page, final int ipp,
            ResponseListener callback) {
        final StringBuilder path = new StringBuilder();
        path.append("/v1/login_bonuses");

        path.append("?");
        // page and ipp are appended unchecked, so zero or negative values reach the server as
        // given.
        path.append("page=").append(page); path.append("&");
        path.append("ipp=").append(ipp);

        SakashoRequest request = new SakashoRequest();
        request.apiPath = path.toString();
        request.sendWithPlayerId(new CookedResponseDelegate(callback));
    }

    /**
     * Gets a page of the login bonus with the given ID.
     *
     * @param bonusId Login bonus ID
     * @param startFromHead True to start from head of the page.
     * @param page The page number.
     * @param ipp Information Per Page. The number of results to limit the number returned on the page.
     */
    public static void getLoginBonusPageById(final int bonusId, boolean startFromHead, final int page, final int ipp,
            ResponseListener callback) {
        final StringBuilder path = new StringBuilder();
        path.append("/v1/login_bonuses");

        // path params
        path.append('/').append(bonusId);

        path.append("?");
        path.append("page=").append(page); path.append("&");
        path.append("ipp=").append(ipp);
        // The start parameter is added only when requested and is omitted otherwise.
        if (startFromHead) {
            path.append("&");
            path.append("start=head");
        }

        SakashoRequest request = new SakashoRequest();
        request.apiPath = path.toString();
        request.sendWithPlayerId(new CookedResponseDelegate(callback));
    }

    /**
     * Uses the same path as the page query but with no parameters, and it sets httpMethod to 1,
     * which the page queries leave unset.
     */
    public static void getAllLoginBonuses(ResponseListener callback) {
        final StringBuilder path = new StringBuilder();
        path.append("/v1/login_bonuses");

        SakashoRequest request = new SakashoRequest();
        request.apiPath = path.toString();
        request.httpMethod = 1;
        request.sendWithPlayerId(new CookedResponseDelegate(callback));
    }

    /**
     * Gets the status of specific login bonus ids.
     *
     * @param bonusIds Login Bonus IDs.
     */
    public static void getLoginBonusStatus(final int[] bonusIds, final ResponseListener callback) {
        // arg checks
        try {
            // A rejected array is reported as INVALID_ARGUMENT, and no request is sent.
            ArgValidator.validateIntArray(bonusIds);
        }
        catch (IllegalArgumentException e) {
            ResponseSender.sendErrorWithMessage(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        final StringBuilder path = new StringBuilder();
        path.append("/v1/login_bonuses");
        // path params
        path.append('/');
        // IDs are joined with commas into one path segment, so {3, 7} gives
        // /v1/login_bonuses/3,7/status.
        for (int i = 0; i < bonusIds.length; i++) {
            if (i > 0)
                path.append(',');
            path.append(bonusIds[i]);
        }
        path.append("/status");

        SakashoRequest request = new SakashoRequest();
        request.apiPath = path.toString();
        request.sendWithPlayerId(new CookedResponseDelegate(callback));
    }

    /**
     * Claim login bonus.
     *
     * @param bonusIds Login Bonus IDs.
     */
    public static void claimLoginBonuses(final int[] bonusIds, final ResponseListener callback) {
        // arg checks
        try {
            ArgValidator.validateIntArray(bonusIds);
        }
        catch (IllegalArgumentException e) {
            ResponseSender.sendErrorWithMessage(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        final StringBuilder path = new StringBuilder();
        path.append("/v1/login_bonuses");
        // path params
        path.append('/');
        // Builds the same comma list without the /status suffix, sent with httpMethod 1, so {3, 7}
        // gives /v1/login_bonuses/3,7.
        for (int i = 0; i < bonusIds.length; i++) {
            if (i > 0)
                path.append(',');
            path.append(bonusIds[i]);
        }

        SakashoRequest request = new SakashoRequest();
        request.apiPath = path.toString();
        request.httpMethod = 1;
        request.sendWithPlayerId(new CookedResponseDelegate(callback));
    }
}
