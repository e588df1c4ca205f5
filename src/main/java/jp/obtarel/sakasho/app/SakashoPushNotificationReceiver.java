/*
 * Forwards each received broadcast to one listener, choosing the foreground or background callback
 * by GameLifecycle's flag at the moment the broadcast arrives.
 */
package jp.obtarel.sakasho.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.PushNotificationReceiver;

/**
 * Receives the push messages that GCM delivers (com.google.android.c2dm.intent.RECEIVE) and hands
 * each to the listener that the SDK's start set: to onForegroundReceived while the game is in the
 * foreground, to onBackgroundReceived otherwise. Until the SDK's start sets one (Android may start
 * this receiver while the game is not running) the game's PushNotificationReceiver is the listener.
 */
public class SakashoPushNotificationReceiver extends BroadcastReceiver {

    /** What the game does with a received push message. */
    public interface Listener {
        void onForegroundReceived(Context context, Intent intent);

        void onBackgroundReceived(Context context, Intent intent);

        void onNewIntent(Intent intent);
    }

    /**
     * Volatile so onReceive sees the listener that was set last; null until setListener is first
     * called.
     */
    private static volatile Listener listener;

    public static void setListener(Listener newListener) {
        listener = newListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // With no listener set, a new PushNotificationReceiver handles this broadcast alone; it is
        // not stored, so each such broadcast creates another instance.
        Listener current = listener != null ? listener : new PushNotificationReceiver();
        // The flag is false before the game's first onResume, so a message that arrives before
        // then is treated as background.
        if (jp.obtarel.sakasho.a.GameLifecycle.isForeground()) {
            current.onForegroundReceived(context, intent);
        } else {
            current.onBackgroundReceived(context, intent);
        }
    }
}
