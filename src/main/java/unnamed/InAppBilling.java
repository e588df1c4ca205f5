/*
 * Groups the four callback interfaces of the billing helper in one holder class that has no state
 * of its own. Each listener gets a BillingResult alongside its data, so callers check isSuccess
 * before using the rest.
 */
package unnamed;

import java.util.Map;

/**
 * The listeners through which {@link InAppBillingHelper} reports the outcome of its billing calls.
 */
public class InAppBilling {

    /** Told once a consume call has finished, successfully or not. */
    public interface ConsumeListener {
        void onConsumeFinished(Purchase purchase, BillingResult result);
    }

    /** Told the owned purchases once the inventory query has finished. */
    public interface InventoryListener {
        /**
         * On failure the inventory holds whatever pages were read before the error, possibly none.
         */
        void onInventoryQueried(BillingResult result, Inventory inventory);
    }

    /** Told once the purchase screen has answered; purchase is null unless the result is a success. */
    public interface PurchaseListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    /** Told the details of the queried SKUs, keyed by SKU; the map is empty on failure. */
    public interface SkuDetailsListener {
        void onSkuDetailsQueried(BillingResult result, Map<String, SkuDetails> details);
    }
}
