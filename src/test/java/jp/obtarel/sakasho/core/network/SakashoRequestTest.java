package jp.obtarel.sakasho.core.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import gameserver.GameServer;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;

import org.json.JSONObject;
import org.junit.Test;

import unnamed.ErrorCode;
import unnamed.FacebookLinkApi;
import unnamed.GameTestBase;
import unnamed.MasterApi;
import unnamed.MultiplayApi;
import unnamed.ResponseHeader;

public class SakashoRequestTest extends GameTestBase {

    @Test
    public void signedRequestReachesTheServerAndItsAnswerTheListener() throws Exception {
        GameServer.requireSession(false);
        Result result = call(l -> MasterApi.getMasterSingle("items", 5, l));
        JSONObject echo = result.ok();
        GameServer.Seen seen = seen("/v4/master/items/single/5");

        assertEquals("GET", seen.method);
        assertEquals("/v4/master/items/single/5", echo.getString("path"));
        // Only the presence of _reqid is checked, not its value.
        assertNotNull(seen.query.get("_reqid"));
        assertEquals("indy", seen.headers.get("X-Sakasho-Gameid"));
        String signature = seen.headers.get("X-Sakasho-Request-Signature");
        // Only the length of the signature is fixed; the next call shows that the value changes.
        assertEquals(44, signature.length());

        // Another _reqid gives another signature for the same call.
        call(l -> MasterApi.getMasterSingle("items", 5, l)).ok();
        GameServer.Seen again = GameServer.last();
        assertNotEquals(seen.query.get("_reqid"), again.query.get("_reqid"));
        // The same path with a new _reqid must give a new signature, so the id must be part of
        // what is signed.
        assertNotEquals(signature, again.headers.get("X-Sakasho-Request-Signature"));
    }

    @Test
    public void cachedAnswerIsMarkedAndGetsTheCommonKeys() throws Exception {
        GameServer.requireSession(false);
        // max-age=60 lets the answer be reused for a minute, so the second, identical call must
        // not reach this endpoint again.
        GameServer.handle("POST", "/v1/facebook_linkage", r -> GameServer.echo(r).header("Cache-Control", "max-age=60"));
        JSONObject first = call(l -> FacebookLinkApi.linkFacebook("fb-token", true, l)).ok();
        // A fresh answer is passed on without common_key.
        assertFalse(first.has("common_key"));

        // Clearing the log leaves only the second call's requests to be counted.
        GameServer.clear();
        Result second = call(l -> FacebookLinkApi.linkFacebook("fb-token", true, l));
        JSONObject merged = second.ok();
        assertEquals(first.getString("path"), merged.getString("path"));
        // The cached body must come back merged with the common keys.
        assertTrue(merged.has("common_key"));
        boolean marked = false;
        // The marker header is searched by name, because its position among the headers is not
        // fixed.
        for (ResponseHeader h : second.headers) {
            marked |= h.name.equals("X-Sakasho-Cached-Response");
        }
        assertTrue(marked);
        // The one request made goes to the common response, so only the common keys are fetched
        // while the linkage body comes from the cache.
        assertEquals(1, GameServer.requests().size());
        assertEquals("/v1/common_response.json", GameServer.last().path);
    }

    @Test
    public void patchGoesAsPostWithTheOverrideAndDeleteDropsItsBody() throws Exception {
        GameServer.requireSession(false);
        call(l -> MultiplayApi.saveMultiplayData(new String[]{"n"}, "{}", false, "{}", l)).ok();
        GameServer.Seen patch = GameServer.last();
        assertEquals("POST", patch.method);
        // The PATCH that saveMultiplayData makes must go out as POST, with the real method named
        // in the override header.
        assertEquals("PATCH", patch.headers.get("X-HTTP-Method-Override"));

        SakashoRequest delete = new SakashoRequest();
        delete.apiPath = "/v1/things/3";
        // The test expects httpMethod 3 to be sent as DELETE, as the assertions below show.
        delete.httpMethod = 3;
        delete.requestBody = new CookedRequestBody("{\"a\":1}");
        call(l -> delete.send(new CookedResponseDelegate(l))).ok();
        GameServer.Seen seen = GameServer.last();
        assertEquals("DELETE", seen.method);
        // The body set above must be dropped, so the server sees an empty one.
        assertEquals("", seen.body);
    }

    @Test
    public void serverErrorsAreNormalizedAndBadArgumentsSendNothing() throws Exception {
        GameServer.requireSession(false);
        // The wildcard makes every single-item lookup fail with the server's own error code.
        GameServer.handle("GET", "/v4/master/items/single/*", r -> GameServer.Reply.error(400, "INVALID_PARAMETER", "bad id"));
        Result error = call(l -> MasterApi.getMasterSingle("items", 9, l));
        assertEquals(400, error.status);
        // The 400 status and the server's message are kept, while the server's INVALID_PARAMETER
        // is reported as the SDK's INVALID_ARGUMENT.
        assertEquals(ErrorCode.INVALID_ARGUMENT.code, error.errorCode());
        assertEquals("bad id", error.json().getJSONObject("error_detail").getString("message"));

        // A null master name is refused locally with the same code, and no request is sent.
        assertRefused(ErrorCode.INVALID_ARGUMENT, l -> MasterApi.getMasterSingle(null, 1, l));
    }

    @Test
    public void compressedMastersAreExpanded() throws Exception {
        GameServer.requireSession(false);
        JSONObject masters = call(l -> MasterApi.getMasters(new String[]{"items", "ships"}, l)).ok();
        GameServer.Seen seen = GameServer.last();
        // getMasters must ask for compression with the string true.
        assertEquals("true", seen.query.get("with_compression"));
        JSONObject items = masters.getJSONObject("masters").getJSONObject("items");
        // Each requested master must come back with its base64_gzipped_data field replaced by the
        // expanded data object.
        assertFalse(items.has("base64_gzipped_data"));
        assertEquals("items", items.getJSONObject("data").getString("name"));
        assertEquals("ships", masters.getJSONObject("masters").getJSONObject("ships").getJSONObject("data").getString("name"));
    }
}
