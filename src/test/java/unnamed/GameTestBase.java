package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obtarel.indy.Indy;

import gameserver.GameServer;

import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the game-server stand-in and the game (which starts the SDK), and plays the native
 * caller's part: an SDK call with a listener, waited for on the main thread.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
    /**
     * Built fresh before every test and torn down after it.
     */
    protected ActivityController<Indy> game;

    @Before
    public void startGame() {
        GameServer.start();
        // The reset comes before the game starts, so that the start-up requests land in a clean
        // state.
        GameServer.reset();
        // setup runs the activity through create, start and resume to visible.
        game = Robolectric.buildActivity(Indy.class).setup();
    }

    @After
    public void stopGame() {
        game.pause().stop().destroy();
    }

    /** What one listener was told. */
    public static final class Result implements ResponseListener {
        /**
         * Volatile because await polls it while the listener may be answered on another thread.
         */
        public volatile boolean done;
        public boolean success;
        public int status;
        public ResponseHeader[] headers;
        public String body;

        /**
         * Both callbacks are synchronized, so a second answer sees the done flag the first one
         * set.
         */
        @Override
        public synchronized void onSuccess(int status, ResponseHeader[] resHeaders, byte[] body) {
            finish(true, status, resHeaders, body);
        }

        @Override
        public synchronized void onError(int status, String reason, byte[] body) {
            finish(false, status, null, body);
        }

        private void finish(boolean ok, int status, ResponseHeader[] resHeaders, byte[] body) {
            if (done) {
                // A second answer fails the test and names both bodies.
                throw new AssertionError("listener answered twice: " + this.body + " / " + TextCodec.decodeUtf8(body));
            }
            this.success = ok;
            this.status = status;
            this.headers = resHeaders;
            // A null body stays null, and json() would then fail.
            this.body = body == null ? null : TextCodec.decodeUtf8(body);
            // done is written last, so a poller that sees true also sees the fields above.
            done = true;
        }

        @Override
        public int getRetryCount() {
            return 0;
        }

        public JSONObject json() throws Exception {
            return new JSONObject(body);
        }

        public String errorCode() throws Exception {
            // The outcome is checked before parsing, so a wrong outcome fails with the body in the
            // message.
            assertTrue("expected an error, got " + body, !success);
            return json().getString("error_code");
        }

        public JSONObject ok() throws Exception {
            assertTrue("expected success, got " + status + " " + body, success);
            return json();
        }
    }

    /** Makes the call and runs the main looper until its listener is answered. */
    public static Result call(Consumer<ResponseListener> call) {
        Result result = new Result();
        call.accept(result);
        return await(result);
    }

    public static Result await(Result result) {
        // Allows each call up to 20 seconds, idling the main looper every 5 ms so that callbacks
        // posted there run.
        long end = System.currentTimeMillis() + 20000;
        while (!result.done && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // Interruption becomes an unchecked error, because callers do not declare it.
                throw new RuntimeException(e);
            }
        }
        if (!result.done) {
            fail("no answer");
        }
        return result;
    }

    /** Creates a player and logs in, as the game does on its first start. */
    public static void createPlayerAndLogin() throws Exception {
        // ok() stops the test if either step fails, so later calls never run without a session.
        call(SessionManager::createPlayer).ok();
        call(SessionManager::loginSession).ok();
    }

    /** A call that fails its argument check answers at once, with no request sent. */
    public static void assertRefused(ErrorCode code, Consumer<ResponseListener> call) throws Exception {
        // Clearing first makes the zero count cover only this call.
        GameServer.clear();
        Result result = call(call);
        assertEquals(code.code, result.errorCode());
        assertEquals(0, GameServer.requests().size());
    }

    /** The request that the server saw last for a path. */
    public static GameServer.Seen seen(String path) throws Exception {
        // Waits up to five seconds; on a timeout, the failure message lists every request the
        // server saw.
        GameServer.Seen seen = GameServer.waitFor(path, 5000);
        if (seen == null) {
            fail("server saw no " + path + " in " + GameServer.requests());
        }
        return seen;
    }
}
