/*
 * Settles unfinished purchases with the server. Each task pairs a stored pending transaction with
 * an owned Play purchase, either of which may be missing. A task keeps its outcome in succeeded,
 * responseJson and errorCode, and the listener reads these after the whole chain has run. Settling
 * is asynchronous: settle receives a done callback, and each branch ends by calling it, either
 * directly or from its server listener. runFrom moves to the next task only from inside done, so
 * the server calls of one chain never overlap.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import unnamed.BillingHelper.PendingTransaction;

/**
 * Settles one unfinished Play purchase during recovery. The tasks are built as a chain, each
 * holding the one built before it; run() on the last one settles the whole chain, oldest first,
 * one after the other, and then tells the listener once with every task.
 * <ul>
 * <li>A pending transaction with an owned purchase: the transaction is closed with the purchase
 * (PurchaseFlow.closeTransaction, which also consumes it).</li>
 * <li>A pending transaction without a purchase: nothing was bought, so the server transaction is
 * ended with the stored state (0 cancelled by the user, 1 failed); a transaction that never got a
 * server id has nothing to end.</li>
 * <li>An owned purchase without a pending transaction: it is closed from the developer payload
 * that launchPurchaseFlow gave it (productId:transactionId:price:priceAmountMicros:currencyCode);
 * a purchase without such a payload is left alone.</li>
 * </ul>
 */
public class RecoveryTask implements Runnable {

    public interface RecoveryListener {
        void onComplete(List<RecoveryTask> tasks);
    }

    private final BillingHelper billing;
    /**
     * Passed unchanged to closeTransaction; settle reads it nowhere else.
     */
    private final boolean isRecovery;
    final PendingTransaction transaction;
    private final Purchase purchase;
    private final RecoveryListener listener;
    /**
     * The task built before this one, or null for the first; run walks these links back to the
     * start.
     */
    private final RecoveryTask previous;
    /** Whether the server settled the transaction (an already settled one counts). */
    boolean succeeded;
    /** The close answer's body; null when nothing was closed. */
    String responseJson;
    /** The error code of a failed task. */
    String errorCode;

    public RecoveryTask(BillingHelper billing, boolean isRecovery, PendingTransaction transaction, Purchase purchase,
                        RecoveryListener listener, RecoveryTask previous) {
        this.billing = billing;
        this.isRecovery = isRecovery;
        this.transaction = transaction;
        this.purchase = purchase;
        this.listener = listener;
        this.previous = previous;
    }

    /**
     * Prefers the stored transaction's product id and falls back to productId in the purchase
     * data. Gives null when neither exists or the data is not JSON.
     */
    String getPlatformProductId() {
        if (transaction != null) {
            return transaction.platformProductId;
        }
        return purchase != null ? purchase.readReceipt("productId") : null;
    }

    @Override
    public void run() {
        // Inserting at index 0 while walking back reverses the links: for tasks A, B, C built in
        // that order, C.run() gives [A, B, C].
        List<RecoveryTask> chain = new ArrayList<RecoveryTask>();
        for (RecoveryTask task = this; task != null; task = task.previous) {
            chain.add(0, task);
        }
        // Only the listener of the task that run is called on is told; the listeners held by
        // earlier tasks in the chain are not used.
        runFrom(chain, 0);
    }

    private void runFrom(final List<RecoveryTask> chain, final int index) {
        // Past the last task, the listener receives the whole chain, including tasks that failed
        // or were skipped.
        if (index >= chain.size()) {
            listener.onComplete(chain);
            return;
        }
        // The next task starts only from inside done, so tasks run one after another even though
        // each one waits on the server.
        chain.get(index).settle(new Runnable() {
            @Override
            public void run() {
                runFrom(chain, index + 1);
            }
        });
    }

    private void settle(final Runnable done) {
        // With both present, the purchase closes the stored transaction using the stored price
        // data.
        if (transaction != null && purchase != null) {
            PurchaseFlow.closeTransaction(billing, transaction.productId, transaction.transactionId,
                    Integer.valueOf(transaction.price), Long.valueOf(transaction.priceAmountMicros), transaction.currencyCode,
                    purchase, isRecovery, closeListener(done));
        } else if (transaction != null) {
            // Without a server id the server never opened the transaction, so there is nothing to
            // end and the task counts as settled.
            if (transaction.transactionId == null) {
                succeeded = true;
                done.run();
                return;
            }
            // The stored state tells the server how the transaction ended. With a retry count of
            // 0, a single failed call marks the task failed.
            BillingHelper.updateTransaction(transaction.productId, transaction.transactionId, transaction.state, new ResponseListener() {
                @Override
                public void onSuccess(int status, ResponseHeader[] headers, byte[] body) {
                    succeeded = true;
                    done.run();
                }

                @Override
                public void onError(int status, String error, byte[] body) {
                    String code = ErrorResponses.extractErrorCode(error, body);
                    // A transaction the server has already finished counts as settled, not as an
                    // error.
                    if (PurchaseFlow.isAlreadyConsumed(code)) {
                        succeeded = true;
                    } else {
                        errorCode = code;
                    }
                    done.run();
                }

                @Override
                public int getRetryCount() {
                    return 0;
                }
            });
        } else if (purchase != null) {
            // Without a stored transaction, the purchase data itself must carry everything needed
            // to close the purchase.
            String payload = purchase.readReceipt("developerPayload");
            // The -1 limit keeps empty trailing fields, so "12:t9:120:120000000:" still has five
            // parts, the last being an empty currency code. A missing payload gives zero parts.
            String[] parts = payload != null ? payload.split(":", -1) : new String[0];
            // Any other field count skips the purchase, leaving succeeded false and no error code.
            if (parts.length != 5) {
                done.run();
                return;
            }
            int productId;
            Integer price;
            Long priceAmountMicros;
            try {
                // With "12:t9:120:120000000:JPY" this gives product 12, transaction "t9", price
                // 120 and 120000000 micros in JPY. A non-number in field 0, 2 or 3 skips the task,
                // just like a bad field count.
                productId = Integer.parseInt(parts[0]);
                price = Integer.valueOf(parts[2]);
                priceAmountMicros = Long.valueOf(parts[3]);
            } catch (NumberFormatException e) {
                done.run();
                return;
            }
            PurchaseFlow.closeTransaction(billing, productId, parts[1], price, priceAmountMicros, parts[4],
                    purchase, isRecovery, closeListener(done));
        } else {
            // A task with neither a transaction nor a purchase has nothing to settle and leaves
            // all its outcome fields unset.
            done.run();
        }
    }

    private ResponseListener closeListener(final Runnable done) {
        return new ResponseListener() {
            @Override
            public void onSuccess(int status, ResponseHeader[] headers, byte[] body) {
                succeeded = true;
                // The body is kept as UTF-8 text so that the listener can read the server's close
                // answer.
                responseJson = TextCodec.decodeUtf8(body);
                done.run();
            }

            @Override
            public void onError(int status, String error, byte[] body) {
                // The error code is taken from the error text or the body and kept for the
                // listener; succeeded stays false.
                errorCode = ErrorResponses.extractErrorCode(error, body);
                done.run();
            }

            @Override
            public int getRetryCount() {
                return 0;
            }
        };
    }
}
