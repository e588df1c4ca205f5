/*
 * Keeps the GCM registration id and related push state in device storage, and starts registration
 * when needed. init creates the GoogleCloudMessaging client. If no valid id is stored, it submits
 * a RegisterTask, and getRegistrationId later waits on that task's Future from a new thread before
 * posting the id to its callback. A stored id counts only if it was saved under the running app's
 * versionCode. The server registration counts as current only when the stored server version
 * equals that versionCode.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import jp.obtarel.sakasho.core.SakashoSystem;

/**
 * GCMのregistration idを確保するためのクラス。
 */
public class RegistrationManager {

    /**
     * registration id等を取得後に呼び出される
     */
    public interface RegistrationCallback {
        /**
         * registration idの取得が終わると呼び出される（空文字列になることもある）。
         *
         * @param registrationId registration id。取得に失敗した場合は空文字列となる
         */
        void onRegistrationId(String registrationId);
    }

    /**
     * デバッグログ用タグ名
     */
    final static String TAG = RegistrationManager.class
            .getSimpleName();

    /**
     * インスタンスを作らせない。
     */
    private RegistrationManager() {
    }

    /**
     * 初期化する。
     * 保存済みのregistration idが無効なら、別スレッドで取得を開始する。
     *
     * @return 常にtrue
     */
    static boolean init() {
        SakashoSystem.isDebugEnabled();
        final Activity activity = SakashoSystem.getActivity();
        // Without an activity nothing is started and gcm stays unset; the method still returns
        // true.
        if (activity == null) {
            SakashoSystem.isDebugEnabled();
        } else if (checkPlayServices()) {
            // gcm must be set before the task is submitted, because RegisterTask calls
            // gcm.register.
            gcm = GoogleCloudMessaging.getInstance(activity);
            String registrationId = getStoredRegistrationId();
            // When a valid id is already stored, no task is submitted and registerFuture keeps
            // whatever value it had.
            if (registrationId.isEmpty()) {
                // 保存済みのregistration idが無効なので、別スレッドで取得する。
                // 取得タスクの終了時にExecutorServiceをshutdownする。
                SakashoSystem.isDebugEnabled();
                final ExecutorService executor = Executors.newSingleThreadExecutor();
                // Each such call creates its own executor, which the task shuts down, and replaces
                // registerFuture.
                registerFuture = executor.submit(new RegisterTask(executor));
            }
        } else {
            SakashoSystem.isDebugEnabled();
        }
        return true;
    }

    /** GoogleCloudMessagingのインスタンス */
    static GoogleCloudMessaging gcm;
    /** registration id取得タスクのFuture */
    private static Future<String> registerFuture;

    /**
     * 端末に保存されたGCM機能ON・OFFフラグが "yes" かを返す。
     *
     * @return GCM機能がONか。
     */
    public static boolean isPlayerPushEnabled() {
        String storedFlag = SakashoSystem.getString("sakasho_android_player_push_notification_key");
        // Any stored value other than exactly "yes" counts as off, including null after
        // disablePlayerPush removes the key.
        return storedFlag != null && storedFlag.equals("yes");
    }

    /**
     * 現在、APIサーバにGCM登録が行われているかを返す。
     *
     * @return 現在、APIサーバにGCM登録が行われているか
     */
    public static boolean isServerRegistrationCurrent() {
        boolean result = false;
        final Activity activity = SakashoSystem.getActivity();
        if(activity != null) {
            String serverSavedAppVersionString = SakashoSystem.getString("sakasho_android_server_push_notification_version_key");
            // Compares strings, so a stored "12" matches versionCode 12. After an update to 13 it
            // no longer matches, and EnableCallback and SyncStatusCallback register the token
            // again.
            if(serverSavedAppVersionString != null && serverSavedAppVersionString.equals(String.valueOf(getAppVersion(activity)))) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Google Play Servicesが利用可能かを返す。
     * 回復可能なエラーの場合はエラーダイアログを表示し、そうでなければActivityを終了する。
     *
     * @return 利用可能ならtrue
     */
    public static boolean checkPlayServices() {
        boolean result = false;
        final Activity activity = SakashoSystem.getActivity();
        if (activity != null) {
            int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
            // A recoverable failure posts an error dialog for the user, and any other failure
            // finishes the current activity. Both cases return false.
            if (resultCode != ConnectionResult.SUCCESS) {
                if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                    SakashoSystem.isDebugEnabled();
                    SakashoSystem.post(new PlayServicesErrorDialog(resultCode));
                } else {
                    SakashoSystem.isDebugEnabled();
                    activity.finish();
                }
            } else {
                result = true;
            }
        }
        return result;
    }

    /**
     * Gets the current registration id for application on GCM service, if there is one.
     * <p/>
     * If result is empty, the registration has failed.
     *
     * @param callback callback
     */
    public static void getRegistrationId(final RegistrationCallback callback) {
        // Runs on a new thread because waiting on the Future can block for up to 10 seconds. The
        // callback is delivered through SakashoSystem.post rather than called on this thread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                // If the app was updated, getStoredRegistrationId returns "", since the
                // existing regID is not guaranteed to work with the new app version.
                String registrationId = getStoredRegistrationId();
                // Waits only when no valid id is stored and init started a task. Otherwise the
                // stored id, possibly empty, goes straight to the callback.
                if (registrationId.isEmpty() && registerFuture != null) {
                    try {
                        // A timeout after 10 s, an exception from the task, or an interruption is
                        // swallowed and leaves the id empty. RegisterTask itself can retry for
                        // longer than this wait.
                        registrationId = registerFuture.get(10000, TimeUnit.MILLISECONDS);
                    } catch (Throwable e) {
                        SakashoSystem.isDebugEnabled();
                        // Timed out or interrupted. Work as if the registrationId is empty
                    }
                }
                final String result = registrationId;

                SakashoSystem.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onRegistrationId(result);
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * 保存されたregistration idを返す。
     *
     * @return registration id。未保存またはアプリバージョンが異なる場合は空文字列
     */
    private static String getStoredRegistrationId() {
        int registeredVersion;
        try {
            // A missing or non-numeric stored version becomes -1, which does not match a positive
            // versionCode, so the stored id is treated as absent.
            registeredVersion =
                    Integer.parseInt(SakashoSystem.loadPreference("sakasho_android_registration_id_app_version"));
        } catch (Throwable e) {
            registeredVersion = -1;
        }
        final Activity activity = SakashoSystem.getActivity();
        // Without an activity the app version can't be read, so no stored id counts as valid.
        if (activity == null) {
            return "";
        }
        int currentVersion = getAppVersion(activity);
        final String result;
        // For example, an id saved at versionCode 12 comes back as "" once the running versionCode
        // is 13, so init registers again.
        if (registeredVersion != currentVersion) {
            SakashoSystem.isDebugEnabled();
            return "";
        }
        String registrationId = SakashoSystem.loadPreference("sakasho_android_registration_id");
        if (registrationId == null) {
            SakashoSystem.isDebugEnabled();
            result = "";
        } else {
            result = registrationId;
        }
        return result;
    }

    /**
     * registration id と現在のアプリバージョンを端末に保存する。
     *
     * @param context context
     * @param registrationId registration id
     * @return true: 成功, false: 失敗
     */
    public static boolean storeRegistrationId(Context context, String registrationId) {
        SakashoSystem.isDebugEnabled();
        new StringBuilder("storeRegistrationId regId ").append(registrationId);
        // && short-circuits: if saving the id fails, the version is not saved and false is
        // returned. Storing the version next to the id is what lets getStoredRegistrationId reject
        // the id after an app update.
        return
                SakashoSystem.savePreference(context, "sakasho_android_registration_id", registrationId) &&
                        SakashoSystem.savePreference(context, "sakasho_android_registration_id_app_version", String.valueOf(getAppVersion(context)));
    }

    /**
     * 端末のGCM機能ON・OFFフラグをONにする。
     */
    public static void enablePlayerPush() {
        SakashoSystem.putString("sakasho_android_player_push_notification_key", "yes");
    }

    /**
     * 端末のGCM機能ON・OFFフラグを削除する。
     */
    public static void disablePlayerPush() {
        SakashoSystem.removeString("sakasho_android_player_push_notification_key");
    }

    /**
     *
     * アプリのversionCodeを取得
     *
     * @param context context
     * @return パッケージのversionCode
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own installed package is always found, so this only turns the checked
            // exception into an unchecked one.
            throw new RuntimeException("Can not happen, Could not get package name: "
                    + e);
        }
    }

    public static boolean markServerVersionCurrent() {
        // Copies the version that was saved with the registration id, not a freshly read
        // versionCode. isServerRegistrationCurrent then compares this value with the running
        // versionCode.
        return SakashoSystem.putString("sakasho_android_server_push_notification_version_key", SakashoSystem.loadPreference("sakasho_android_registration_id_app_version"));
    }

    public static boolean storeSenderId(String senderId) {
        return SakashoSystem.putString("sakasho_android_sender_id", senderId);
    }

    public static String getSenderId() {
        return SakashoSystem.getString("sakasho_android_sender_id");
    }

    public static boolean clearServerVersion() {
        return SakashoSystem.removeString("sakasho_android_server_push_notification_version_key");
    }

    /**
     * 端末に保存されたregistration関連の値をすべて検査し、すべて満たす場合にtrueを返す。
     * 検査はすべて必ず実行する。
     */
    public static boolean isRegistrationValid(String senderId) {
        boolean isValid;
        // &= does not short-circuit, so each later check still runs after an earlier one is false.
        isValid = SakashoSystem.hasPreference("sakasho_android_registration_id");
        isValid &= SakashoSystem.hasPreference("sakasho_android_registration_id_app_version");
        isValid &= SakashoSystem.isStoredForSender(senderId, "sakasho_android_sender_id");
        isValid &= SakashoSystem.isStoredForSender(senderId, "sakasho_android_player_push_notification_key");
        isValid &= SakashoSystem.isStoredForSender(senderId, "sakasho_android_server_push_notification_version_key");
        return isValid;
    }
}
