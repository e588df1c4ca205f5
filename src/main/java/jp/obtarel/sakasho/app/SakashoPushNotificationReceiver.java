package jp.obtarel.sakasho.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the push messages that GCM delivers (com.google.android.c2dm.intent.RECEIVE) and hands
 * each to the listener that the SDK's start set: to onForegroundReceived while the game is in the
 * foreground, to onBackgroundReceived otherwise. Without a listener a message is dropped.
 */
public class SakashoPushNotificationReceiver extends BroadcastReceiver {

    /** What the game does with a received push message. */
    public interface Listener {
        void onForegroundReceived(Context context, Intent intent);

        void onBackgroundReceived(Context context, Intent intent);

        void onNewIntent(Intent intent);
    }

    private static volatile Listener listener;

    public static void setListener(Listener newListener) {
        listener = newListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Listener current = listener;
        if (current == null) {
            return;
        }
        if (jp.obtarel.sakasho.a.a.isForeground()) {
            current.onForegroundReceived(context, intent);
        } else {
            current.onBackgroundReceived(context, intent);
        }
    }
}
