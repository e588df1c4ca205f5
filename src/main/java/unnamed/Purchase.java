/*
 * Keeps a Play purchase as its raw JSON text and its signature. readReceipt parses the text afresh
 * on every call, so a malformed receipt shows up only as null members.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item bought on Google Play: the purchase data as Play returned it (INAPP_PURCHASE_DATA, a JSON
 * text with productId, purchaseToken, developerPayload ...) and Play's signature over it.
 */
public class Purchase {
    /** The purchase data JSON, sent to the server unchanged when the transaction is closed. */
    String receipt;
    /** Base64 signature of receipt (INAPP_DATA_SIGNATURE). */
    String signature;

    Purchase(String receipt, String signature) {
        this.receipt = receipt;
        this.signature = signature;
    }

    /** A string member of the purchase data, or null when it is absent or the data is not JSON. */
    String readReceipt(String name) {
        if (receipt == null) {
            return null;
        }
        try {
            // Parsed again on every call, so each member read pays for its own parse; an absent
            // member gives the null default.
            return JsonHelper.getStringOrDefault(new JSONObject(receipt), name, null);
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return "Purchase: " + receipt;
    }
}
