/*
 * Holds the SDK's process state in static fields that initialize fills in; the handlers, stores
 * and activity are null before it runs, so every other method depends on it. Background tasks go
 * to one HandlerThread in posting order, and main-thread tasks go to a Handler on the main looper.
 * Saved values live in two preference files: game-scoped keys carry a game id prefix, which is the
 * active game id once one is set and the project name otherwise, while SDK-wide keys go to a
 * common file.
 */
package jp.obtarel.sakasho.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import jp.obtarel.sakasho.app.SakashoPushNotificationReceiver;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.DeviceId;
import unnamed.HttpClientFactory;
import unnamed.JsonCallbacks;
import unnamed.PaymentManager;
import unnamed.PushNotificationReceiver;
import unnamed.PushSender;
import unnamed.SslHttpClientFactory;
import unnamed.SssApi;

/**
 * The SDK's process-wide state: the game's activity, the SDK's worker thread, the main-thread
 * handler, the preference stores and the settings that a login hands over. {@link #initialize}
 * starts it; the game's native code calls that once the activity is created.
 */
public final class SakashoSystem {
    /**
     * Names of the two preference files; renaming either leaves values already saved on devices
     * behind.
     */
    private static final String PREFERENCES = "sakasho";
    private static final String COMMON_PREFERENCES = "sakasho_common";

    private static Activity activity;
    private static SharedPreferences preferences;
    private static SharedPreferences commonPreferences;
    private static Handler mainHandler;
    private static Handler worker;
    private static boolean debugBuild;
    private static JSONObject deviceData;
    private static String gameId;
    /**
     * Null until setActiveGameId sets it; while null, the game-scoped accessors fall back to the
     * project name in gameId.
     */
    private static String activeGameId;
    private static int serverTime;
    /**
     * Incremented before it is returned, so the first id is 1; atomic, so callers on different
     * threads never get the same id.
     */
    private static final AtomicInteger requestId = new AtomicInteger();
    /**
     * Filled by initialize with the payment public key listener and then the push sender id
     * listener; applySettings calls them in that order.
     */
    private static final List<JsonCallbacks.JsonCallback> settingsListeners = new ArrayList<JsonCallbacks.JsonCallback>();

    private SakashoSystem() {
    }

    /**
     * Calling this again replaces the activity, stores and handlers and starts a further worker
     * thread; the listener list is cleared first so it holds no duplicates.
     */
    public static void initialize(Activity gameActivity, int serverMode, String projectName) {
        activity = gameActivity;
        Context context = gameActivity.getApplicationContext();
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        commonPreferences = context.getSharedPreferences(COMMON_PREFERENCES, Context.MODE_PRIVATE);
        debugBuild = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        gameId = projectName;
        mainHandler = new Handler(Looper.getMainLooper());
        HandlerThread thread = new HandlerThread("sakasho");
        // The thread must be started before getLooper, which then waits until the looper exists;
        // nothing here quits it, so it runs for the rest of the process.
        thread.start();
        worker = new Handler(thread.getLooper());

        // This one object is handed to SakashoRequest below and is also what getDeviceData
        // returns.
        deviceData = new JSONObject();
        try {
            deviceData.put("uiid", DeviceId.getInstance().loadOrCreateUuid(context).toString());
            deviceData.put("os", "android");
            deviceData.put("os_version", Build.VERSION.RELEASE);
            deviceData.put("model", Build.MODEL);
            deviceData.put("app_version", getAppVersion(gameActivity));
        } catch (JSONException e) {
            // put throws only for a null name or a non-finite number, and neither occurs here, so
            // this path is not expected to run.
            throw new RuntimeException("Can't happen!", e);
        }

        // The keystore password is a string resource found by name at run time; a missing name
        // gives id 0, on which getString throws.
        HttpClientFactory.setInstance(new SslHttpClientFactory(), resourceString(context, "sakasho_keystore_password").toCharArray());
        SakashoRequest.initialize(context, projectName, "android", deviceData,
                resourceString(context, "sakasho_base_url"), rawResource(context, "sakasho_truststore"));
        PaymentManager.init(context);
        settingsListeners.clear();
        settingsListeners.add(PaymentManager.createPublicKeyListener());
        settingsListeners.add(PushSender.senderIdListener());
        SakashoPushNotificationReceiver.setListener(new PushNotificationReceiver());
        SssApi.initDeviceInfo(gameActivity);
    }

    private static String resourceString(Context context, String name) {
        return context.getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));
    }

    /**
     * Reads a raw resource fully into memory in 4096-byte chunks until read returns -1 at end of
     * stream; an IOException discards what was read and yields an empty array.
     */
    private static byte[] rawResource(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "raw", context.getPackageName());
        try (InputStream in = context.getResources().openRawResource(id)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return new byte[0];
        }
    }

    /* 実行環境 */

    public static boolean isDebugEnabled() {
        return debugBuild;
    }

    public static boolean isDebugBuild() {
        return debugBuild;
    }

    public static boolean isOnUnity() {
        return false;
    }

    public static Activity getActivity() {
        return activity;
    }

    public static String getAppVersion(Activity gameActivity) {
        try {
            return gameActivity.getPackageManager().getPackageInfo(gameActivity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            return "";
        }
    }

    /** No advertising id service is used, so the id is empty. */
    public static String getAdvertisingId() {
        return "";
    }

    public static JSONObject getDeviceData() {
        return deviceData;
    }

    public static String getWebBaseUrl() {
        // Looked up anew on each call through the game activity, so initialize must have run
        // first.
        return resourceString(activity, "sakasho_web_base_url");
    }

    public static int nextRequestId() {
        return requestId.incrementAndGet();
    }

    /* スレッド */

    /** Runs the task on the SDK's worker thread, which has a Looper. */
    public static void execute(Runnable task) {
        // Tasks run one at a time in posting order on the single worker thread, so a long task
        // delays every later one.
        worker.post(task);
    }

    /** Runs the task on the main thread. */
    public static void post(Runnable task) {
        post(task, false);
    }

    /** Runs the task on the main thread; with runNowOnMain, at once if this is the main thread. */
    public static void post(Runnable task, boolean runNowOnMain) {
        // Comparing loopers tells whether the caller is on the main thread; without runNowOnMain,
        // even a main-thread caller has the task queued, so it runs after the current message
        // finishes.
        if (runNowOnMain && Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            mainHandler.post(task);
        }
    }

    /* セッション */

    public static String getActiveGameId() {
        return activeGameId;
    }

    /**
     * Changes the prefix that getString, putString and removeString use; null sends them back to
     * the project name.
     */
    public static void setActiveGameId(String id) {
        activeGameId = id;
    }

    public static void setServerTime(int time) {
        serverTime = time;
    }

    /** Hands the settings of a login to every listener that the start registered. */
    public static void applySettings(JSONObject setting) throws JSONException {
        for (JsonCallbacks.JsonCallback listener : settingsListeners) {
            // An exception from one listener ends the loop, so listeners after it do not see these
            // settings.
            listener.accept(setting);
        }
    }

    public static void resetSession() {
        SakashoRequest.reset();
    }

    public static String generateDeviceName() {
        return UUID.randomUUID().toString();
    }

    /* 保存データ: game-scoped values are kept under "<game id>/<key>" */

    public static String getParameterPrefix() {
        return gameId;
    }

    private static String currentGameId() {
        return activeGameId != null ? activeGameId : gameId;
    }

    /**
     * Collects, once each and in no set order, the part before the first slash of every key that
     * starts with prefix; keys with no slash or a leading slash are skipped. Example: keys "g1/a",
     * "g1/b" and "g2/a" with prefix "g" give g1 and g2.
     */
    public static List<String> getGameIds(String prefix) {
        List<String> ids = new ArrayList<String>();
        for (String key : preferences.getAll().keySet()) {
            int slash = key.indexOf('/');
            if (slash > 0 && key.startsWith(prefix) && !ids.contains(key.substring(0, slash))) {
                ids.add(key.substring(0, slash));
            }
        }
        return ids;
    }

    public static SharedPreferences getPreferences() {
        return preferences;
    }

    public static String getGameString(String id, String key) {
        return preferences.getString(id + "/" + key, null);
    }

    public static boolean putGameString(String id, String key, String value) {
        // commit writes synchronously and returns whether it succeeded; as with any
        // SharedPreferences editor, a null value removes the key.
        return preferences.edit().putString(id + "/" + key, value).commit();
    }

    public static boolean removeGameString(String id, String key) {
        return preferences.edit().remove(id + "/" + key).commit();
    }

    /**
     * Removes every key of one game in a single commit; the appended slash keeps id "g1" from also
     * clearing keys of "g10".
     */
    public static boolean clearPlayerData(String id) {
        SharedPreferences.Editor editor = preferences.edit();
        for (String key : preferences.getAll().keySet()) {
            if (key.startsWith(id + "/")) {
                editor.remove(key);
            }
        }
        return editor.commit();
    }

    public static String getString(String key) {
        return getGameString(currentGameId(), key);
    }

    public static boolean putString(String key, String value) {
        return putGameString(currentGameId(), key, value);
    }

    public static boolean removeString(String key) {
        return removeGameString(currentGameId(), key);
    }

    /* Values of the SDK that belong to no game. */

    public static boolean savePreference(String key, String value) {
        return commonPreferences.edit().putString(key, value).commit();
    }

    public static String loadPreference(String key) {
        return commonPreferences.getString(key, null);
    }

    /** Writes to the store of savePreference, through the given context. */
    public static boolean savePreference(Context context, String key, String value) {
        return context.getSharedPreferences(COMMON_PREFERENCES, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    /** Whether the store of savePreference holds a value under key. */
    public static boolean hasPreference(String key) {
        return commonPreferences.contains(key);
    }

    /**
     * Whether the current game's store (see getString) holds a value under key, stored for the push
     * registration of senderId: the stored sender id must be senderId.
     */
    public static boolean isStoredForSender(String senderId, String key) {
        // The sender id is read from the same game-scoped store as the value; a null senderId or a
        // missing value gives false, and a stored sender id "123" against senderId "456" gives
        // false even when key has a value.
        return getString(key) != null && senderId != null && senderId.equals(getString("sakasho_android_sender_id"));
    }
}
