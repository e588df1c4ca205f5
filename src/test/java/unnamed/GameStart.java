package unnamed;

import android.content.Intent;
import android.util.Log;

import com.obtarel.indy.CrittercismProxy;
import com.obtarel.indy.Indy;

import gameserver.GameServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's start command: launches the game in its host against the server stand-in, plays
 * the native caller's part with a few SDK calls and prints what each step did.
 */
public class GameStart extends GameTestBase {

    /**
     * Does not build the activity, so that run launches it.
     */
    @Override
    public void startGame() {
        // Sends Robolectric's log output to stdout, next to the printed steps.
        ShadowLog.stream = System.out;
        GameServer.start();
        GameServer.reset();
    }

    /**
     * Left empty because the base teardown would use the game field, which stays null here; run
     * closes its own activity.
     */
    @Override
    public void stopGame() {
    }

    private static void print(String what, Result result) {
        // A null body prints as null.
        System.out.println("[game] " + what + " -> " + (result.success ? "success " : "error ") + result.status + " " + result.body);
    }

    @Test
    public void run() throws Exception {
        System.out.println("[game] launching com.obtarel.indy.Indy");
        // Unlike setup in the base, this stops at resume.
        ActivityController<Indy> game = Robolectric.buildActivity(Indy.class).create().start().resume();
        System.out.println("[game] version " + Indy.getReleaseVersion() + " (build " + Indy.getBuildVersion() + "), server mode "
                + Indy.getSakashoServerMode() + ", game id " + Indy.getSakashoGameId());
        CrittercismProxy.SetUsername("player");

        // Each call is awaited before the next, so the login uses the player just created.
        print("SessionManager.createPlayer", call(SessionManager::createPlayer));
        print("SessionManager.loginSession", call(SessionManager::loginSession));
        print("SessionManager.fetchStatus", call(SessionManager::fetchStatus));
        print("MasterApi.getMasters(items, ships)", call(l -> MasterApi.getMasters(new String[]{"items", "ships"}, l)));
        print("PlayerApi.getPlayers(@me)", call(l -> PlayerApi.getPlayers(new String[]{"@me"}, false, l)));

        // Pausing before newIntent matches how Android delivers a new intent to a running
        // activity.
        game.pause();
        game.newIntent(new Intent().putExtra("message", "hello").putExtra("extras", "{}"));
        // Resumes once more and then runs the full teardown.
        game.resume().pause().stop().destroy();
        Log.i("GameStart", "done");
    }
}
