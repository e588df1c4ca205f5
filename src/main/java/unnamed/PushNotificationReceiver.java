/*
 * Handles incoming push messages. In the foreground it shows the message as a centred long toast.
 * In the background it posts a system notification whose tap relaunches the app with the message
 * and extras attached. For that notification, onBackgroundReceived picks a small icon, and
 * buildAndShow chooses a channel from the extras JSON, sets the title, text and defaults, and
 * derives the notification tag and id from the collapse key. It then either downloads a large icon
 * on a background task or decodes a named drawable before notifying. Notification ids come from a
 * static counter shared by all instances.
 */
package unnamed;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Toast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import jp.obtarel.sakasho.app.SakashoPushNotificationReceiver;

import org.json.JSONException;
import org.json.JSONObject;

public class PushNotificationReceiver implements SakashoPushNotificationReceiver.Listener {

    /** デバッグログ用タグ名 */
    private static final String TAG = PushNotificationReceiver.class.getSimpleName();

    /**
     * Incremented only under the class lock in nextNotificationId. It starts at 0, so the first
     * uncollapsed notification gets id 1.
     */
    private static int notificationCounter = 0;

    /**
     * collapse keyなしの場合は受け取るごとにnotificationCounterをインクリメントして返す。
     * collapse keyありの場合は0を返す。
     *
     * @param collapseKey 正規化後のcollapseKey
     * @return notificationID
     */
    private static synchronized int nextNotificationId(final String collapseKey) {
        // Without a collapse key, each message gets a fresh id (1, 2, 3, ...), so none replaces
        // another. With a key, every message uses id 0. Because notify is keyed by both tag and
        // id, a later message with the same key replaces the earlier one, while messages with
        // different keys stay side by side.
        if (collapseKey == null) {
            return ++notificationCounter;
        } else {
            return 0;
        }
    }

    @Override
    public void onForegroundReceived(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        // Only the "message" extra is used in the foreground; title, icons and extras are ignored.
        String message = extras.getString("message");

        Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    @Override
    public void onBackgroundReceived(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The launch intent for this app's own package carries the message and the raw extras JSON
        // string, so the launched activity can read them when the notification is tapped.
        Intent notificationIntent = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName())
                .putExtra("message", extras.getString("message"))
                .putExtra("extras", extras.getString("extras"));

        // The current time truncated to int is used as the request code, which makes each
        // PendingIntent distinct. This stops FLAG_UPDATE_CURRENT from overwriting the extras of an
        // earlier notification still on screen.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int)System.currentTimeMillis(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // 優先順位:アプリ指定ドロワブル>icon>app_icon>ic_launcher
        int smallIconId = 0;
        // アプリ指定ドロワブルがあれば最優先で適用。
        if (extras.getString("small_icon_name") != null) {
            // getIdentifier returns 0 when no drawable has that name; the checks below test for 0
            // to fall back to the next candidate.
            smallIconId = context
                    .getResources()
                    .getIdentifier(extras.getString("small_icon_name"), "drawable", context.getPackageName());
        }
        // 無ければicon系を順番に。
        if (smallIconId == 0) {
            smallIconId = context
                    .getResources()
                    .getIdentifier("icon", "drawable", context.getPackageName());
        }
        if (smallIconId == 0) {
            smallIconId = context
                    .getResources()
                    .getIdentifier("app_icon", "drawable", context.getPackageName());
        }
        // どれも無ければic_launcher
        if (smallIconId == 0) {
            // If none of the names exist, smallIconId stays 0 and is still passed to the builder.
            smallIconId = context
                    .getResources()
                    .getIdentifier("ic_launcher", "drawable", context.getPackageName());
        }
        buildAndShow(context, smallIconId, extras, pendingIntent, nm);
    }

    /**
     * Notification channels サポート。
     * extrasにchannel_idがあり、そのチャンネルが存在すればそのチャンネルで表示させる。
     * なければ従来どおり。
     *
     * @param context context
     * @param smallIconId 小アイコンのリソースID
     * @param extras 受信したプッシュの内容
     * @param pendingIntent 通知タップ時のintent
     * @param nm 通知に使うNotificationManager
     */

    @TargetApi(26)
    private void buildAndShow(Context context, int smallIconId, Bundle extras, PendingIntent pendingIntent, NotificationManager nm){
        // channelId stays null when the extras string is absent or is not valid JSON, and a null
        // id leads to the channel-less builder.
        String channelId=null;
        if(extras.getString("extras") != null){
            try {
                final JSONObject json = new JSONObject(extras.getString("extras"));
                channelId=JsonHelper.getNullableString(json, "channel_id");
                new StringBuilder("parsed channleId=").append(channelId);
            } catch (JSONException e) {
                new StringBuilder("Can't parse response json: ").append(extras.getString("extras"));
            }
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // A channel is used only on API 26 or later, and only if the app has already created it,
        // for example through PushSender.createNotificationChannel. Otherwise the single-argument
        // builder is used.
        if(channelId !=null && 26 <= Build.VERSION.SDK_INT) {
            if (manager.getNotificationChannel(channelId) != null){
                builder = new Notification.Builder(context, channelId);
            } else {
                // デフォルトにフォールバックする。
                builder = new Notification.Builder(context);
            }
        } else {
            builder = new Notification.Builder(context);
        }
        // setAutoCancel removes the notification when it is tapped, and DEFAULT_ALL applies the
        // system's default sound, vibration and lights.
        builder.setWhen(System.currentTimeMillis())
                .setSmallIcon(smallIconId)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setTicker(extras.getString("message"))
                .setContentIntent(pendingIntent)
                .setContentTitle(extras.getString("message_title"))
                .setContentText(extras.getString("message"));

        final String collapseKey;
        new StringBuilder("raw collapse key=").append(extras.getString("collapse_key"));
        // normalizeCollapseKey maps "do_not_collapse" to null. For example, key "news" gives tag
        // "news" and id 0, while "do_not_collapse" or no key gives tag null and the next counter
        // value.
        collapseKey = PushSender.normalizeCollapseKey(extras.getString("collapse_key"));
        final int notificationId = nextNotificationId(collapseKey);
        new StringBuilder("normalized collapse key=").append(collapseKey).append(", notificationId=").append(notificationId);

        if (extras.getString("large_icon_url") != null) {
            final Notification.Builder builderRef = builder;
            // The download must not run on the main thread, so it goes to an AsyncTask. The
            // builder and the tag and id computed above are captured, and notify runs in
            // onPostExecute. A failed download yields a null bitmap, and the notification is still
            // shown without a large icon.
            new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] params) {
                    return fetchBitmap(extras.getString("large_icon_url"));
                }

                @Override
                protected void onPostExecute(Object result) {
                    Bitmap bmp = (Bitmap) result;
                    builderRef.setLargeIcon(bmp);
                    nm.notify(collapseKey, notificationId, builderRef.build());
                }
            }.execute();
        } else {
            // large_icon_url takes precedence; a named drawable is used only when no URL was sent.
            if (extras.getString("large_icon_name") != null) {
                int iconID = context
                        .getResources()
                        .getIdentifier(extras.getString("large_icon_name"), "drawable", context.getPackageName());
                Bitmap icon = BitmapFactory.decodeResource(context.getResources(), iconID);
                builder.setLargeIcon(icon);
            }
            nm.notify(collapseKey, notificationId, builder.build());
        }
    }

    /**
     * Downloads and decodes an image synchronously and is called only from the background task. It
     * returns null on a malformed URL, a network or I/O failure, or a stream that BitmapFactory
     * cannot decode.
     */
    private static Bitmap fetchBitmap(String urlStr) {
        Bitmap bitmap;
        try {
            URL url = new URL(urlStr);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream is = connection.getInputStream();
            bitmap = BitmapFactory.decodeStream(is);
        } catch (MalformedURLException e) {
            // 不正なURL。スキップ
            bitmap = null;
        } catch (Exception e) {
            // ドメイン解決エラーやコネクションエラー、IOエラー
            new StringBuilder("Error").append(e.getMessage());
            bitmap = null;
        }
        return bitmap;
    }

    @Override
    public void onNewIntent(Intent intent) {
        // pass
    }
}
