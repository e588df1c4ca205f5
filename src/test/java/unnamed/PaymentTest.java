/*
 * Exercises PaymentManager against the test game server and a bound in-app billing service. It
 * covers product listing with Play prices merged in; box, balance and history calls; currency
 * purchases with and without saved data; a Play purchase driven to the cancel path; recovery of a
 * paid purchase after the game activity is rebuilt; repeated setup failure; and the argument and
 * one-flow rules. Before each test, the billing bind intent is made to resolve and return the
 * service's binder. Purchase tests must take started activities in order: first the purchasing
 * activity, then the Play screen it opens.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import com.android.vending.billing.BillingServiceStandIn;
import com.android.vending.billing.BuyActivityStandIn;
import com.android.vending.billing.IInAppBillingService;
import com.obtarel.indy.Indy;

import gameserver.GameServer;
import gameserver.PaymentRoutes;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import jp.obtarel.sakasho.app.SakashoIabPurchasingActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class PaymentTest extends GameTestBase {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Registered under the Play Store package, because the bind intent names that package and only
     * then resolves to this service.
     */
    private final ComponentName billing = new ComponentName("com.android.vending", BillingServiceStandIn.class.getName());
    private final Intent bind = new Intent(BillingServiceStandIn.BIND_ACTION).setPackage("com.android.vending");
    /**
     * Set by openPlayScreen; the cancel test reads its result code and result intent and passes
     * them to the purchasing activity.
     */
    private BuyActivityStandIn playScreen;

    /** The device has the Play Store: its billing service resolves and binds to the stand-in. */
    @Before
    public void installPlayStore() throws Exception {
        // The service entry and its intent filter let the package manager resolve the bind intent,
        // and the shadow then returns the binder from onBind to any bind with that intent.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(billing);
        shadowOf(app.getPackageManager()).addIntentFilterForService(billing, new IntentFilter(BillingServiceStandIn.BIND_ACTION));
        IBinder binder = Robolectric.setupService(BillingServiceStandIn.class).onBind(bind);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, billing, binder);
    }

    @Test
    public void productsComeFromTheServerAndPlayPricesAreMergedForGooglePlay() throws Exception {
        createPlayerAndLogin();

        // Currency 100 gets no platform prices: the products come back as the server listed them,
        // without platform_price.
        JSONObject plain = call(l -> PaymentManager.getProducts(100, null, 1, null, 1, 2, l)).ok();
        GameServer.Seen sent = seen("/v2/payment/products");
        // Null label and group are left out of the query; the query helper sorts the rest by name,
        // so the order in which they were added does not matter.
        assertEquals("{currency_id=100, ipp=2, page=1, type=1}", query(sent));
        assertEquals(2, plain.getJSONArray("products").length());
        assertFalse(plain.getJSONArray("products").getJSONObject(0).has("platform_price"));

        JSONObject play = call(l -> PaymentManager.getProducts(2, 5, 3, "gacha", 2, 1, l)).ok();
        // For client currency 2 the query has currency_id 3, the same value the purchase flow uses
        // for product lookup below.
        assertEquals("{currency_id=3, ipp=1, label=5, master_group_name=gacha, page=2, type=3}",
                query(seen("/v2/payment/products")));
        JSONObject product = play.getJSONArray("products").getJSONObject(0);
        assertEquals(PaymentRoutes.platformProductId(2), product.getString("platform_product_id"));
        assertEquals(120, product.getInt("platform_price"));
        // Micros are the price times one million: 120 gives 120000000.
        assertEquals(120000000L, product.getLong("platform_price_amount_micros"));
        assertEquals("JPY", product.getString("platform_currency_code"));
    }

    @Test
    public void boxesBalancesBoughtQuantitiesAndHistoryReachTheServer() throws Exception {
        createPlayerAndLogin();
        // Each expected string gives the method, the path, and any query values other than _reqid,
        // in the order the echo lists them.
        assertEquals("GET /v1/payment/lot_products/7/box_master round=2", echoed(l -> PaymentManager.getBoxMaster(7, 2, l)));
        assertEquals("GET /v1/payment/lot_products/7/player_box", echoed(l -> PaymentManager.getPlayerBox(7, l)));
        assertEquals("PUT /v1/payment/lot_products/7/player_box/upgrade", echoed(l -> PaymentManager.upgradePlayerBox(7, l)));
        assertEquals("GET /v2/virtual_currency/balances/100,101",
                echoed(l -> PaymentManager.getVirtualCurrencyBalances(new int[]{100, 101}, l)));
        assertEquals("GET /v2/payment/products_bought_quantity_by_group/1,2",
                echoed(l -> PaymentManager.getBoughtQuantityByGroup(new int[]{1, 2}, l)));
        // The cursor containing a space comes back decoded as "next page".
        assertEquals("GET /v2/payment cursor=next page", echoed(l -> PaymentManager.getPaymentHistory("next page", l)));
    }

    @Test
    public void virtualCurrencyPurchaseWithAndWithoutSavedData() throws Exception {
        createPlayerAndLogin();

        // Without saved data the purchase is a plain POST, and the server echoes its body back.
        JSONObject plain = call(l -> PaymentManager.currencyPurchase(5, 2, 100, l)).ok();
        assertEquals("POST /v2/virtual_currency", plain.getString("method") + " " + plain.getString("path"));
        assertEquals("{\"product_id\":5,\"quantity\":2,\"client_virtual_currency_id\":100}", plain.get("body").toString());

        // With saved data the request goes to the path of the saved-data keys joined by commas,
        // and the false argument shows up as dont_delete=true.
        call(l -> PaymentManager.currencyPurchaseWithData(5, 1, 101, new String[]{"slot", "bag"}, "{\"level\":3}", false, l)).ok();
        GameServer.Seen sent = seen("/v2/virtual_currency/slot,bag");
        // effectiveMethod reports PATCH, so the method sent on the wire can differ from the one
        // the server acts on.
        assertEquals("PATCH", sent.effectiveMethod());
        assertEquals("true", sent.query.get("dont_delete"));
        assertEquals(101, sent.json().getInt("client_virtual_currency_id"));
        assertEquals(3, sent.json().getJSONObject("player_saved_data").getInt("level"));
    }

    @Test
    public void playPurchaseRunsThroughTheActivityAndTheUnpaidPlayScreenToTheCancelPath() throws Exception {
        createPlayerAndLogin();
        Result result = new Result();
        // A Result is used as the listener so the outcome can be awaited after the activities have
        // been driven by hand.
        PaymentManager.currencyPurchase(7, 1, 2, result);
        SakashoIabPurchasingActivity activity = openPlayScreen();

        // Before the transaction, the product is looked up with currency_id 3. The transaction is
        // then created with Play's price, micros and currency code.
        assertEquals("3", seen("/v2/payment/product/7").query.get("currency_id"));
        JSONObject created = seen("/v2/payment/transaction").json();
        assertEquals("{\"product_id\":7,\"quantity\":1,\"price\":120,\"price_amount_micros\":120000000,\"currency_code\":\"JPY\"}",
                created.toString());
        // The Play screen's result is passed back to the purchasing activity under the request
        // code it used to start the intent sender. The unpaid screen gives the cancel.
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        shadowOf(activity).callOnActivityResult(request.requestCode, shadowOf(playScreen).getResultCode(),
                shadowOf(playScreen).getResultIntent());

        // A cancel ends the purchase with PURCHASE_CANCELLED. It PUTs state 0 for tx1, marks that
        // transaction cancelled on the server, finishes the activity and leaves no stored
        // transaction.
        assertEquals(ErrorCode.PURCHASE_CANCELLED.code, await(result).errorCode());
        GameServer.Seen update = seen("/v2/payment/transaction/tx1");
        assertEquals("PUT", update.method);
        assertEquals(0, update.json().getInt("state"));
        assertEquals("cancelled", PaymentRoutes.transaction("tx1").getString("state"));
        assertTrue(activity.isFinishing());
        assertTrue(BillingHelper.loadTransactions().isEmpty());
    }

    @Test
    public void recoveryAfterARestartClosesThePaidPurchaseThatWasLeftPending() throws Exception {
        // The billing service's public key goes into the server settings before
        // createPlayerAndLogin runs.
        GameServer.settings().put("android_game_base64_encoded_public_key", BillingServiceStandIn.publicKeyForTest());
        createPlayerAndLogin();
        // Paid mode is reset in finally, so a failure here cannot leave later tests with a billing
        // service that reports purchases as paid.
        BillingServiceStandIn.setPaidForTest(true);
        try {
            PaymentManager.currencyPurchase(9, 1, 2, new Result());
            openPlayScreen(); // Play has taken the money; the game dies before the answer arrives.
        } finally {
            BillingServiceStandIn.setPaidForTest(false);
        }
        // Destroying the game activity, building a new one and logging in again means recover has
        // to find the pending purchase from state that outlived the first activity.
        game.pause().stop().destroy();
        game = Robolectric.buildActivity(Indy.class).setup();
        call(SessionManager::loginSession).ok();

        // The report lists recovered purchases under success and failures under error. Here the
        // paid product 9 ends in the closed state.
        JSONObject report = call(PaymentManager::recover).ok();
        assertEquals(0, report.getJSONArray("error").length());
        JSONObject recovered = report.getJSONArray("success").getJSONObject(0);
        assertEquals(9, recovered.getInt("product_id"));
        assertEquals("closed", recovered.getJSONObject("response").getString("state"));
        JSONObject receipt = new JSONObject(PaymentRoutes.transaction("tx1").getJSONObject("iab").getString("receipt"));
        // The receipt's developer payload joins product, transaction id, price, micros and
        // currency code with colons.
        assertEquals("9:tx1:120:120000000:JPY", receipt.getString("developerPayload"));
        // The purchase was consumed and the record cleared: nothing is left to recover.
        assertEquals("{\"success\":[],\"error\":[]}", call(PaymentManager::recover).ok().toString());
    }

    @Test
    public void setUpAgainAfterBillingProvedUnsupportedFailsAgain() throws Exception {
        // Only isBillingSupported matters for setup here: it answers 3, and the other methods
        // return null or a fixed code.
        IBinder unsupported = new IInAppBillingService.Stub() {
            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type) {
                return 3;
            }

            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
                return null;
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
                return null;
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
                return null;
            }

            @Override
            public int consumePurchase(int apiVersion, String packageName, String token) {
                return 8;
            }
        };
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, billing, unsupported);
        assertEquals(ErrorCode.BILLING_SETUP_FAILED.code, call(PaymentManager::setUp).errorCode());
        // A second setUp fails the same way, so a failed setup is not kept as if billing were
        // ready.
        assertEquals(ErrorCode.BILLING_SETUP_FAILED.code, call(PaymentManager::setUp).errorCode());
    }

    @Test
    public void rulesUnsupportedCurrencyQuantityAndOneFlowAtATime() throws Exception {
        createPlayerAndLogin();
        // Currencies 3 and 50 are refused for both listing and buying. Quantity 2 is refused for
        // currency 2, although currency 100 accepted quantity 2 above. Saved data with the true
        // flag is refused.
        assertRefused(ErrorCode.UNSUPPORTED_CURRENCY, l -> PaymentManager.getProducts(3, null, 1, null, 1, 20, l));
        assertRefused(ErrorCode.UNSUPPORTED_CURRENCY, l -> PaymentManager.currencyPurchase(7, 1, 3, l));
        assertRefused(ErrorCode.UNSUPPORTED_CURRENCY, l -> PaymentManager.currencyPurchase(7, 1, 50, l));
        assertRefused(ErrorCode.INVALID_ARGUMENT, l -> PaymentManager.currencyPurchase(7, 2, 2, l));
        assertRefused(ErrorCode.INVALID_ARGUMENT,
                l -> PaymentManager.currencyPurchaseWithData(7, 1, 2, new String[]{"slot"}, "{}", true, l));

        Result first = new Result();
        PaymentManager.currencyPurchase(7, 1, 2, first);
        // While the first purchase waits for its activity, a second purchase and recover are both
        // refused with FLOW_ALREADY_RUNNING.
        assertEquals(ErrorCode.FLOW_ALREADY_RUNNING.code, call(l -> PaymentManager.currencyPurchase(8, 1, 2, l)).errorCode());
        assertEquals(ErrorCode.FLOW_ALREADY_RUNNING.code, call(PaymentManager::recover).errorCode());
        // Nothing builds the purchasing activity here, so the first purchase ends after its 5 s wait.
        assertEquals(ErrorCode.PURCHASE_TIMEOUT.code, await(first).errorCode());
    }

    /** Builds the purchasing activity the flow starts, and the Play screen that activity opens. */
    private SakashoIabPurchasingActivity openPlayScreen() throws Exception {
        // Started activities are taken from a queue in order, so the purchasing activity must be
        // built before the Play screen it launches.
        SakashoIabPurchasingActivity activity =
                Robolectric.buildActivity(SakashoIabPurchasingActivity.class, nextStartedActivity()).setup().get();
        playScreen = Robolectric.buildActivity(BuyActivityStandIn.class, nextStartedActivity()).setup().get();
        return activity;
    }

    private Intent nextStartedActivity() throws Exception {
        // Polls for up to 4000 ms and runs queued main-looper work on each pass, since the start
        // may come only after that work. If nothing has started by the deadline, the test fails.
        long end = System.currentTimeMillis() + 4000;
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertNotNull("no activity started", started);
        return started;
    }

    /** "METHOD path[ query]" of an echoed request (the query without _reqid). */
    private static String echoed(Consumer<ResponseListener> call) throws Exception {
        JSONObject echo = call(call).ok();
        JSONObject query = echo.getJSONObject("query");
        // _reqid differs on every request, so it is dropped before the text is built for
        // comparison.
        query.remove("_reqid");
        StringBuilder text = new StringBuilder(echo.getString("method")).append(' ').append(echo.getString("path"));
        for (Iterator<String> names = query.keys(); names.hasNext(); ) {
            String name = names.next();
            text.append(' ').append(name).append('=').append(query.getString(name));
        }
        return text.toString();
    }

    /** The query without _reqid, sorted by name. */
    private static String query(GameServer.Seen sent) {
        // Copying into a TreeMap sorts the names and keeps sent.query unchanged when _reqid is
        // removed.
        Map<String, String> query = new TreeMap<>(sent.query);
        query.remove("_reqid");
        return query.toString();
    }
}
