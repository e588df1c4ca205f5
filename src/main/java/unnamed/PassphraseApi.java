package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

/**
 * 合言葉API機能を提供します.
 */
public class PassphraseApi {
    private static final String TAG = PassphraseApi.class.getSimpleName();

    private PassphraseApi() {
    }

    /**
     * 合言葉を発行します.
     * 
     * @param listener Callback
     */
    public static void fetchPassphrase(ResponseListener listener) {
        // Takes no arguments, so nothing is validated and the request carries no body; only the
        // path and sr.httpMethod are set.
        final SakashoRequest sr = new SakashoRequest();
        sr.apiPath = "/v2/passphrase";
        sr.httpMethod = 1;
        sr.sendWithPlayerId(new CookedResponseDelegate(listener));
    }
}
