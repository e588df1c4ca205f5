/*
 * Pairs a billing call's numeric code with a readable message; only the code decides success, so
 * every non-zero code, Play's or the client's, counts as a failure.
 */
package unnamed;

/**
 * The outcome of a billing call: 0 is success, positive codes are Google Play's own response codes
 * (1 user cancelled, 3 billing unavailable, 7 item already owned, 8 item not owned ...), negative
 * codes are the client's: -1001 remote exception, -1002 bad response, -1003 signature verification
 * failed, -1004 the purchase screen could not be sent, -1005 user cancelled, -1006 unknown purchase
 * result, -1007 purchase without a token, -1008 purchase data or signature missing, -1012 the
 * purchase abandoned by PurchaseFlow.cancelPurchaseResult.
 */
public class BillingResult {
    int response;
    String message;

    public BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        // The message comes first and the code follows in brackets, e.g. "BillingResult: User
        // cancelled. (response: -1005)".
        return "BillingResult: " + message + " (response: " + response + ")";
    }
}
