package unnamed;

/**
 * Holds the arguments of one purchase together with the callback that receives its result. All
 * instance fields are final and set once in the constructor.
 */
public class CurrencyPurchaseRequest {
    private static String TAG = CurrencyPurchaseRequest.class.getSimpleName();

    final int productId;
    final int quantity;
    final int clientVirtualCurrencyId;
    final ResponseListener callback;

    public CurrencyPurchaseRequest(int productId, int quantity, int clientVirtualCurrencyId, ResponseListener callback) {
        this.productId = productId;
        this.quantity = quantity;
        this.callback = callback;
        this.clientVirtualCurrencyId = clientVirtualCurrencyId;
    }
}
