/*
 * Checks how SssApi builds web-page URLs. It fetches a temporary token, then appends the token and
 * device data to the web base URL. The device data is app version, OS, and the OS version and
 * model from android.os.Build, URL-encoded. Saved localisation adds locale and time zone to detail
 * pages. Only templates fall back to a game token when LinkRoutes.gameTokenRequired makes
 * GameServer demand one.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import gameserver.GameServer;
import gameserver.LinkRoutes;

import jp.obtarel.sakasho.core.SakashoSystem;

import org.json.JSONObject;
import org.junit.Test;

public class SssApiTest extends GameTestBase {

    @Test
    public void urlWithTokenIsBuiltFromWebBaseUrlTokenDeviceQueryAndSavedLocalisation() throws Exception {
        createPlayerAndLogin();
        // The expected device suffix; the OS version and model are encoded because Build values
        // may hold spaces.
        String device = "&_app_version=1.2.0&_os=android&_os_version=" + EncodingUtils.urlEncode(Build.VERSION.RELEASE)
                + "&_model_name=" + EncodingUtils.urlEncode(Build.MODEL);
        JSONObject page = call(SssApi::getInformation).ok();
        assertEquals("POST", seen("/v1/sss_token/temporary_token").method);
        String token = page.getString("sss_temporary_token");
        assertEquals(SakashoSystem.getWebBaseUrl() + "/information?sss_temporary_token=" + token + device,
                page.getString("url_with_token"));

        // Saving en/UTC answers is_default false and is read back by getLocalization.
        JSONObject saved = call(l -> SssApi.setLocalization("en", "UTC", l)).ok();
        assertFalse(saved.getBoolean("is_default"));
        JSONObject read = call(SssApi::getLocalization).ok();
        assertEquals("en", read.getString("locale"));
        assertEquals("UTC", read.getString("time_zone"));
        // The unique key is form-encoded ("a b" as a+b) and followed by the saved locale and time
        // zone, then the token.
        page = call(l -> SssApi.getInformationDetail("a b", l)).ok();
        assertEquals(SakashoSystem.getWebBaseUrl() + "/information/detail?unique_key=a+b&locale=en&time_zone=UTC&sss_temporary_token="
                + page.getString("sss_temporary_token") + device, page.getString("url_with_token"));

        // fr is refused as INVALID_PARAMETER, and the saved en stays.
        assertRefused(ErrorCode.INVALID_PARAMETER, l -> SssApi.setLocalization("fr", "UTC", l));
        assertEquals("en", call(SssApi::getLocalization).ok().getString("locale"));
    }

    @Test
    public void onlyTemplatesFallBackToTheGameTokenWhenTheServerRequiresIt() throws Exception {
        createPlayerAndLogin();
        // With a game token demanded, the template request uses game_temporary_token, fetched from
        // its own endpoint.
        LinkRoutes.gameTokenRequired = true;
        JSONObject page = call(l -> SssApi.getTemplate("news", l)).ok();
        String token = page.getString("game_temporary_token");
        assertTrue(page.getString("url_with_token").startsWith(
                SakashoSystem.getWebBaseUrl() + "/templates/news?game_temporary_token=" + token + "&_app_version="));
        assertEquals("POST", seen("/v1/sss_token/game_temporary_token").method);

        GameServer.clear();
        // Information pages do not fall back: the single request is refused, and the call ends as
        // SERVER_ERROR with GAME_TOKEN_REQUIRED.
        Result refused = call(SssApi::getInformation);
        assertEquals(ErrorCode.SERVER_ERROR.code, refused.errorCode());
        assertEquals("GAME_TOKEN_REQUIRED", refused.json().getJSONObject("error_detail").getString("message"));
        assertEquals(1, GameServer.requests().size());
    }
}
