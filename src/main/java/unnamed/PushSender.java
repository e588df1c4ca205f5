/*
 * Public entry point for push: it takes the GCM sender id from configuration, enables or disables
 * push for a created player, reports the accepted status, sends pushes and creates notification
 * channels. The enable, disable and status methods share one sequence. Each checks Play Services,
 * then the enable and disable methods fetch the player status and require is_created 1. Each then
 * has RegistrationManager fetch a registration id on a worker thread and post it to
 * EnableCallback, DisableCallback or SyncStatusCallback. Validation and parse failures reach the
 * caller through its ResponseListener, not as exceptions.
 */
package unnamed;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class PushSender {

    private static final String TAG = PushSender.class.getSimpleName();

    /**
     * インスタンスを作らせない。
     */
    private PushSender() {}

    /**
     * プッシュ通知が利用可能かを返す。
     * 常にtrue。
     *
     * @return true
     */
    public static boolean isAvailable() {
        return true;
    }

    /**
     * 設定JSONからGCMのsenderIdを取得し、保存してRegistrationManagerを初期化する Listener を返す。
     *
     * @return Listener
     */
    public static JsonCallbacks.JsonCallback senderIdListener() {
        // Used as a configuration callback. Only a non-null android_gms_sender_id is stored and
        // triggers RegistrationManager.init, which may start GCM registration in the background.
        // Without a sender id no registration task is started, so later getRegistrationId calls
        // only find what is already stored.
        return new JsonCallbacks.JsonCallback() {
            @Override
            public void accept(JSONObject config) throws JSONException {
                String senderId = JsonHelper.getNullableString(config, "android_gms_sender_id");
                SakashoSystem.isDebugEnabled();
                new StringBuilder("Get sender id :").append(senderId);
                if (senderId != null) {
                    RegistrationManager.storeSenderId(senderId);
                    RegistrationManager.init();
                }
            }
        };
    }

    /**
     * 引数のcollapseKeyを正規化して返す。
     * "do_not_collapse" の場合は null を返し、それ以外はそのまま返す。
     *
     * @param collapseKey collapseKey
     * @return 正規化したcollapseKey
     */
    public static String normalizeCollapseKey(String collapseKey) {
        // Calling equals on the literal lets a null key come back as null without a
        // NullPointerException. For example, "do_not_collapse" becomes null, "news" stays "news",
        // and null stays null.
        if ("do_not_collapse".equals(collapseKey)) {
            return null;
        } else {
            return collapseKey;
        }
    }

    /**
     * Google Play Servicesが利用できない場合はエラーを返す。
     * ステータスを取得し、プレイヤーデータ作成済み(is_created=1)の場合のみ、
     * 端末のGCM機能ON・OFFフラグをOFFにしてSakashoサーバーからデバイストークンを削除する。
     * 未作成の場合は空のJSONを返す。
     *
     * @param callback callback
     */
    public static void disableIfCreated(final ResponseListener callback) {
        // Before this error is sent, checkPlayServices may already have shown an error dialog or
        // finished the activity.
        if (!RegistrationManager.checkPlayServices()) {
            ResponseSender.sendErrorWithMessage(callback, ErrorCode.PLAY_SERVICES_UNAVAILABLE, null);
            return;
        }
        // The registration steps run only after the status request succeeds. A failed status
        // request is forwarded unchanged and leaves the local flag untouched.
        SessionManager.fetchStatusDetailed(new ResponseListener() {
            @Override
            public void onSuccess(int statusCode, ResponseHeader[] headers, byte[] responseData) {
                // is_createdが1の場合のみ、GCM機能OFF処理とデバイストークンの削除を進める。
                final String body = TextCodec.decodeUtf8(responseData);
                final JSONObject json;
                try {
                    json = new JSONObject(body);
                } catch (JSONException e) {
                    SakashoSystem.isDebugEnabled();
                    new StringBuilder("Can't parse response json: ").append(body);
                    ResponseSender.sendErrorWithMessage(callback, ErrorCode.RESPONSE_PARSE_ERROR, null);
                    return;
                }
                Integer isCreated = JsonHelper.getNullableInt(json, "is_created");
                // A missing is_created, or any value other than 1, counts as not created. For
                // example, 0 or an absent field both return success with body {} and change
                // nothing locally.
                if (isCreated == null || isCreated != 1) {
                    callback.onSuccess(statusCode, headers, TextCodec.encodeUtf8("{}"));
                    return;
                }
                // The local flag is removed before the token is fetched, so push stays off on the
                // device even if the later server deletion fails.
                RegistrationManager.disablePlayerPush();
                RegistrationManager.getRegistrationId(new DisableCallback(callback));
            }

            @Override
            public void onError(int statusCode, String error, byte[] rawBody) {
                // GCM機能OFF処理、デバイストークンの削除は行わない
                callback.onError(statusCode, error, rawBody);
            }

            @Override
            public int getRetryCount() {
                return callback.getRetryCount();
            }
        });
    }

    /**
     * Google Play Servicesが利用できない場合はエラーを返す。
     * ステータスを取得し、プレイヤーデータ作成済み(is_created=1)の場合のみ、
     * 未登録であれば端末のGCM機能ON・OFFフラグをONにしてSakashoサーバーにデバイストークンを登録する。
     * 未作成の場合は空のJSONを返す。
     *
     * @param callback callback
     */
    public static void enableIfCreated(final ResponseListener callback) {
        if (!RegistrationManager.checkPlayServices()) {
            ResponseSender.sendErrorWithMessage(callback, ErrorCode.PLAY_SERVICES_UNAVAILABLE, null);
            return;
        }
        SessionManager.fetchStatusDetailed(new ResponseListener() {
            @Override
            public void onSuccess(int statusCode, ResponseHeader[] headers, byte[] responseData) {
                // is_createdが1の場合のみ、GCM機能ON処理とデバイストークンの登録を進める。
                final String body = TextCodec.decodeUtf8(responseData);
                final JSONObject json;
                try {
                    json = new JSONObject(body);
                } catch (JSONException e) {
                    SakashoSystem.isDebugEnabled();
                    new StringBuilder("Can't parse response json: ").append(body);
                    ResponseSender.sendErrorWithMessage(callback, ErrorCode.RESPONSE_PARSE_ERROR, null);
                    return;
                }
                Integer isCreated = JsonHelper.getNullableInt(json, "is_created");
                if (isCreated == null || isCreated != 1) {
                    callback.onSuccess(statusCode, headers, TextCodec.encodeUtf8("{}"));
                    return;
                }
                // Unlike disable, no flag is set here. EnableCallback sets it only when a server
                // registration is actually needed.
                RegistrationManager.getRegistrationId(new EnableCallback(callback));
            }

            @Override
            public void onError(int statusCode, String error, byte[] rawBody) {
                // GCM機能ON処理、デバイストークンの登録は行わない
                callback.onError(statusCode, error, rawBody);
            }

            @Override
            public int getRetryCount() {
                return callback.getRetryCount();
            }
        });
    }

    /**
     * 端末のGCM機能ON・OFFフラグとサーバー登録状態を同期したうえで、受信設定状態を返す。
     * is_accepted 1: GCM機能ON, 0: GCM機能OFF。
     *
     * @param callback callback
     */
    public static void getAcceptedStatus(final ResponseListener callback) {
        if (!RegistrationManager.checkPlayServices()) {
            ResponseSender.sendErrorWithMessage(callback, ErrorCode.PLAY_SERVICES_UNAVAILABLE, null);
            return;
        }
        // Wraps the caller so that a successful sync has its response body replaced by
        // {"is_accepted":1} or {"is_accepted":0}, read from the local flag at that moment. Sync
        // errors pass through without any status.
        ResponseListener reportAcceptedListener = new ResponseListener() {
            @Override
            public void onSuccess(int statusCode, ResponseHeader[] headers, byte[] responseData) {
                final JSONObject json = new JSONObject();
                try {
                    if (RegistrationManager.isPlayerPushEnabled()) {
                        json.put("is_accepted", 1);
                    } else {
                        json.put("is_accepted", 0);
                    }
                } catch (JSONException e) {
                    ResponseSender.sendDefaultError(callback, "Can't create json when check status");
                    return;
                }
                callback.onSuccess(statusCode, headers, TextCodec.encodeUtf8(json.toString()));
            }

            @Override
            public void onError(int statusCode, String error, byte[] rawBody) {
                callback.onError(statusCode, error, rawBody);
            }

            @Override
            public int getRetryCount() {
                return callback.getRetryCount();
            }
        };
        // SyncStatusCallback first brings the server in line with the local flag when they
        // disagree, so the reported status follows the device flag, not the server.
        RegistrationManager.getRegistrationId(new SyncStatusCallback(reportAcceptedListener));
    }

    /**
     * 指定したplayerIdのユーザーにプッシュを送信する。
     * playerIdは最大、1000件。
     *
     * @param receiverIds     送信対象となる受信者playerId
     * @param message         プッシュ通知のメッセージ本体
     * @param timeToLive      生存時間。省略可
     * @param category        プッシュカテゴリ。省略可
     * @param badge           バッジ数。省略可
     * @param sound           音声ファイル名。省略可
     * @param messageTitle    メッセージのタイトル。省略可
     * @param collapseKey     プッシュの集約キー。省略可。do_not_collapseの場合は集約しない
     * @param largeIconName   大アイコンのリソース名。省略可
     * @param largeIconUrl    大アイコンのURL。省略可
     * @param smallIconName   小アイコンのリソース名。省略可
     * @param extras          追加のkey-valueを表すJSON文字列。省略可
     * @param callback        結果を受け取るためのcallback
     */
    public static void sendToIds(int[] receiverIds, String message,
                                 Integer timeToLive,
                                 String category,
                                 Integer badge,
                                 String sound,
                                 String messageTitle,
                                 String collapseKey,
                                 String largeIconName,
                                 String largeIconUrl,
                                 String smallIconName,
                                 String extras,
                                 ResponseListener callback) {
        try {
            // Any array that validateIntArray rejects becomes INVALID_ARGUMENT before its length
            // is read below.
            ArgValidator.validateIntArray(receiverIds);
        } catch (IllegalArgumentException e) {
            ResponseSender.sendErrorWithMessage(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
        // At most 1000 ids are allowed: 1000 passes, while 1001 fails with TOO_MANY_ITEMS before
        // any request is made.
        if (receiverIds.length > 1000) {
            ResponseSender.sendErrorWithMessage(callback, ErrorCode.TOO_MANY_ITEMS, null);
            return;
        }
        final StringBuilder recipientIdBuilder = new StringBuilder();
        // Ids are joined with commas and no spaces, for example {12, 34, 56} becomes "12,34,56".
        // sendPush sends this string as recipient_id.
        for (int i = 0; i < receiverIds.length; ++i) {
            if (i > 0) {
                recipientIdBuilder.append(',');
            }
            recipientIdBuilder.append(receiverIds[i]);
        }
        sendPush(recipientIdBuilder.toString(), message, timeToLive, category, badge, sound, messageTitle, collapseKey,
                largeIconName, largeIconUrl, smallIconName, extras, callback);
    }

    /**
     * フレンドにプッシュを送信する。
     *
     * @param message         プッシュ通知のメッセージ本体
     * @param timeToLive      生存時間。省略可
     * @param category        プッシュカテゴリ。省略可
     * @param badge           バッジ数。省略可
     * @param sound           音声ファイル名。省略可
     * @param messageTitle    メッセージのタイトル。省略可
     * @param collapseKey     プッシュの集約キー。省略可。do_not_collapseの場合は集約しない
     * @param largeIconName   大アイコンのリソース名。省略可
     * @param largeIconUrl    大アイコンのURL。省略可
     * @param smallIconName   小アイコンのリソース名。省略可
     * @param extras          追加のkey-valueを表すJSON文字列。省略可
     * @param callback        結果を受け取るためのcallback
     */
    public static void sendToFriends(String message, Integer timeToLive, String category, Integer badge, String sound, String messageTitle,
                                     String collapseKey, String largeIconName, String largeIconUrl, String smallIconName, String extras, ResponseListener callback) {
        // The recipient "@friends" is sent in place of a list of ids.
        sendPush("@friends", message, timeToLive, category, badge, sound, messageTitle, collapseKey,
                largeIconName, largeIconUrl, smallIconName, extras, callback);
    }

    /**
     * 全プレイヤーにプッシュを送信する。
     *
     * @param message         プッシュ通知のメッセージ本体
     * @param timeToLive      生存時間。省略可
     * @param category        プッシュカテゴリ。省略可
     * @param badge           バッジ数。省略可
     * @param sound           音声ファイル名。省略可
     * @param messageTitle    メッセージのタイトル。省略可
     * @param collapseKey     プッシュの集約キー。省略可。do_not_collapseの場合は集約しない
     * @param largeIconName   大アイコンのリソース名。省略可
     * @param largeIconUrl    大アイコンのURL。省略可
     * @param smallIconName   小アイコンのリソース名。省略可
     * @param extras          追加のkey-valueを表すJSON文字列。省略可
     * @param callback        結果を受け取るためのcallback
     */
    public static void sendToAll(String message, Integer timeToLive, String category, Integer badge, String sound, String messageTitle,
                                 String collapseKey, String largeIconName, String largeIconUrl, String smallIconName, String extras, ResponseListener callback) {
        // The recipient "@all" is sent in place of a list of ids.
        sendPush("@all", message, timeToLive, category, badge, sound, messageTitle, collapseKey,
                largeIconName, largeIconUrl, smallIconName, extras, callback);
    }

    /**
     * Sakashoサーバーにプッシュのリクエストを送信する。
     *
     * @param recipientId     送信対象。playerIdのカンマ区切り、"@friends" または "@all"
     * @param message         プッシュ通知のメッセージ本体
     * @param timeToLive      生存時間。省略可
     * @param category        プッシュカテゴリ。省略可
     * @param badge           バッジ数。省略可
     * @param sound           音声ファイル名。省略可
     * @param messageTitle    メッセージのタイトル。省略可
     * @param collapseKey     プッシュの集約キー。省略可。do_not_collapseの場合は集約しない
     * @param largeIconName   大アイコンのリソース名。省略可
     * @param largeIconUrl    大アイコンのURL。省略可
     * @param smallIconName   小アイコンのリソース名。省略可
     * @param extras          追加のkey-valueを表すJSON文字列。省略可
     * @param callback        結果を受け取るためのcallback
     */
    private static void sendPush(String recipientId, String message, Integer timeToLive, String category, Integer badge, String sound, String messageTitle,
                                 String collapseKey, String largeIconName, String largeIconUrl, String smallIconName, String extras, ResponseListener callback) {
        // sendToIds, sendToFriends and sendToAll all route through here, so this single Play
        // Services check covers all three. sendToIds validates its ids before reaching it.
        if (!RegistrationManager.checkPlayServices()) {
            ResponseSender.sendErrorWithMessage(callback, ErrorCode.PLAY_SERVICES_UNAVAILABLE, null);
            return;
        }
        final JSONObject extrasJsonObject;
        try {
            // A null or empty extras string leaves the field out. Any non-empty string must parse
            // as a JSON object, so "[1]" or "x" fail with INVALID_ARGUMENT.
            if (extras == null || extras.length() <= 0) {
                extrasJsonObject = null;
            } else {
                extrasJsonObject = new JSONObject(extras);
            }
        } catch (JSONException e) {
            ResponseSender.sendErrorWithMessage(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
        final String content;
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("recipient_id", recipientId);
            jsonObject.put("message", message);
            // timeToLive, category and badge are included whenever they are non-null. The string
            // fields below are also skipped when empty, so category "" is sent but sound "" is
            // not.
            if (timeToLive != null) {
                jsonObject.put("time_to_live", timeToLive);
            }
            if (extrasJsonObject != null) {
                jsonObject.put("extras", extrasJsonObject);
            }
            if (category != null) {
                jsonObject.put("category", category);
            }
            if (badge != null) {
                jsonObject.put("badge", badge);
            }
            if (sound != null && sound.length() > 0) {
                jsonObject.put("sound", sound);
            }
            if (messageTitle != null && messageTitle.length() > 0) {
                jsonObject.put("message_title", messageTitle);
            }
            // The collapse key is sent as given, including "do_not_collapse"; the receiving side
            // normalises it.
            if (collapseKey != null && collapseKey.length() > 0) {
                jsonObject.put("collapse_key", collapseKey);
            }
            if (largeIconUrl != null && largeIconUrl.length() > 0) {
                jsonObject.put("large_icon_url", largeIconUrl);
            }
            if (largeIconName != null && largeIconName.length() > 0) {
                jsonObject.put("large_icon_name", largeIconName);
            }
            if (smallIconName != null && smallIconName.length() > 0) {
                jsonObject.put("small_icon_name", smallIconName);
            }
            content = jsonObject.toString();
        } catch (JSONException e) {
            ResponseSender.sendErrorWithMessage(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
        final SakashoRequest request = new SakashoRequest();
        request.apiPath = "/v1/push_notification";
        request.requestBody = new CookedRequestBody(content);
        request.httpMethod = 1;
        request.sendWithPlayerId(new CookedResponseDelegate(callback));
    }

    /**
     * 端末に保存されたregistration関連の値をすべて検査し、すべて満たす場合にtrueを返す。
     *
     * @param senderId 検査に使うsenderId
     * @return すべての検査を満たす場合true
     */
    public static boolean hasStoredRegistration(String senderId) {
        // Delegates entirely to RegistrationManager.isRegistrationValid, which runs every check
        // even after one fails.
        return RegistrationManager.isRegistrationValid(senderId);
    }

    /**
     * Android 8.0以上の場合、NotificationChannelを作成する。
     *
     * @param channel_id notification channel id
     * @param channel_info_name notification channel 名前
     * @param importance notification channel importance level
     */
    @TargetApi(26)
    public static void createNotificationChannel(String channel_id, String channel_info_name, int importance) {
        // Below API 26 nothing is created, so receivers on those devices use the channel-less
        // builder. The NotificationManager is obtained from the activity held by SakashoSystem.
        if (26 <= Build.VERSION.SDK_INT) {
            NotificationManager manager = (NotificationManager) SakashoSystem.getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(channel_id, channel_info_name, importance));
            SakashoSystem.isDebugEnabled();
            new StringBuilder("createNotificationChannel called: id=").append(channel_id).append("name=").append(channel_info_name)
                    .append("importance=").append(importance);
        }
    }

    /**
     * 何も行わない。
     */
    public static void onStart() {
    }

    /**
     * 何も行わない。
     */
    public static void onStop() {
    }

}
