/*
 * Fetches the questionnaire with one argument-free request to "/v1/questionnaire" using httpMethod
 * 0, reporting to the delegate through CookedResponseDelegate.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

public final class QuestionnaireApi {

    /**
     * アンケートを取得します.
     * 
     * @param delegate コールバック
     */
    public static void getQuestionnaire(ResponseListener delegate) {
        final StringBuilder sb = new StringBuilder().append("/v1/questionnaire");

        final SakashoRequest sr = new SakashoRequest();
        sr.apiPath = sb.toString();
        sr.httpMethod = 0;
        sr.sendWithPlayerId(new CookedResponseDelegate(delegate));
    }

}
