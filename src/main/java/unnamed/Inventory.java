/*
 * Holds Play's owned purchases in a map that the helper's inventory query fills directly, with at
 * most one purchase per SKU; looking up an unknown SKU gives null.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases Google Play reports as owned (bought and not yet consumed), keyed by SKU.
 */
public class Inventory {
    Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();

    /** The owned purchase of the SKU, or null. */
    Purchase getPurchase(String sku) {
        return purchaseMap.get(sku);
    }
}
