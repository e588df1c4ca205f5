/*
 * Serves the payment flows from three groups of methods that share only the preference store.
 * Static calls build a SakashoRequest to the payment server and wrap each listener in a
 * CookedResponseDelegate. Static synchronized methods keep unsettled purchases as one JSON string
 * in the current game's store, and instance methods forward to the billing service helper. The
 * pending store is read and rewritten whole on every change, and the shared class lock keeps two
 * changes from dropping each other's entries.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.InAppBilling.ConsumeListener;
import unnamed.InAppBilling.InventoryListener;
import unnamed.InAppBilling.PurchaseListener;
import unnamed.InAppBilling.SkuDetailsListener;

/**
 * Google Play purchases as the payment flows see them: the payment server's product and
 * transaction calls, the transactions still pending on this device, and the billing service
 * calls, which go to {@link #iabHelper} and answer false while there is none.
 */
public class BillingHelper {

    /**
     * A Play purchase as far as it got: saved before the server transaction is created, saved
     * again with its transaction id, and cleared once the server has settled it. Local state 1 is
     * open, 0 cancelled by the user.
     */
    public static class PendingTransaction {
        int productId;
        String platformProductId;
        int price;
        /**
         * Play's price in micro-units, 1,000,000 per whole currency unit.
         */
        long priceAmountMicros;
        String currencyCode;
        int state;
        /**
         * Null until the server transaction exists.
         */
        String transactionId;

        public PendingTransaction() {
        }

        @Override
        public String toString() {
            return "PendingTransaction{productId=" + productId + ", platformProductId=" + platformProductId
                    + ", price=" + price + ", priceAmountMicros=" + priceAmountMicros + ", currencyCode=" + currencyCode
                    + ", state=" + state + ", transactionId=" + transactionId + "}";
        }
    }

    /** Told whether the server took the update (true also when it had already settled the transaction). */
    public interface UpdateCallback {
        void onUpdated(boolean updated);
    }

    /** Told once a consume has ended, however it ended. */
    public interface ConsumeCallback {
        void onConsumed();
    }

    /** Preference key of the pending transactions: one JSON object keyed by product id. */
    private static final String PENDING_TRANSACTIONS_KEY = "sakasho_iab_pending_transactions";

    /**
     * Read without a lock by each service method, which copies it to a local first;
     * verifySignature reaches it through PaymentManager.
     */
    InAppBillingHelper iabHelper;

    public BillingHelper(Context context) {
        iabHelper = new InAppBillingHelper(context);
    }

    /** The billing service helper, or null when billing is unavailable (after dispose). */
    public InAppBillingHelper getHelper() {
        return iabHelper;
    }

    /* 課金サーバ */

    /** GET of one product (the path carries the product id and currency). */
    public static void requestProduct(String path, ResponseListener listener) {
        SakashoRequest request = new SakashoRequest();
        // Only the path is set; method and body keep SakashoRequest's defaults.
        request.apiPath = path;
        request.send(new CookedResponseDelegate(listener));
    }

    /** GET of a product list; the delegate adds the Play prices before the caller gets it. */
    public static void requestProducts(String path, BillingProductsDelegate delegate) {
        SakashoRequest request = new SakashoRequest();
        request.apiPath = path;
        request.send(new CookedResponseDelegate(delegate));
    }

    /** Creates the server transaction; the answer carries its transaction_id. */
    public static void createTransaction(String json, ResponseListener listener) {
        SakashoRequest request = new SakashoRequest();
        request.apiPath = "/v2/payment/" + "transaction";
        request.httpMethod = 1;
        request.requestBody = new CookedRequestBody(json);
        request.send(new CookedResponseDelegate(listener));
    }

    /** Closes the transaction with the Play receipt; the server grants the product. */
    public static void postClose(String transactionId, String json, ResponseListener listener) {
        SakashoRequest request = new SakashoRequest();
        // The id is URL-encoded so characters such as a slash in it cannot change the path.
        request.apiPath = "/v2/payment/" + "transaction/" + EncodingUtils.urlEncode(transactionId) + "/close";
        request.httpMethod = 1;
        request.requestBody = new CookedRequestBody(json);
        request.send(new CookedResponseDelegate(listener));
    }

    /** Ends the transaction without a purchase: state 0 the user cancelled, 1 it failed. */
    public static void updateTransaction(int productId, String transactionId, int state, ResponseListener listener) {
        JSONObject json = new JSONObject();
        try {
            json.put("product_id", productId);
            json.put("state", state);
        } catch (JSONException e) {
            ResponseSender.sendDefaultError(listener, "Can't build json object: " + e.getMessage());
            return;
        }
        SakashoRequest request = new SakashoRequest();
        request.apiPath = "/v2/payment/" + "transaction/" + EncodingUtils.urlEncode(transactionId);
        request.httpMethod = 2;
        request.requestBody = new CookedRequestBody(json.toString());
        request.send(new CookedResponseDelegate(listener));
    }

    /**
     * Verifies a receipt with the app's public key. The text is a JSON object with "receipt" (the
     * Play purchase data) and "signature" (its Base64 signature), as in the "iab" object of a close
     * request. False without a key, for text of another shape, or when the signature does not
     * match.
     */
    public static boolean verifySignature(String receiptSignature) {
        PaymentManager manager = PaymentManager.instance;
        // Every link from PaymentManager.instance to the billing helper is checked, so a call
        // before setup or after the helper is gone returns false instead of throwing.
        if (receiptSignature == null || manager == null || manager.helper == null || manager.helper.iabHelper == null) {
            return false;
        }
        try {
            JSONObject json = new JSONObject(receiptSignature);
            // A missing receipt or signature is passed on as null rather than rejected here.
            return InAppBillingHelper.verify(manager.helper.iabHelper.publicKey,
                    JsonHelper.getStringOrDefault(json, "receipt", null),
                    JsonHelper.getStringOrDefault(json, "signature", null));
        } catch (JSONException e) {
            return false;
        }
    }

    /** The Play price in whole currency units, or 0 when there are no details. */
    public static int toPrice(SkuDetails details) {
        if (details == null) {
            return 0;
        }
        // Integer division truncates: 99,990,000 micros give 99 and 1,200,000,000 micros give
        // 1200.
        return (int) (details.priceAmountMicros / 1000000L);
    }

    /* 未完了トランザクションの保存 */

    /**
     * Stores the transaction under its product id. Without overwrite, an existing record of the
     * same product is kept and false is returned, so an unsettled purchase is never lost.
     */
    public static synchronized boolean saveTransaction(boolean overwrite, PendingTransaction transaction) {
        // The whole store is read, one entry is added or replaced, and everything is written back;
        // the class lock shared with the other store methods keeps a concurrent save from being
        // lost.
        JSONObject all = loadStore();
        // Keying by product id allows one pending record per product: with overwrite, a second
        // purchase of product 5 replaces the record of the first.
        String key = String.valueOf(transaction.productId);
        if (!overwrite && all.has(key)) {
            return false;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("product_id", transaction.productId);
            json.put("platform_product_id", transaction.platformProductId);
            json.put("price", transaction.price);
            json.put("price_amount_micros", transaction.priceAmountMicros);
            json.put("currency_code", transaction.currencyCode);
            json.put("state", transaction.state);
            json.put("transaction_id", transaction.transactionId);
            // put drops keys whose value is null, so a null id or string field is absent from the
            // record and loads back as null.
            all.put(key, json);
        } catch (JSONException e) {
            return false;
        }
        // commit's result is returned; records go under the current game id, so they are not seen
        // while another game id is active.
        return SakashoSystem.putString(PENDING_TRANSACTIONS_KEY, all.toString());
    }

    /** The stored transactions in the order they were first saved; never null. */
    public static synchronized List<PendingTransaction> loadTransactions() {
        List<PendingTransaction> transactions = new ArrayList<PendingTransaction>();
        JSONObject all = loadStore();
        Iterator<String> keys = all.keys();
        while (keys.hasNext()) {
            // Entries that are not JSON objects are skipped; absent numbers load as 0.
            JSONObject json = all.optJSONObject(keys.next());
            if (json == null) {
                continue;
            }
            PendingTransaction transaction = new PendingTransaction();
            transaction.productId = json.optInt("product_id");
            transaction.platformProductId = JsonHelper.getStringOrDefault(json, "platform_product_id", null);
            transaction.price = json.optInt("price");
            transaction.priceAmountMicros = json.optLong("price_amount_micros");
            transaction.currencyCode = JsonHelper.getStringOrDefault(json, "currency_code", null);
            transaction.state = json.optInt("state");
            transaction.transactionId = JsonHelper.getStringOrDefault(json, "transaction_id", null);
            transactions.add(transaction);
        }
        return transactions;
    }

    public static synchronized void clearPending(int productId) {
        JSONObject all = loadStore();
        // remove gives null when the product had no entry, and then nothing is written.
        if (all.remove(String.valueOf(productId)) == null) {
            return;
        }
        if (all.length() == 0) {
            // The key itself is removed with the last entry, so an empty store leaves no value
            // behind.
            SakashoSystem.removeString(PENDING_TRANSACTIONS_KEY);
        } else {
            SakashoSystem.putString(PENDING_TRANSACTIONS_KEY, all.toString());
        }
    }

    private static JSONObject loadStore() {
        // Read from the current game's store on every call; nothing is cached between calls.
        String stored = SakashoSystem.getString(PENDING_TRANSACTIONS_KEY);
        if (stored != null) {
            try {
                return new JSONObject(stored);
            } catch (JSONException e) {
                // An unreadable store counts as empty; the next save replaces it.
            }
        }
        return new JSONObject();
    }

    /* 課金サービス: false when there is no helper, and the listener is then not called */

    public boolean querySkuDetails(List<String> skus, SkuDetailsListener listener) {
        // The field is copied to a local so the null check and the call use the same helper even
        // if the field changes between them; the same holds for the four methods below.
        InAppBillingHelper helper = iabHelper;
        return helper != null && helper.querySkuDetails(skus, listener);
    }

    public boolean launchPurchaseFlow(Activity activity, String sku, PurchaseListener listener, String payload) {
        InAppBillingHelper helper = iabHelper;
        return helper != null && helper.launchPurchaseFlow(activity, sku, listener, payload);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        InAppBillingHelper helper = iabHelper;
        return helper != null && helper.handleActivityResult(requestCode, resultCode, data);
    }

    public boolean consume(Purchase purchase, ConsumeListener listener) {
        InAppBillingHelper helper = iabHelper;
        return helper != null && helper.consume(purchase, listener);
    }

    public boolean queryInventory(InventoryListener listener) {
        InAppBillingHelper helper = iabHelper;
        return helper != null && helper.queryInventory(listener);
    }
}
