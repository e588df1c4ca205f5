/*
 * Checks push registration and sending. A sender id from the login settings drives registration,
 * and the resulting token is stored in preferences and posted to the server. Enable and disable
 * keep the server's token list and the accepted status in step, and they do nothing when the
 * status reply lacks is_created. Sends to ids and to friends are checked through the posted body.
 * A received broadcast becomes a notification while the game is paused and a toast while it runs.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import gameserver.GameServer;
import gameserver.PushRoutes;

import java.util.List;

import jp.obtarel.sakasho.app.SakashoPushNotificationReceiver;
import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class PushTest extends GameTestBase {

    @Test
    public void senderIdFromTheLoginRegistersAndEnableDisableSyncTheServer() throws Exception {
        // The sender id must be in the settings before login for the client to use it.
        GameServer.settings().put("android_gms_sender_id", "4711");
        createPlayerAndLogin();
        // Logging in does not register on its own.
        assertFalse(PushSender.hasStoredRegistration("4711"));

        call(PushSender::enableIfCreated).ok();
        assertTrue(PushSender.hasStoredRegistration("4711"));
        // The stored registration is tied to the sender id, so a different id still reports none.
        assertFalse(PushSender.hasStoredRegistration("4712"));
        // The token saved in preferences is the same value that is posted to the server below.
        assertEquals("APA91-4711", SakashoSystem.loadPreference("sakasho_android_registration_id"));
        GameServer.Seen register = seen("/v1/push_notification/device_token");
        assertEquals("POST", register.method);
        assertEquals("APA91-4711", register.json().getString("device_token"));
        assertTrue(PushRoutes.tokens(SakashoRequest.getPlayerId()).contains("APA91-4711"));
        // After registration the server holds the token for this player, and the accepted status
        // reads 1.
        assertEquals(1, call(PushSender::getAcceptedStatus).ok().getInt("is_accepted"));

        call(PushSender::disableIfCreated).ok();
        // Disabling deletes the token by putting its value in the path. It empties the server
        // list, makes the status 0 and clears the stored registration.
        assertEquals("DELETE", seen("/v1/push_notification/device_token/APA91-4711").method);
        assertTrue(PushRoutes.tokens(SakashoRequest.getPlayerId()).isEmpty());
        assertEquals(0, call(PushSender::getAcceptedStatus).ok().getInt("is_accepted"));
        assertFalse(PushSender.hasStoredRegistration("4711"));
    }

    @Test
    public void statusWithoutIsCreatedLeavesPushAsItIs() throws Exception {
        createPlayerAndLogin();
        // The status route is replaced by one that answers an empty object. With no is_created,
        // enable and disable both return {} unchanged.
        GameServer.handle("GET", "/v1/status", r -> GameServer.Reply.json(200, new JSONObject()));
        assertEquals("{}", call(PushSender::enableIfCreated).ok().toString());
        assertEquals("{}", call(PushSender::disableIfCreated).ok().toString());
    }

    @Test
    public void pushesToIdsAndFriendsReachTheServer() throws Exception {
        createPlayerAndLogin();

        JSONObject answer = call(l -> PushSender.sendToIds(new int[]{3, 15, 42}, "hi", 60, null, null, null, "Title",
                null, null, null, null, "{\"channel_id\":\"news\"}", l)).ok();
        // The server answers with the recipients joined into one comma-separated string.
        assertEquals("3,15,42", answer.getString("recipient_id"));
        GameServer.Seen push = seen("/v1/push_notification");
        assertEquals("POST", push.method);
        JSONObject sent = push.json();
        assertEquals("hi", sent.getString("message"));
        assertEquals(60, sent.getInt("time_to_live"));
        assertEquals("Title", sent.getString("message_title"));
        assertEquals("news", sent.getJSONObject("extras").getString("channel_id"));
        assertFalse(sent.has("sound"));

        // 1001 recipients give TOO_MANY_ITEMS before any request is made.
        assertRefused(ErrorCode.TOO_MANY_ITEMS, l -> PushSender.sendToIds(new int[1001], "hi", null, null, null, null,
                null, null, null, null, null, null, l));

        call(l -> PushSender.sendToFriends("hello", null, null, null, null, null, null, null, null, null, null, l)).ok();
        // sendToFriends sends the @friends recipient instead of a list of ids.
        assertEquals("@friends", seen("/v1/push_notification").json().getString("recipient_id"));
    }

    @Test
    public void receivedPushIsANotificationInTheBackgroundAndAToastInTheForeground() {
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // As in a process where Android starts the receiver and the game's start never ran.
        SakashoPushNotificationReceiver.setListener(null);
        // While paused, the push is posted as a notification whose content intent keeps the
        // message, and no toast appears.
        game.pause();
        receive(context, "see you", "Reminder");
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Reminder", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("see you", shadowOf(posted.get(0).contentIntent).getSavedIntent().getStringExtra("message"));
        assertNull(ShadowToast.getLatestToast());

        // After resume the same kind of push shows as a toast, and no second notification is
        // posted.
        game.resume();
        receive(context, "welcome back", "Hello");
        assertEquals("welcome back", ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
    }

    private static void receive(Context context, String message, String title) {
        context.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("message", message).putExtra("message_title", title));
        // Idling the main looper delivers the broadcast before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
