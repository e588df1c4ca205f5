/*
 * Wraps the v3 billing service's calls for one-time products: SKU prices, the purchase screen,
 * consumption and owned purchases. The SKU, consume and inventory calls copy the service, the
 * package name and the key into locals, do the blocking service calls on a new thread, and post
 * the listener call back through SakashoSystem.post, so a running call keeps using the values
 * captured when it started. The purchase screen runs through the activity instead:
 * launchPurchaseFlow stores the listener, and handleActivityResult answers it and clears it.
 * responseCode turns every answer Bundle into Play's code or a client code, and verify checks
 * signatures whenever a public key is set.
 */
package unnamed;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.obtarel.sakasho.core.SakashoSystem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to Google Play's billing service (In-app Billing v3) for one-time products ("inapp").
 * PaymentManager.setUp binds the service and fills {@link #service}; the queries then run on a
 * thread of their own and their listeners are called on the main thread through
 * SakashoSystem.post. Each query method returns false, and calls no listener, when the helper is
 * not set up.
 */
public class InAppBillingHelper {

    public interface SetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    /**
     * Every service call asks for API version 3 and the "inapp" item type.
     */
    static final int API_VERSION = 3;
    static final String ITEM_TYPE_INAPP = "inapp";
    /** The request code of the purchase screen; PurchaseFlow.cancelPurchaseResult uses it too. */
    static final int PURCHASE_REQUEST_CODE = 10001;
    /** getSkuDetails answers at most this many SKUs per call. */
    private static final int SKU_DETAILS_BATCH = 20;

    Context context;
    ServiceConnection serviceConnection;
    /**
     * Null until setup binds the service; isReady refuses every call while it is null.
     */
    IInAppBillingService service;
    /**
     * Must be true, and disposed false, before isReady accepts any call.
     */
    boolean setupDone;
    /**
     * Once true, checkNotDisposed throws and isReady refuses all calls.
     */
    boolean disposed;
    boolean debugLog;
    /** Base64 X.509 RSA key of the app; purchases are verified against it once it is set. */
    String publicKey;
    /** The listener of the purchase whose screen is open; handleActivityResult answers it once. */
    InAppBilling.PurchaseListener purchaseListener;

    InAppBillingHelper(Context context) {
        // The service is bound through the application, so the binding outlives any one activity.
        Context app = context.getApplicationContext();
        // Falls back to the given context when there is no application context, so the field is
        // set for any non-null argument.
        this.context = app != null ? app : context;
    }

    /**
     * Turns any use after dispose into an IllegalStateException, whereas isReady only makes the
     * query methods return false.
     */
    void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("IAB helper was disposed of, so it cannot be used.");
        }
    }

    /**
     * Asks Play whether one-time billing works for the package; 0 means supported. A
     * RemoteException goes to the caller. Needs a bound service, because this method does not
     * check for one.
     */
    int checkBillingSupported(String packageName) throws RemoteException {
        return service.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
    }

    /**
     * All four must hold: setup has finished, the helper is not disposed, the service is bound,
     * and there is a context to read the package name from.
     */
    private boolean isReady() {
        return setupDone && !disposed && service != null && context != null;
    }

    /**
     * Fetches prices in batches of SKU_DETAILS_BATCH and returns true once the thread has started.
     * The listener gets every SKU's details, or, after any failure, an empty map with the failing
     * result.
     */
    boolean querySkuDetails(final List<String> skus, final InAppBilling.SkuDetailsListener listener) {
        if (!isReady()) {
            return false;
        }
        final IInAppBillingService svc = service;
        final String packageName = context.getPackageName();
        // Copied so that the caller can change its own list while the worker thread reads this
        // one.
        final List<String> toQuery = new ArrayList<String>(skus);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Map<String, SkuDetails> details = new HashMap<String, SkuDetails>();
                BillingResult result = new BillingResult(0, "SKU details queried.");
                try {
                    // The loop stops at the first failed batch because the condition tests result.
                    // For example, 45 SKUs make batches 0-19, 20-39 and 40-44. An empty list makes
                    // no call and succeeds with an empty map.
                    for (int from = 0; from < toQuery.size() && result.isSuccess(); from += SKU_DETAILS_BATCH) {
                        Bundle query = new Bundle();
                        // The end index is clamped to the list size, so the last batch may be
                        // short; the sublist is copied because the Bundle takes an ArrayList.
                        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(
                                toQuery.subList(from, Math.min(from + SKU_DETAILS_BATCH, toQuery.size()))));
                        Bundle answer = svc.getSkuDetails(API_VERSION, packageName, ITEM_TYPE_INAPP, query);
                        int response = responseCode(answer);
                        // A missing list reads as null instead of throwing, so a success code
                        // without DETAILS_LIST becomes -1002 below.
                        ArrayList<String> list = answer != null ? answer.getStringArrayList("DETAILS_LIST") : null;
                        if (response != 0) {
                            result = new BillingResult(response, "Error querying SKU details.");
                        } else if (list == null) {
                            result = new BillingResult(-1002, "SKU details answer has no DETAILS_LIST.");
                        } else {
                            // Each entry is one JSON object; a later entry with the same productId
                            // replaces the earlier one in the map.
                            for (String json : list) {
                                JSONObject o = new JSONObject(json);
                                details.put(o.getString("productId"),
                                        new SkuDetails(o.getLong("price_amount_micros"), o.getString("price_currency_code")));
                            }
                        }
                    }
                } catch (RemoteException e) {
                    result = new BillingResult(-1001, "Remote exception while querying SKU details.");
                } catch (JSONException e) {
                    result = new BillingResult(-1002, "Bad SKU details JSON: " + e.getMessage());
                }
                // Clearing drops the SKUs of batches that succeeded before the failure, so the
                // listener never gets partial details.
                if (result.isFailure()) {
                    details.clear();
                }
                // Needs a final copy for the anonymous class; the listener runs later, through
                // SakashoSystem.post.
                final BillingResult finalResult = result;
                SakashoSystem.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSkuDetailsQueried(finalResult, details);
                    }
                });
            }
        }).start();
        return true;
    }

    /**
     * Opens Google Play's purchase screen from the activity; its answer comes back to the
     * activity's onActivityResult with {@link #PURCHASE_REQUEST_CODE} and must be handed to
     * {@link #handleActivityResult}. If the screen cannot be opened the listener is told at once.
     */
    boolean launchPurchaseFlow(Activity activity, String sku, InAppBilling.PurchaseListener listener, String payload) {
        // Only a helper that is not ready makes this return false. Past this check the method
        // returns true, whether the screen opened or the listener has already been told of a
        // failure.
        if (!isReady()) {
            return false;
        }
        BillingResult failure;
        try {
            Bundle answer = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, payload);
            int response = responseCode(answer);
            // A missing BUY_INTENT reads as null and becomes -1002 below.
            PendingIntent buyIntent = answer != null ? (PendingIntent) answer.getParcelable("BUY_INTENT") : null;
            if (response != 0) {
                failure = new BillingResult(response, "Unable to buy item.");
            } else if (buyIntent == null) {
                failure = new BillingResult(-1002, "Buy intent answer has no BUY_INTENT.");
            } else {
                // Stored before the screen starts, so the result that arrives through
                // onActivityResult finds it.
                purchaseListener = listener;
                activity.startIntentSenderForResult(buyIntent.getIntentSender(), PURCHASE_REQUEST_CODE, new Intent(), 0, 0, 0);
                return true;
            }
        } catch (IntentSender.SendIntentException e) {
            // Cleared because the screen never opened, so a later result with the same request
            // code is not taken for this purchase.
            purchaseListener = null;
            failure = new BillingResult(-1004, "Failed to send the purchase intent.");
        } catch (RemoteException e) {
            // getBuyIntent throws before any listener is stored, so there is nothing to clear
            // here.
            failure = new BillingResult(-1001, "Remote exception while starting the purchase.");
        }
        // Failures are reported at once on the caller's thread, unlike the threaded queries.
        listener.onPurchaseFinished(failure, null);
        return true;
    }

    /**
     * Reads the purchase screen's answer. Returns false when the result is not the purchase
     * screen's or no purchase is waiting for it; otherwise the waiting listener is told once.
     */
    boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != PURCHASE_REQUEST_CODE) {
            return false;
        }
        // The listener is taken and cleared before it is called, so each purchase is answered at
        // most once and a repeated result returns false.
        InAppBilling.PurchaseListener listener = purchaseListener;
        if (listener == null) {
            return false;
        }
        purchaseListener = null;

        // With no intent there are no extras, so not even a response code can be read.
        if (data == null) {
            listener.onPurchaseFinished(new BillingResult(-1002, "Null data in purchase result."), null);
            return true;
        }
        // A missing RESPONSE_CODE counts as 0, so RESULT_OK with no code is treated as success.
        int response = responseCode(data.getExtras());
        if (resultCode == Activity.RESULT_OK && response == 0) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            if (purchaseData == null || dataSignature == null) {
                listener.onPurchaseFinished(new BillingResult(-1008, "Purchase result without purchase data or signature."), null);
            } else if (publicKey != null && !verify(publicKey, purchaseData, dataSignature)) {
                listener.onPurchaseFinished(new BillingResult(-1003, "Signature verification failed."), null);
            } else {
                listener.onPurchaseFinished(new BillingResult(0, "Purchase successful."), new Purchase(purchaseData, dataSignature));
            }
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onPurchaseFinished(new BillingResult(response, "Problem purchasing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // A cancel carries Play's code when one was sent and -1005 otherwise; a cancel with no
            // RESPONSE_CODE extra gives -1005.
            listener.onPurchaseFinished(new BillingResult(response != 0 ? response : -1005, "User cancelled."), null);
        } else {
            // Any other activity result ends as -1006, with the code in the message.
            listener.onPurchaseFinished(new BillingResult(-1006, "Unknown purchase result: " + resultCode), null);
        }
        return true;
    }

    /** Consumes the purchase so that its SKU can be bought again. */
    boolean consume(final Purchase purchase, final InAppBilling.ConsumeListener listener) {
        if (!isReady()) {
            return false;
        }
        final IInAppBillingService svc = service;
        final String packageName = context.getPackageName();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The token is read from the receipt on the worker thread. A receipt that is
                // missing, is not JSON or lacks the member fails with -1007 without calling Play.
                String token = purchase.readReceipt("purchaseToken");
                BillingResult result;
                if (token == null) {
                    result = new BillingResult(-1007, "Purchase has no purchaseToken.");
                } else {
                    try {
                        int response = svc.consumePurchase(API_VERSION, packageName, token);
                        // consumePurchase returns the bare response code, which becomes the result
                        // unchanged.
                        result = new BillingResult(response, response == 0 ? "Consumed." : "Error consuming.");
                    } catch (RemoteException e) {
                        result = new BillingResult(-1001, "Remote exception while consuming.");
                    }
                }
                final BillingResult finalResult = result;
                SakashoSystem.post(new Runnable() {
                    @Override
                    public void run() {
                        // The purchase is handed back with the result, so one listener can serve
                        // several consume calls.
                        listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }).start();
        return true;
    }

    /**
     * Lists the owned purchases. Once a public key is set, purchases whose signature does not
     * verify are left out.
     */
    boolean queryInventory(final InAppBilling.InventoryListener listener) {
        if (!isReady()) {
            return false;
        }
        final IInAppBillingService svc = service;
        final String packageName = context.getPackageName();
        // Captured before the thread starts, so a key set later does not change a query that is
        // already running.
        final String key = publicKey;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inventory = new Inventory();
                BillingResult result = new BillingResult(0, "Inventory queried.");
                String continuation = null;
                try {
                    // Play pages the owned items. Each page's continuation token goes into the
                    // next call, starting from null, until the token is missing or empty.
                    do {
                        Bundle answer = svc.getPurchases(API_VERSION, packageName, ITEM_TYPE_INAPP, continuation);
                        int response = responseCode(answer);
                        ArrayList<String> skus = answer != null ? answer.getStringArrayList("INAPP_PURCHASE_ITEM_LIST") : null;
                        ArrayList<String> data = answer != null ? answer.getStringArrayList("INAPP_PURCHASE_DATA_LIST") : null;
                        ArrayList<String> signatures = answer != null ? answer.getStringArrayList("INAPP_DATA_SIGNATURE_LIST") : null;
                        // Breaking leaves the do-while, so purchases from earlier pages stay in
                        // the inventory the listener gets with the failure.
                        if (response != 0) {
                            result = new BillingResult(response, "Error querying owned items.");
                            break;
                        }
                        if (skus == null || data == null || signatures == null) {
                            result = new BillingResult(-1002, "Owned items answer lacks its lists.");
                            break;
                        }
                        // The three lists are parallel by index; stopping at the shortest one
                        // keeps lists of uneven length from throwing.
                        for (int i = 0; i < data.size() && i < skus.size() && i < signatures.size(); i++) {
                            // A purchase that fails verification is dropped without changing the
                            // result.
                            if (key == null || verify(key, data.get(i), signatures.get(i))) {
                                // Keyed by SKU, so a SKU seen again on a later page replaces the
                                // earlier purchase.
                                inventory.purchaseMap.put(skus.get(i), new Purchase(data.get(i), signatures.get(i)));
                            }
                        }
                        // answer is non-null here, because a null answer has null lists and has
                        // already broken out above.
                        continuation = answer.getString("INAPP_CONTINUATION_TOKEN");
                    } while (continuation != null && continuation.length() > 0);
                } catch (RemoteException e) {
                    result = new BillingResult(-1001, "Remote exception while querying owned items.");
                }
                final BillingResult finalResult = result;
                SakashoSystem.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onInventoryQueried(finalResult, inventory);
                    }
                });
            }
        }).start();
        return true;
    }

    /** RESPONSE_CODE of an answer; Play leaves it out on success and may send it as an int or a long. */
    private static int responseCode(Bundle bundle) {
        Object o = bundle != null ? bundle.get("RESPONSE_CODE") : null;
        if (o instanceof Number) {
            return ((Number) o).intValue();
        }
        // A missing code counts as success, and any value that is not a number counts as a bad
        // response. For example, Integer 3 gives 3, Long 3L gives 3, and a String gives -1002.
        return o == null ? 0 : -1002;
    }

    /** Whether signature is a valid SHA1withRSA signature of signedData under the Base64 X.509 key. */
    static boolean verify(String base64PublicKey, String signedData, String signature) {
        // Any missing input fails the check instead of throwing.
        if (base64PublicKey == null || signedData == null || signature == null) {
            return false;
        }
        try {
            // The key is rebuilt on every call, and signedData is fed to the verifier as UTF-8
            // bytes.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(EncodingUtils.base64Decode(base64PublicKey)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(EncodingUtils.base64Decode(signature));
        } catch (GeneralSecurityException e) {
            return false;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
