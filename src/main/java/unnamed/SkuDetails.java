/*
 * Holds the two price fields that querySkuDetails reads from one DETAILS_LIST entry. The amount
 * stays a whole long in micros, so no floating-point rounding enters.
 */
package unnamed;

/**
 * The price Google Play shows for one SKU.
 */
public class SkuDetails {
    /** The price in millionths of the currency unit (120 JPY is 120000000). */
    long priceAmountMicros;
    /** ISO 4217 currency code, e.g. "JPY". */
    String currencyCode;

    SkuDetails(long priceAmountMicros, String currencyCode) {
        this.priceAmountMicros = priceAmountMicros;
        this.currencyCode = currencyCode;
    }

    @Override
    public String toString() {
        // Gives, for example, "SkuDetails: 120000000 micros JPY".
        return "SkuDetails: " + priceAmountMicros + " micros " + currencyCode;
    }
}
