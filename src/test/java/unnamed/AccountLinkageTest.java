package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import gameserver.GameServer;

import org.json.JSONObject;
import org.junit.Test;

public class AccountLinkageTest extends GameTestBase {

    /** Waits until the flow opens a browser (ACTION_VIEW) on the game's activity; the URL it opens. */
    private Uri browserOpened() throws Exception {
        // Polls for five seconds, because the browser opens only after the authenticate_url answer
        // arrives.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            // Each pass idles the main looper so that posted work can start the activity before
            // the queue is checked.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(game.get()).getNextStartedActivity();
            if (intent != null) {
                // The first started activity must be a view intent; anything else fails at once.
                assertEquals(Intent.ACTION_VIEW, intent.getAction());
                return intent.getData();
            }
            Thread.sleep(5);
        }
        throw new AssertionError("no browser opened");
    }

    @Test
    public void twitterLinkOpensTheAuthenticateUrlAndSendsTheStoredTokensAfterOAuth() throws Exception {
        createPlayerAndLogin();
        Result linked = new Result();
        // This listener is answered only after the OAuth step, so it is awaited later instead of
        // going through call.
        TwitterLinkManager.startLinkWithTwitter(true, linked);
        Uri url = browserOpened();
        assertEquals("GET", seen("/v1/twitter_linkage/authenticate_url").method);
        // Only scheme, authority and path are compared; the query carries the state and the OAuth
        // token checked below.
        assertEquals(GameServer.BASE_URL + "/oauth/twitter", url.getScheme() + "://" + url.getAuthority() + url.getPath());
        // The link flow opens its URL with request_type 0, and the Facebook login flow below uses
        // 1.
        assertEquals("0", url.getQueryParameter("request_type"));

        // No browser really runs; the after-OAuth step must send back the state and oauth_token
        // from the opened URL.
        TwitterLinkManager.linkWithTwitterAfterOAuth();
        assertTrue(await(linked).ok().getBoolean("linked"));
        JSONObject sent = seen("/v1/twitter_linkage").json();
        assertEquals(url.getQueryParameter("state"), sent.getString("temporary_token"));
        assertEquals(url.getQueryParameter("oauth_token"), sent.getString("oauth_token"));
        // The true given to startLinkWithTwitter is expected to arrive as is_overwritable.
        assertTrue(sent.getBoolean("is_overwritable"));
    }

    @Test
    public void facebookLoginAfterOAuthSendsTheStoredTokenWithTheCode() throws Exception {
        createPlayerAndLogin();
        Result created = new Result();
        FacebookApi.startLoginWithBrowser(true, created);
        Uri url = browserOpened();
        assertEquals("1", url.getQueryParameter("request_type"));

        // The code passed here must arrive as code_hash, next to the kept state.
        FacebookApi.createPlayerFromFacebook("code-1");
        await(created).ok();
        GameServer.Seen seen = seen("/v2/token/facebook");
        assertEquals("PUT", seen.method);
        assertEquals(url.getQueryParameter("state"), seen.json().getString("temporary_token"));
        assertEquals("code-1", seen.json().getString("code_hash"));
        // The true given to startLoginWithBrowser is expected here.
        assertTrue(seen.json().getBoolean("keep_other_player_devices"));
    }

    @Test
    public void lineLinkStateIsCachedUntilALinkStartsAndAfterOAuthNeedsTheTemporaryParams() throws Exception {
        createPlayerAndLogin();
        assertFalse(call(LineLinkage::requestLinkInfo).ok().getBoolean("linked"));
        GameServer.clear();
        assertFalse(call(LineLinkage::requestLinkInfo).ok().getBoolean("linked"));
        // The second status read must be served from cache: the only request it makes is for the
        // common response.
        assertEquals("/v1/common_response.json", GameServer.last().path);

        Result linked = new Result();
        // Starting a link ends that caching, which is why the status read after linking shows
        // linked true.
        LineLinkage.authenticateForLink(false, linked);
        String token = browserOpened().getQueryParameter("state");
        LineLinkage.linkWithLineAfterOAuth();
        await(linked).ok();
        assertEquals(token, seen("/v1/line_linkage").json().getString("temporary_token"));
        assertTrue(call(LineLinkage::requestLinkInfo).ok().getBoolean("linked"));

        // The game clears the callback while the link request is pending: the answer is dropped.
        LineLinkage.authenticateForLink(false, new Result());
        browserOpened();
        LineLinkage.linkWithLineAfterOAuth();
        // The callback is cleared after the after-OAuth call. seen shows that the link request
        // still reaches the server, and the state stays linked.
        LineLinkage.clearCallback();
        seen("/v1/line_linkage");
        assertTrue(call(LineLinkage::requestLinkInfo).ok().getBoolean("linked"));

        // An authenticate_url answer with a null temporary_token leaves nothing to send after OAuth.
        GameServer.handle("GET", "/v1/line_linkage/authenticate_url", r -> GameServer.Reply.json(200,
                new JSONObject().put("authenticate_url", GameServer.BASE_URL + "/oauth/line").put("temporary_token", JSONObject.NULL)));
        Result created = new Result();
        // The stored token is null, so the after-OAuth step has nothing to send.
        LineLinkage.authenticateForCreate(true, created);
        browserOpened();
        GameServer.clear();
        LineLinkage.createPlayerAfterOAuth();
        assertEquals(ErrorCode.TEMPORARY_PARAMS_NOT_FOUND.code, await(created).errorCode());
        // The error comes back with no request sent, which the cleared log proves.
        assertEquals(0, GameServer.requests().size());
    }
}
