package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static unnamed.RankingApiTest.sent;

import gameserver.GameServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ContentApiTest extends GameTestBase {

    @Test
    public void contentCallsReachTheServer() throws Exception {
        createPlayerAndLogin();
        // The ids are joined with commas into the path, in the order given.
        sent("GET", "/v4/master/items/multiple/3,7,12", l -> MasterApi.getMasterMultiple("items", new int[]{3, 7, 12}, l));
        JSONObject found = call(l -> MasterApi.searchMasters("it*", true, l)).ok();
        // The server echoes the query under data.query, keyed by the search pattern, so the flag
        // can be read back; true goes out as the string true.
        assertEquals("true", found.getJSONObject("masters").getJSONObject("it*").getJSONObject("data")
                .getJSONObject("query").getString("only_permitted"));
        found = call(l -> MasterApi.searchMasters("it*", null, l)).ok();
        // A null flag must leave only_permitted out of the query entirely, not send it as false.
        assertFalse(found.getJSONObject("masters").getJSONObject("it*").getJSONObject("data").getJSONObject("query").has("only_permitted"));
        GameServer.Seen s = sent("GET", "/v3/item_set/k/items", l -> ItemSetApi.getItemSetItems("k", 2, 4, l));
        // The two digit counts go as separate query parameters, here 2 and 4.
        assertEquals("2/4", s.query.get("item_probability_display_digit") + "/" + s.query.get("group_key_probability_display_digit"));
        s = sent("GET", "/v1/inventories", l -> InventoryApi.getInventories(1, 20, false, 5, new int[]{1, 2}, l));
        // The types are joined as 1,2, and the false flag is still sent.
        assertEquals("1,2/false", s.query.get("type") + "/" + s.query.get("only_unreceived"));
        // Deleting inventory items uses PUT, with the ids in the path.
        sent("PUT", "/v1/inventories/4,5", l -> InventoryApi.deleteInventoryItems(new long[]{4, 5}, l));
        s = sent("GET", "/v1/login_bonuses/3", l -> LoginBonusApi.getLoginBonusPageById(3, true, 1, 10, l));
        // With these arguments the page must be asked for from start=head.
        assertEquals("head", s.query.get("start"));
        sent("POST", "/v1/login_bonuses/3,7", l -> LoginBonusApi.claimLoginBonuses(new int[]{3, 7}, l));
        s = sent("PUT", "/v1/campaign/9", l -> CampaignApi.redeemSerialCode(9, "S-1", 2, l));
        // The serial code and its group id go in a JSON body.
        assertEquals("S-1/2", s.json().getString("serial_code") + "/" + s.json().getInt("serial_code_group_id"));
        s = sent("POST", "/v1/voting/vote", l -> VotingApi.vote("u", "b", 1, 3, l));
        assertEquals(3, s.json().getInt("num_of_votes"));
        // Each argument becomes one path segment, so the slash inside a/b is encoded as %2F.
        sent("PUT", "/v1/step_up_lot/a%2Fb/c", l -> StepUpApi.getStepUpLot("a/b", "c", l));
        // Here a and b are separate arguments, and 3 becomes a third segment.
        sent("PUT", "/v1/multi_vc_step_up_lot/a/b/3", l -> MultiVcStepUpApi.getMultiVcStepUpLot("a", "b", 3, l));
        s = sent("GET", "/v1/normal_lot_product/normal_lot_items/10", l -> NormalLotProductApi.getNormalLotItems(10, 3, l));
        assertEquals("3", s.query.get("quantity"));
    }

    @Test
    public void assetDiffComparesTheListsByFileAndHash() throws Exception {
        createPlayerAndLogin();
        // The server lists a with h1 and c with h3. The caller has a with h1 and b with h2.
        GameServer.assets().put("pack", new JSONArray(
                "[{\"file\":\"a\",\"hash_value\":\"h1\"},{\"file\":\"c\",\"hash_value\":\"h3\"}]"));
        String old = "{\"files\":[{\"file\":\"a\",\"hash_value\":\"h1\"},{\"file\":\"b\",\"hash_value\":\"h2\"}]}";
        JSONObject diff = call(l -> AssetApi.getAssetDiff("pack", old, l)).ok();
        // Only c is new. a matches by file and hash, so it is left out.
        assertEquals("[{\"file\":\"c\",\"hash_value\":\"h3\"}]", diff.getJSONArray("files").toString());
        // A removed entry carries only the file name.
        assertEquals("[{\"file\":\"b\"}]", diff.getJSONArray("removed_files").toString());
        // The server's error passes through; a caller's list that is not JSON cannot be compared.
        Result unknown = call(l -> AssetApi.getAssetDiff("other", old, l));
        // An unknown asset name gives status 404 and ASSET_NOT_FOUND from the server.
        assertEquals(404 + "ASSET_NOT_FOUND", unknown.status + unknown.errorCode());
        assertEquals("INVALID_PARAMETER", call(l -> AssetApi.getAssetDiff("pack", "files", l)).errorCode());
    }

    @Test
    public void badArgumentsSendNothing() throws Exception {
        createPlayerAndLogin();
        // The asset checks report INVALID_PARAMETER, while the others below report
        // INVALID_ARGUMENT.
        assertRefused(ErrorCode.INVALID_PARAMETER, l -> AssetApi.getAsset("", l));
        assertRefused(ErrorCode.INVALID_PARAMETER, l -> AssetApi.getAssetDiff(null, "{}", l));
        assertRefused(ErrorCode.INVALID_ARGUMENT, l -> MasterApi.getMasterMultiple("items", new int[0], l));
        assertRefused(ErrorCode.INVALID_ARGUMENT, l -> MasterApi.searchMasters("", true, l));
        assertRefused(ErrorCode.INVALID_ARGUMENT, l -> MasterGroupApi.getMasterGroupsByIds(null, l));
        // A count of 0 here and -1 below are refused, as are empty strings, empty or null arrays,
        // and strings that are empty inside an array.
        assertRefused(ErrorCode.INVALID_ARGUMENT, l -> ItemSetApi.getItemSetItems("k", 9, 0, l));
        assertRefused(ErrorCode.INVALID_ARGUMENT, l -> StepUpApi.getStepUpDetail("k", 0, -1, l));
        assertRefused(ErrorCode.INVALID_ARGUMENT, l -> StepUpApi.getStepUpLot("a", "", l));
        assertRefused(ErrorCode.INVALID_ARGUMENT, l -> MultiVcStepUpApi.getMultiVcStepUpLot(null, "b", 1, l));
        assertRefused(ErrorCode.INVALID_ARGUMENT, l -> InventoryApi.getInventoryItems(new long[0], l));
        assertRefused(ErrorCode.INVALID_ARGUMENT, l -> LoginBonusApi.claimLoginBonuses(null, l));
        assertRefused(ErrorCode.INVALID_ARGUMENT, l -> CampaignApi.getCampaignNames(new String[]{""}, l));
        assertRefused(ErrorCode.INVALID_ARGUMENT, l -> VotingApi.vote("u", null, 1, 1, l));
        assertRefused(ErrorCode.INVALID_ARGUMENT, l -> VotingApi.getSchedulesByKeys(new String[0], l));
    }
}
