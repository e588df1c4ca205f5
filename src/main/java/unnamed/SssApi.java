/*
 * Builds web page URLs that carry a short-lived token. Each page getter picks a path and calls
 * requestUrlWithToken, which fetches a temporary token and adds the saved locale query, the token
 * and the device query. The server's token response is returned with an extra url_with_token
 * field. commonQuery, filled by initDeviceInfo, is appended to every URL built that way, so
 * initDeviceInfo is expected to run before any getter. Template pages may fall back from a player
 * token to a game token. Locale and time zone are kept in a saved preference that setLocalization
 * and getLocalization use without any network call.
 */
package unnamed;

import android.app.Activity;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class SssApi {
    private final static String TAG = SssApi.class.getSimpleName();

    private static String appVersion;
    private static String osVersion;
    private static String modelName;
    /**
     * Starts with '&' because it is always appended after the token parameter.
     */
    private static String commonQuery;

    private SssApi() {
    }

    /**
     * Always returns true. The app version, OS release and model are each URL-encoded into
     * commonQuery, which reads like &_app_version=A&_os=android&_os_version=O&_model_name=M;
     * getUrlWithLocaleToken reads the three fields directly.
     */
    public static boolean initDeviceInfo(final Activity activity) {
        appVersion = SakashoSystem.getAppVersion(activity);
        osVersion = Build.VERSION.RELEASE;
        modelName = Build.MODEL;

        commonQuery = "&_app_version="
                + EncodingUtils.urlEncode(appVersion)
                + "&_os=android"
                + "&_os_version="
                + EncodingUtils.urlEncode(osVersion)
                + "&_model_name="
                + EncodingUtils.urlEncode(modelName);
        return true;
    }

    /**
     * The public entry point asks only for the player-bound token, with no fallback.
     */
    public static void fetchTemporaryToken(final ResponseListener listener) {
        fetchTemporaryTokenWithFallback(false, listener);
    }

    private static void fetchTemporaryTokenWithFallback(final boolean fallback,
                                                        final ResponseListener listener) {
        // With fallback, the player-bound token is requested first. Only a SERVER_ERROR whose
        // detail message equals the GAME_TOKEN_REQUIRED code starts a second request for a game
        // token.
        if (fallback) {
            final SakashoRequest req = new SakashoRequest();
            req.apiPath = "/v1/sss_token/temporary_token";
            req.httpMethod = 1;
            req.sendWithPlayerId(
                    new CookedResponseDelegate(
                            new ResponseListener() {
                                @Override
                                public final void onSuccess(
                                        final int nStatusCode,
                                        final ResponseHeader[] headers,
                                        final byte[] body) {
                                    // With a null listener a successful response is ignored.
                                    if (listener != null) {
                                        listener.onSuccess(nStatusCode,
                                                headers, body);
                                    }
                                }

                                @Override
                                public final void onError(
                                        final int nStatusCode,
                                        final String responseError,
                                        final byte[] body) {
                                    // The error code and the detail message are read from the
                                    // response body to decide whether to fall back.
                                    final String eCode = ErrorResponses
                                            .extractErrorCode(responseError,
                                                    body);
                                    final JSONObject detailObj = ErrorResponses
                                            .extractErrorDetail(body);
                                    final String cause = JsonHelper
                                            .getStringOrDefault(
                                                    detailObj, "message",
                                                    null);

                                    SakashoSystem.isDebugEnabled();
                                    new StringBuilder("3-legged token failed: eCode:")
                                            .append(eCode)
                                            .append(", cause:")
                                            .append(cause);
                                    if (eCode
                                            .equals(ErrorCode.SERVER_ERROR.code)
                                            && ErrorCode.GAME_TOKEN_REQUIRED.code
                                            .equals(cause)) {
                                        // Fallback to 2 legged.
                                        final SakashoRequest req2 = new SakashoRequest();
                                        // The game token request is sent with send instead of
                                        // sendWithPlayerId. Its response, success or error, goes
                                        // straight to the listener without passing through this
                                        // wrapper.
                                        req2.apiPath = "/v1/sss_token/game_temporary_token";
                                        req2.httpMethod = 1;
                                        req2.send(new CookedResponseDelegate(
                                                listener));
                                    } else {
                                        // Any other error is passed on with the original code and
                                        // body.
                                        if (listener != null) {
                                            listener.onError(
                                                    nStatusCode,
                                                    responseError, body);
                                        }
                                    }
                                }

                                @Override
                                public final int getRetryCount() {
                                    // A null listener gives a retry count of zero.
                                    return listener != null ? listener
                                            .getRetryCount() : 0;
                                }
                            }));

        } else {
            // Without fallback, the token response is forwarded directly to the listener.
            final SakashoRequest req = new SakashoRequest();
            req.apiPath = "/v1/sss_token/temporary_token";
            req.httpMethod = 1;
            req.sendWithPlayerId(new CookedResponseDelegate(listener));
        }
    }

    /**
     * apiPath may already contain a query. fallback chooses both which token request is made and
     * which token field is read from the response.
     */
    private static void requestUrlWithToken(final String apiPath,
                                            final boolean fallback, final ResponseListener listener) {
        fetchTemporaryTokenWithFallback(fallback,
                new ResponseListener() {
                    @Override
                    public final void onSuccess(
                            final int nStatusCode,
                            final ResponseHeader[] headers,
                            final byte[] body) {
                        final String response = TextCodec
                                .decodeUtf8(body);
                        try {
                            final JSONObject responseJson = new JSONObject(
                                    response);

                            // With fallback the response may hold game_temporary_token instead, so
                            // the field name follows whichever key is present. Without fallback,
                            // sss_temporary_token is always used.
                            String tokenName = "sss_temporary_token";
                            if (fallback
                                    && !responseJson.has(tokenName)) {
                                tokenName = "game_temporary_token";
                            }

                            // The localization query is added first. The separator is chosen
                            // afterwards, so a '?' from either the path or the locale query leads
                            // to '&'.
                            final String localizedApiPath = buildLocalizationQuery(apiPath);
                            final char separator = localizedApiPath
                                    .indexOf('?') != -1 ? '&' : '?';
                            // Example: path /information with saved ja/UTC and token T gives the
                            // web base URL +
                            // /information?locale=ja&time_zone=UTC&sss_temporary_token=T, followed
                            // by commonQuery.
                            responseJson.put("url_with_token",
                                    SakashoSystem
                                            .getWebBaseUrl()
                                            + localizedApiPath
                                            + separator
                                            + tokenName
                                            + "="
                                            + EncodingUtils
                                            .urlEncode(JsonHelper
                                                    .getNullableString(
                                                            responseJson,
                                                            tokenName))
                                            + commonQuery);

                            // The original status and headers are kept; the body is the token
                            // response JSON with url_with_token added.
                            if (listener != null) {
                                listener.onSuccess(nStatusCode,
                                        headers,
                                        TextCodec.encodeUtf8(responseJson
                                                .toString()));
                            }
                        } catch (final JSONException e) {
                            SakashoSystem.isDebugEnabled();
                            new StringBuilder("Invalid JSON: ").append(response);
                            // A body that is not valid JSON, or a failure adding the field, is
                            // reported to the listener as INVALID_RESPONSE.
                            ResponseSender.sendErrorWithMessage(
                                    listener,
                                    ErrorCode.INVALID_RESPONSE, null);
                        }
                    }

                    @Override
                    public final void onError(
                            final int nStatusCode,
                            final String eCode,
                            final byte[] body) {
                        // Errors from the token request are passed on unchanged, and nothing is
                        // retried here.
                        if (listener != null) {
                            listener.onError(nStatusCode, eCode,
                                    body);
                        }
                    }

                    @Override
                    public final int getRetryCount() {
                        return listener != null ? listener
                                .getRetryCount() : 0;
                    }
                });
    }

    public static void getInformation(final ResponseListener listener) {
        // Like the other getters with no arguments, this sends a fixed path with fallback off.
        requestUrlWithToken("/information", false, listener);
    }

    public static void getCustomizedInformation(final ResponseListener listener) {
        requestUrlWithToken("/customized_information", false, listener);
    }

    public static void getInquiries(final ResponseListener listener) {
        requestUrlWithToken("/inquiries", false, listener);
    }

    public static void createOpinion(final ResponseListener listener) {
        requestUrlWithToken("/opinions/new", false, listener);
    }

    public static void getCampaigns(final ResponseListener listener) {
        requestUrlWithToken("/campaigns", false, listener);
    }

    public static void createInviteCode(final ResponseListener listener) {
        requestUrlWithToken("/invite_codes/new", false, listener);
    }

    public static void getInviteCodes(final ResponseListener listener) {
        requestUrlWithToken("/invite_codes", false, listener);
    }

    /**
     * This is the only method that calls requestUrlWithToken with fallback on, so template pages
     * can use a game token.
     */
    public static void getTemplate(final String sTemplateName,
                                   final ResponseListener listener) {
        try {
            ArgValidator.validateString(sTemplateName);

        } catch (final IllegalArgumentException ex) {
            ResponseSender.sendErrorWithMessage(listener,
                    ErrorCode.INVALID_PARAMETER, null);
            return;
        }

        final StringBuilder apiPathBuilder = new StringBuilder();
        apiPathBuilder.append("/templates/").append(EncodingUtils.urlEncode(sTemplateName));
        requestUrlWithToken(apiPathBuilder.toString(), true, listener);
    }

    public static void getOriginalTemplate(final String sTemplateName,
                                           final ResponseListener listener) {
        try {
            ArgValidator.validateString(sTemplateName);

        } catch (final IllegalArgumentException ex) {
            ResponseSender.sendErrorWithMessage(listener,
                    ErrorCode.INVALID_PARAMETER, null);
            return;
        }

        final StringBuilder apiPathBuilder = new StringBuilder();
        apiPathBuilder.append("/original_templates/").append(EncodingUtils.urlEncode(sTemplateName));
        // Unlike getTemplate, original templates use the player token only.
        requestUrlWithToken(apiPathBuilder.toString(), false, listener);
    }

    /**
     * 違反通報ページのurlを生成します。
     *
     * @param nOffenderPlayerId        不適切なプレイヤのId
     * @param sOffenderPlayerName      不適切なプレイヤの名前
     * @param sViolationContentExtra   違反内容に加える自由記述文
     * @param listener                 リクエストに対するレスポンスを受け取るリスナー
     */
    public static void reportViolation(final int nOffenderPlayerId, final String sOffenderPlayerName,
                                       final String sViolationContentExtra, final ResponseListener listener) {
        // Zero and negative ids are rejected. Name and extra text are optional, are added only
        // when non-empty, and are URL-encoded. Example: id 42 with no name or text gives
        // /violation_reports?offender_player_id=42.
        if (nOffenderPlayerId <= 0) {
            ResponseSender.sendErrorWithMessage(listener,
                    ErrorCode.INVALID_PARAMETER, null);
            return;
        }
        final StringBuilder apiPathBuilder = new StringBuilder();
        apiPathBuilder.append("/violation_reports?offender_player_id=").append(nOffenderPlayerId);
        if (sOffenderPlayerName != null && sOffenderPlayerName.length() > 0) {
            apiPathBuilder.append("&offender_player_name=").append(EncodingUtils.urlEncode(sOffenderPlayerName));
        }
        if (sViolationContentExtra != null && sViolationContentExtra.length() > 0) {
            apiPathBuilder.append("&violation_content_extra=").append(EncodingUtils.urlEncode(sViolationContentExtra));
        }

        requestUrlWithToken(apiPathBuilder.toString(), false, listener);
    }

    public static void getVirtualCurrencyBalances(final int[] vcIds,
                                                  final ResponseListener listener) {
        try {
            // Whatever validateIntArray rejects is reported as INVALID_PARAMETER. Ids are joined
            // with commas, so {1,2} gives /payment/virtual_currencies/1,2/balances.
            ArgValidator.validateIntArray(vcIds);

        } catch (final IllegalArgumentException ex) {
            ResponseSender.sendErrorWithMessage(listener,
                    ErrorCode.INVALID_PARAMETER, null);
            return;
        }

        final String apiPath = "/payment/virtual_currencies/" + TextCodec.joinInts(vcIds, ",") +
                "/balances";
        requestUrlWithToken(apiPath, false, listener);
    }

    public static void getPlayerSavedData(
            final ResponseListener listener) {
        requestUrlWithToken("/player_saved_data", false, listener);
    }

    /**
     * ユーザーデータの編集サービスへのURLを生成します。
     *
     * @param key         ユーザーデータキー
     */
    public static void editPlayerSavedData(final String key, final ResponseListener listener) {
        try {
            ArgValidator.validateString(key);

        } catch (final IllegalArgumentException ex) {
            ResponseSender.sendErrorWithMessage(listener,
                    ErrorCode.INVALID_PARAMETER, null);
            return;
        }

        final StringBuilder apiPathBuilder = new StringBuilder();
        apiPathBuilder.append("/player_saved_data/");
        // Example: key k gives /player_saved_data/k/edit, with k URL-encoded.
        apiPathBuilder.append(EncodingUtils.urlEncode(key)).append("/edit");

        requestUrlWithToken(apiPathBuilder.toString(), false, listener);
    }

    public static void getBbsGuildThreads(final ResponseListener listener) {
        requestUrlWithToken("/bbs_guild_threads", false, listener);
    }

    public static void setLocalization(final String locale, final String timeZone, final ResponseListener listener) {
        // && binds tighter than ||, so the call fails when the locale is neither ja nor en, or
        // when the time zone is none of JST, UTC and PST.
        if (!locale.equals("ja") && !locale.equals("en") ||
                !timeZone.equals("JST") && !timeZone.equals("UTC") && !timeZone.equals("PST")) {
            ResponseSender.sendErrorWithMessage(listener, ErrorCode.INVALID_PARAMETER, null);
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("locale", locale);
            json.put("time_zone", timeZone);
            // is_default false marks a value the user chose, which makes buildLocalizationQuery
            // add it to URLs.
            json.put("is_default", false);
            // A failed save is reported as SERVER_ERROR, and no success is delivered.
            if (!SakashoSystem.savePreference(
                    "sss_localization", json.toString())) {
                ResponseSender.sendErrorWithMessage(listener, ErrorCode.SERVER_ERROR, null);
                return;
            }
        } catch (JSONException e) {
            ResponseSender.sendErrorWithMessage(listener, ErrorCode.INVALID_RESPONSE, null);
            return;
        }
        // Success is delivered on the calling thread with status 200, no headers and the saved
        // JSON as the body.
        listener.onSuccess(200, new ResponseHeader[0], TextCodec.encodeUtf8(json.toString()));
    }

    public static void getLocalization(final ResponseListener listener) {
        // Answers on the calling thread with whatever loadLocalization returns, including the
        // ja/JST default.
        listener.onSuccess(200, new ResponseHeader[0], TextCodec.encodeUtf8(loadLocalization().toString()));
    }

    private static JSONObject loadLocalization() {
        // A saved string that fails to parse gives an empty object, which buildLocalizationQuery
        // treats as default because is_default is missing. With nothing saved, ja/JST with
        // is_default true is returned.
        final String jsonStr = SakashoSystem.loadPreference("sss_localization");
        JSONObject json = new JSONObject();
        if (jsonStr != null) {
            try {
                json = new JSONObject(jsonStr);
            } catch (JSONException ignored) {
            }
        } else {
            try {
                json.put("locale", "ja");
                json.put("time_zone", "JST");
                json.put("is_default", true);
            } catch (JSONException ignored) {
            }
        }
        return json;
    }

    private static String buildLocalizationQuery(final String apiPath) {
        JSONObject json = loadLocalization();
        StringBuilder apiPathBuilder = new StringBuilder();
        apiPathBuilder.append(apiPath);
        // Starts as true, so a missing or non-boolean is_default adds nothing to the path.
        boolean isDefault = true;
        try {
            isDefault = json.getBoolean("is_default");
        } catch (JSONException ignored) {
        }
        if (!isDefault) {
            // The separator depends on whether apiPath already has a query:
            // /information/detail?unique_key=K gets &locale=..., while /information gets
            // ?locale=....
            final char separator = apiPath
                    .indexOf('?') != -1 ? '&' : '?';
            try {
                // Both values are read before anything is appended, so a missing field leaves the
                // path unchanged. The values are appended without URL encoding.
                String locale = json.getString("locale");
                String timeZone = json.getString("time_zone");
                apiPathBuilder.append(separator);
                apiPathBuilder.append("locale=").append(locale);
                apiPathBuilder.append("&time_zone=").append(timeZone);
            } catch (JSONException ignored) {
            }
        }
        return apiPathBuilder.toString();
    }

    /**
     * 受け取れるアンケートの一覧のurlを生成します。
     */
    public static void getQuestionnaires(final ResponseListener listener) {
        requestUrlWithToken("/questionnaires", false, listener);
    }


    /**
     * 指定のquestionnaire_idのアンケート回答ページのurlを生成します。
     */
    public static void getQuestionnaire(final String questionnaireId,
                                        final ResponseListener listener) {
        try {
            ArgValidator.validateString(questionnaireId);

        } catch (final IllegalArgumentException ex) {
            ResponseSender.sendErrorWithMessage(listener,
                    ErrorCode.INVALID_PARAMETER, null);
            return;
        }

        final String apiPath = "/questionnaires/" + EncodingUtils.urlEncode(questionnaireId);
        requestUrlWithToken(apiPath, false, listener);
    }

    /**
     * 指定の unique_keyのお知らせのurlを生成します。
     */
    public static void getInformationDetail(final String uniqueKey,
                                            final ResponseListener listener) {
        try {
            ArgValidator.validateString(uniqueKey);

        } catch (final IllegalArgumentException ex) {
            ResponseSender.sendErrorWithMessage(listener,
                    ErrorCode.INVALID_PARAMETER, null);
            return;
        }
        final StringBuilder apiPathBuilder = new StringBuilder();
        // The key travels as a query parameter, so buildLocalizationQuery later joins its locale
        // part with '&'.
        apiPathBuilder.append("/information/detail?unique_key=").append(EncodingUtils.urlEncode(uniqueKey));
        requestUrlWithToken(apiPathBuilder.toString(), false, listener);
    }

    /**
     * 公開されているお知らせの一覧urlを生成します。
     */
    public static void getInformationTop(final ResponseListener listener) {
        requestUrlWithToken("/information/top", false, listener);
    }

    /**
     * お問い合わせフォームのurlを生成します。
     */
    public static void createHierarchicalCategoryOpinion(final ResponseListener listener) {
        requestUrlWithToken("/hierarchical_category_opinions/new", false, listener);
    }

    /**
     * Builds the URL from the caller's lang and the device's default time zone instead of the
     * saved localization. The device fields are written out here rather than taken from
     * commonQuery, and only the player token without fallback is used.
     */
    public static void getUrlWithLocaleToken(final String path, final String lang, final ResponseListener listener) {
        fetchTemporaryTokenWithFallback(false, new ResponseListener() {
            @Override
            public final void onSuccess(final int nStatusCode, final ResponseHeader[] headers, final byte[] body) {
                final String response = TextCodec.decodeUtf8(body);

                try {
                    final JSONObject responseJson = new JSONObject(response);
                    final String token = JsonHelper.getNullableString(responseJson, "sss_temporary_token");
                    final String timeZone = TimeZone.getDefault().getID();
                    // HashMap iteration order is not defined, so the order of parameters in the
                    // URL can vary. Every value except _os is URL-encoded before it goes into the
                    // map.
                    Map<String, String> queryMap = new HashMap<String, String>();
                    queryMap.put("sss_temporary_token", EncodingUtils.urlEncode(token));
                    queryMap.put("locale", EncodingUtils.urlEncode(lang));
                    queryMap.put("time_zone", EncodingUtils.urlEncode(timeZone));
                    queryMap.put("_app_version", EncodingUtils.urlEncode(appVersion));
                    queryMap.put("_os", "android");
                    queryMap.put("_os_version", EncodingUtils.urlEncode(osVersion));
                    queryMap.put("_model_name", EncodingUtils.urlEncode(modelName));
                    StringBuffer sb = new StringBuffer();
                    for (Map.Entry<String, String> entry : queryMap.entrySet()) {
                        sb.append(entry.getKey() + "=" + entry.getValue() + "&");
                    }
                    String param = sb.toString();
                    // Drops the trailing '&' left by the loop. The map always holds seven entries
                    // here, so the string is never empty.
                    param = param.substring(0, param.length()-1);
                    // The separator depends only on path, because no locale query is added in this
                    // method.
                    final char separator = path.indexOf('?') == -1 ? '?' : '&';
                    responseJson.put("url_with_token", SakashoSystem.getWebBaseUrl() + path + separator + param);

                    if (listener != null) {
                        listener.onSuccess(nStatusCode, headers, TextCodec.encodeUtf8(responseJson.toString()));
                    }

                } catch (JSONException e) {
                    SakashoSystem.isDebugEnabled();
                    new StringBuilder("Invalid JSON: ").append(response);
                    ResponseSender.sendErrorWithMessage(listener, ErrorCode.INVALID_RESPONSE, null);
                }
            }

            @Override
            public final void onError(final int nStatusCode, final String eCode, final byte[] body) {
                if (listener != null) {
                    listener.onError(nStatusCode, eCode, body);
                }
            }

            @Override
            public final int getRetryCount() {
                return listener != null ? listener.getRetryCount() : 0;
            }
        });
    }
}
