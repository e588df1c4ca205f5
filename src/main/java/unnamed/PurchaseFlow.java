/*
 * Drives one in-app purchase from product lookup through server close and consumption, and runs a
 * recovery pass for purchases left unfinished. startPurchase chains asynchronous callbacks: server
 * product lookup, billing setup, store price query, a local save of the pending transaction,
 * server transaction creation, and then the purchasing activity, whose results come back through
 * launchPurchase, handlePurchasingResult and cancelPurchaseResult. The static fields
 * purchaseActive, activeFlow, launchActivity and recoveryStarted are shared by every entry point.
 * They are changed under the class lock, so only one purchase or recovery holds the slot at a
 * time. Each terminal path calls releaseFlow before it reports to the caller's listener, and
 * closeTransaction takes an isRecovery flag that adds a recovery marker to the close request.
 */
package unnamed;

import static jp.obtarel.sakasho.core.SakashoSystem.isDebugEnabled;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.obtarel.sakasho.app.SakashoIabPurchasingActivity;
import jp.obtarel.sakasho.core.SakashoSystem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BillingHelper.PendingTransaction;
import unnamed.BillingHelper.UpdateCallback;
import unnamed.InAppBilling.ConsumeListener;
import unnamed.InAppBilling.InventoryListener;
import unnamed.InAppBilling.PurchaseListener;
import unnamed.InAppBilling.SkuDetailsListener;
import unnamed.RecoveryTask.RecoveryListener;

/**
 * Instances exist only for purchase flows. Recovery runs with no instance, so activeFlow stays
 * null while purchaseActive is set.
 */
public class PurchaseFlow
{
    /**
     * Filled in step by step: productId at construction; platformProductId after the lookup;
     * price, micros and currency after the store query; state 1 before the first save;
     * transactionId after the server creates it. launchPurchase builds the payload from these
     * fields.
     */
    final PendingTransaction transaction = new PendingTransaction();
    /**
     * Only sent to the server in the create-transaction request; the store purchase call carries
     * no quantity.
     */
    final int quantity;
    /**
     * Final receiver of success or error. It may be null, so every forward checks it, and every
     * inner request passes its retry count through.
     */
    final ResponseListener listener;
    /**
     * True from acquireFlow until releaseFlow. While it is set, a second startPurchase or
     * runRecoveryProcess is answered with FLOW_ALREADY_RUNNING.
     */
    private static boolean purchaseActive;
    /**
     * Set once per flow by whichever caller of claimRecoveryLock gets there first. acquireFlow
     * resets it to false; reset and releaseFlow leave it alone.
     */
    private static boolean recoveryStarted;
    /**
     * The purchase that launchPurchase and the activity-result handlers act on. It is null when
     * idle and also during recovery, because runRecoveryProcess acquires the slot with null.
     */
    private static PurchaseFlow activeFlow;
    /**
     * Activity handed to launchPurchase; releaseFlow finishes it, so the purchasing screen closes
     * on every terminal path that reaches releaseFlow.
     */
    private static Activity launchActivity;
    BillingHelper billing;
    static String logTag;

    /**
     * Private, so flows are made only by startPurchase, which must then win acquireFlow before any
     * request goes out.
     */
    private PurchaseFlow( BillingHelper billing, final int productId, int quantity, ResponseListener responseListener )
    {
        this.billing = billing;
        this.transaction.productId = productId;
        this.quantity = quantity;
        this.listener = responseListener;
    }

    /**
     * Clears the flow slot without finishing launchActivity and without touching recoveryStarted,
     * unlike releaseFlow.
     */
    static void reset()
    {
        purchaseActive = false;
        activeFlow = null;
        launchActivity = null;
    }

    /**
     * Returns at once; the outcome arrives later on responseListener. If another flow or a
     * recovery holds the slot, the new flow is discarded with FLOW_ALREADY_RUNNING and no request
     * is made.
     */
    public static void startPurchase( final BillingHelper billing, int tempProductId, final int quantity,
            final ResponseListener responseListener )
    {
        final PurchaseFlow flow = new PurchaseFlow( billing, tempProductId, quantity, responseListener );
        if ( !acquireFlow( flow ) )
        {
            ResponseSender.sendErrorWithMessage( flow.listener, ErrorCode.FLOW_ALREADY_RUNNING, null );
            return;
        }

        isDebugEnabled();
        // Builds the product lookup path; for product 42 the request path is
        // "/v2/payment/product/42?currency_id=3".
        StringBuilder param = new StringBuilder();
        param.append( "/v2/payment/product/" ).append( flow.transaction.productId );
        param.append( "?currency_id=3" );
        BillingHelper.requestProduct( param.toString(), new ResponseListener()
        {
            @Override
            public void onSuccess( int statusCode, ResponseHeader[] headers, byte[] body )
            {
                String bodyString = TextCodec.decodeUtf8( body );
                isDebugEnabled();
                new StringBuilder( "getPlatformProductId() succeed: body=" ).append( bodyString );
                JSONObject productJson;
                try
                {
                    // A body without a "product" object also lands in the catch, because
                    // getJSONObject throws JSONException when the key is missing.
                    JSONObject response = new JSONObject( bodyString );
                    productJson = response.getJSONObject( "product" );
                }
                catch ( JSONException e )
                {
                    isDebugEnabled();
                    new StringBuilder( "Can't parse response json: " ).append( bodyString );
                    // The slot is released before the error is sent, so the listener may start a
                    // new purchase from inside its callback.
                    releaseFlow();
                    ResponseSender.sendErrorWithMessage( flow.listener, ErrorCode.INVALID_RESPONSE, null );
                    return;
                }
                flow.transaction.platformProductId = JsonHelper.getStringOrDefault( productJson,
                        "platform_product_id", null );
                // A missing id, or one that is only whitespace such as "  ", ends the flow with
                // PLATFORM_PRODUCT_NOT_FOUND before billing setup runs.
                if ( flow.transaction.platformProductId == null
                        || flow.transaction.platformProductId.trim().length() == 0 )
                {
                    releaseFlow();
                    ResponseSender.sendErrorWithMessage( flow.listener, ErrorCode.PLATFORM_PRODUCT_NOT_FOUND, null );
                    return;
                }

                // Billing setup runs only after the platform id is known; setup errors are
                // forwarded unchanged after the slot is released.
                PaymentManager.setUp( new ResponseListener()
                {
                    @Override
                    public void onSuccess( int statusCode, ResponseHeader[] headers, byte[] body )
                    {
                        if ( flow.billing.getHelper() == null )
                        {
                            releaseFlow();
                            ResponseSender.sendErrorWithMessage( flow.listener, ErrorCode.BILLING_UNAVAILABLE, null );
                            return;
                        }
                        isDebugEnabled();
                        new StringBuilder( "begin getPriceFromIabServer: " ).append( flow.transaction );
                        ArrayList<String> toQuery = new ArrayList<String>();
                        toQuery.add( flow.transaction.platformProductId );
                        // A false return means the query did not begin, so the branch after this
                        // listener releases the flow itself and reports IAB_ERROR.
                        if ( !flow.billing.querySkuDetails( toQuery, new SkuDetailsListener()
                        {
                            @Override
                            public void onSkuDetailsQueried( BillingResult result,
                                    Map<String, SkuDetails> details )
                            {
                                // skuDetail stays null when the query failed, and also when the
                                // result map has no entry for this platform id; both cases go to
                                // toPrice.
                                SkuDetails skuDetail = null;
                                if ( result.isFailure() )
                                {
                                    isDebugEnabled();
                                    new StringBuilder( "querySkuDetails error: " ).append( result );
                                }
                                else
                                {
                                    skuDetail = details.get( flow.transaction.platformProductId );
                                }
                                isDebugEnabled();
                                new StringBuilder( "skuDetails: " ).append( skuDetail );

                                BillingHelper billing = flow.billing;
                                int price = BillingHelper.toPrice( skuDetail );
                                // A zero price is treated as failure and reported with the query
                                // result text. Only a non-zero price leads to reading skuDetail's
                                // micros and currency.
                                if ( price == 0 )
                                {
                                    releaseFlow();
                                    ResponseSender.sendErrorWithMessage( flow.listener, ErrorCode.IAB_ERROR, "Failed to get price: " + result );
                                }
                                else
                                {
                                    flow.transaction.price = price;
                                    flow.transaction.priceAmountMicros = skuDetail.priceAmountMicros;
                                    flow.transaction.currencyCode = skuDetail.currencyCode;
                                    isDebugEnabled();
                                    // Request body for the server transaction; the price fields
                                    // come from the store query, not from the server product
                                    // lookup.
                                    JSONObject params = new JSONObject();
                                    try
                                    {
                                        params.put( "product_id", flow.transaction.productId );
                                        params.put( "quantity", quantity );
                                        params.put( "price", flow.transaction.price );
                                        params.put( "price_amount_micros", flow.transaction.priceAmountMicros );
                                        params.put( "currency_code", flow.transaction.currencyCode );
                                    }
                                    catch ( JSONException e )
                                    {
                                        isDebugEnabled();
                                        releaseFlow();
                                        ResponseSender.sendDefaultError( flow.listener, "Can't build json object: " + e.getMessage() );
                                        return;
                                    }
                                    String jsonString = params.toString();

                                    // State 1 is stored before the local save, so a transaction
                                    // interrupted from here on is recorded with it.
                                    flow.transaction.state = 1;
                                    // This save must succeed before the server transaction exists.
                                    // If it fails, the flow stops with TRANSACTION_SAVE_FAILED and
                                    // nothing is created on the server.
                                    if ( !BillingHelper.saveTransaction( false, flow.transaction ) )
                                    {
                                        releaseFlow();
                                        ResponseSender.sendErrorWithMessage( flow.listener ,
                                                ErrorCode.TRANSACTION_SAVE_FAILED, null );
                                        return;
                                    }
                                    BillingHelper.createTransaction( jsonString, new ResponseListener()
                                    {
                                        @Override
                                        public void onSuccess( int statusCode, ResponseHeader[] headers,
                                                byte[] body )
                                        {
                                            String response = TextCodec.decodeUtf8( body );
                                            isDebugEnabled();
                                            new StringBuilder( "createTransaction: response: " ).append( response );
                                            try
                                            {
                                                JSONObject jsonResponse = new JSONObject( response );
                                                // A missing "transaction_id" throws, leaving
                                                // transactionId unset; failWithError then updates
                                                // the server with state 1 before it reports
                                                // INVALID_RESPONSE.
                                                flow.transaction.transactionId = jsonResponse.getString( "transaction_id" );
                                            }
                                            catch ( JSONException e )
                                            {
                                                isDebugEnabled();
                                                (new StringBuilder( "Response JSON is invalid: " )).append( response );
                                                flow.failWithError( 1, ErrorCode.INVALID_RESPONSE, null );
                                                return;
                                            }
                                            // The second save records the transactionId. Its
                                            // result is not checked, so the purchase goes ahead
                                            // even if this save fails.
                                            BillingHelper.saveTransaction( true, flow.transaction );
                                            isDebugEnabled();
                                            // The flow stays acquired while the purchasing
                                            // activity is up; launchPurchase,
                                            // handlePurchasingResult and cancelPurchaseResult
                                            // reach it through activeFlow.
                                            Activity activity = SakashoSystem.getActivity();
                                            Intent intent = new Intent( activity.getApplicationContext(), SakashoIabPurchasingActivity.class );
                                            activity.startActivity( intent );
                                            // Watchdog thread. If no one claims the recovery lock
                                            // within about five seconds, it claims the lock itself
                                            // and ends the flow with PURCHASE_TIMEOUT. If another
                                            // caller claimed first, it does nothing.
                                            Thread th = new Thread(
                                                new Runnable()
                                                {
                                                    @Override
                                                    public void run()
                                                    {
                                                        isDebugEnabled();
                                                        long startedAt = System.currentTimeMillis();
                                                        // Poll until the lock is claimed elsewhere or 5 seconds pass
                                                        do
                                                        {
                                                            if (isRecoveryStarted()) break;
                                                            long intervalSec = System.currentTimeMillis() - startedAt;
                                                            // The elapsed value is in milliseconds; with 100 ms
                                                            // sleeps, about 50 checks fit before the 5000 ms
                                                            // deadline.
                                                            if (intervalSec < 5000L)
                                                                try
                                                                {
                                                                    Thread.sleep( 100L );
                                                                    continue;
                                                                }
                                                                catch ( InterruptedException e )
                                                                {
                                                                    // An interrupt only cuts that sleep short; the loop
                                                                    // re-checks and keeps waiting until the deadline.
                                                                    continue;
                                                                }
                                                            break;
                                                        } while (true);
                                                        // Another caller may claim at the same moment the
                                                        // loop times out. claimRecoveryLock is synchronized,
                                                        // so only one of them sees true.
                                                        if ( claimRecoveryLock() )
                                                        {
                                                            isDebugEnabled();
                                                            releaseFlow();
                                                            // The timeout error is posted through
                                                            // SakashoSystem.post instead of being sent from this
                                                            // background thread.
                                                            SakashoSystem.post( new Runnable()
                                                            {
                                                                @Override
                                                                public void run()
                                                                {
                                                                    ResponseSender.sendErrorWithMessage( flow.listener, ErrorCode.PURCHASE_TIMEOUT, null );
                                                                }
                                                            } );
                                                        }
                                                        else
                                                        {
                                                            isDebugEnabled();
                                                        }
                                                    }
                                                } );
                                            th.start();
                                        }

                                        @Override
                                        public void onError( int statusCode, String error, byte[] body )
                                        {
                                            // The listener receives the extracted error code
                                            // rather than the raw error string.
                                            String errorCode = ErrorResponses.extractErrorCode(error, body);
                                            // isRetryable is true for any code other than the two
                                            // recoverable ones, null included. In that case the
                                            // local pending record for this product is cleared;
                                            // for the recoverable codes it is kept.
                                            if (PurchaseFlow.isRetryable( errorCode )) {
                                                BillingHelper.clearPending( flow.transaction.productId );
                                            }
                                            releaseFlow();
                                            if ( flow.listener != null ) {
                                                flow.listener.onError(statusCode, errorCode, body);
                                            }
                                        }

                                        @Override
                                        public int getRetryCount()
                                        {
                                            // Retries follow the caller's listener, with 0 when
                                            // there is none.
                                            return flow.listener != null ? flow.listener.getRetryCount() : 0;
                                        }
                                    } );

                                }
                            }
                        } ) )
                        {
                            isDebugEnabled();
                            releaseFlow();
                            ResponseSender.sendErrorWithMessage( flow.listener, ErrorCode.IAB_ERROR, "Failed to begin querying sku details" );
                            return;
                        }
                    }

                    @Override
                    public void onError( int statusCode, String error, byte[] body )
                    {
                        releaseFlow();
                        if ( flow.listener != null )
                        {
                            flow.listener.onError( statusCode, error, body );
                        }
                    }

                    @Override
                    public int getRetryCount()
                    {
                        return flow.listener != null ? flow.listener.getRetryCount() : 0;
                    }
                } );
            }

            @Override
            public void onError( int statusCode, String error, byte[] body )
            {
                isDebugEnabled();
                new StringBuilder( "getPlatformProductId() failed: responseCode=" )
                    .append( statusCode )
                    .append( ", errorCode=" )
                    .append( error )
                    .append( ", body=" )
                    .append( TextCodec.decodeUtf8( body ) );
                releaseFlow();
                if ( flow.listener != null )
                {
                    flow.listener.onError( statusCode, error, body );
                }
            }

            @Override
            public int getRetryCount()
            {
                return flow.listener != null ? flow.listener.getRetryCount() : 0;
            }
        } );
    }

    /**
     * Does nothing when no purchase flow is active, which includes the whole of a recovery run.
     * The activity is remembered so releaseFlow can finish it.
     */
    public static synchronized void launchPurchase(final Activity activity)
    {
        isDebugEnabled();
        new StringBuilder( "begin continuePurchaseFlow(" ).append( activity ).append( ")" );
        if ( null != activeFlow )
        {
            final PurchaseFlow flow = activeFlow;
            isDebugEnabled();
            new StringBuilder( "begin launchPurchaseFlow(" ).append( activity ).append( ")" );
            launchActivity = activity;
            BillingHelper billing = flow.billing;
            String platformProductId = flow.transaction.platformProductId;
            PurchaseListener purchaseListener = new PurchaseListener() {
                public void onPurchaseFinished( BillingResult result, Purchase purchase )
                {
                    isDebugEnabled();
                    new StringBuilder( "Purchase finished: " ).append( result ).append( ", purchase: " ).append( purchase );
                    // On success the purchase is closed on the server with the prices from the
                    // store query and then consumed; the caller receives the close response body.
                    if ( result.isSuccess() )
                    {
                        closeTransaction( flow.billing, flow.transaction.productId, flow.transaction.transactionId, Integer.valueOf( flow.transaction.price ), Long.valueOf( flow.transaction.priceAmountMicros ), flow.transaction.currencyCode, purchase, false, new ResponseListener()
                        {
                            @Override
                            public void onSuccess( int responseCode, ResponseHeader[] headers, byte body[] )
                            {
                                // Released before forwarding, so the listener sees an idle slot.
                                releaseFlow();
                                if ( flow.listener != null )
                                {
                                    flow.listener.onSuccess( responseCode, headers, body );
                                }
                            }

                            @Override
                            public void onError( int responseCode, String error, byte[] body )
                            {
                                releaseFlow();
                                if ( flow.listener != null )
                                {
                                    flow.listener.onError( responseCode, error, body );
                                }
                            }

                            @Override
                            public int getRetryCount()
                            {
                                return flow.listener != null ? flow.listener.getRetryCount() : 0;
                            }

                        } );
                    }
                    else
                    {
                        isDebugEnabled();
                        new StringBuilder( "Error purchasing: " ).append( result );
                        int code = result.response;
                        // Result codes 1 and -1005 are reported as PURCHASE_CANCELLED after state
                        // 0 is stored locally and sent to the server. Any other failure releases
                        // at once with IAB_ERROR and leaves both the local record and the server
                        // state as they were.
                        boolean paymentFailed = code == 1 || code == -1005;
                        if ( paymentFailed )
                        {
                            flow.transaction.state = 0;
                            BillingHelper.saveTransaction( true, flow.transaction );
                            flow.failWithError( 0, ErrorCode.PURCHASE_CANCELLED, null );
                        }
                        else
                        {
                            releaseFlow();
                            ResponseSender.sendErrorWithMessage( flow.listener, ErrorCode.IAB_ERROR, "Purchase flow failed: " + result );
                        }
                    }
                }
            };
            // payload = productId:transactionId:price:priceAmountMicros:currencyCode
            PendingTransaction pendingTransaction = flow.transaction;
            // Payload example: product 42, transaction "t1", price 120, micros 120000000 and
            // currency "JPY" give "42:t1:120:120000000:JPY". A null field appears as the text
            // "null" through string concatenation.
            boolean success = billing.launchPurchaseFlow(
                    activity, platformProductId, purchaseListener,
                    pendingTransaction.productId + ":" + pendingTransaction.transactionId + ":" +
                    pendingTransaction.price + ":" + pendingTransaction.priceAmountMicros + ":" +
                    pendingTransaction.currencyCode );
            // If the launch does not begin, the server transaction is updated with state 1 before
            // IAB_ERROR is reported.
            if ( !success )
            {
                flow.failWithError( 1, ErrorCode.IAB_ERROR, "Failed to begin launching purchase flow" );
            }
        }
    }

    /**
     * Hands the billing helper a made-up activity result, as if the purchasing activity had
     * returned: request code 10001, result code -1 and RESPONSE_CODE -1012 in the extras. It
     * returns what handleActivityResult returns, or false when there is no active flow.
     */
    public static synchronized boolean cancelPurchaseResult()
    {
        isDebugEnabled();
        boolean handled = false;
        if ( null != activeFlow )
        {
            BillingHelper billing = activeFlow.billing;
            int RESPONSE_CODE = -1012;
            Intent data = new Intent();
            data.putExtra( "RESPONSE_CODE", RESPONSE_CODE );
            int requestCode = 10001;
            int resultCode = -1;
            handled = billing.handleActivityResult( requestCode, resultCode, data );
        }
        return handled;
    }

    /**
     * Routes a real activity result to the active flow's billing helper; with no active flow it
     * returns false and nothing is handled.
     */
    public static synchronized boolean handlePurchasingResult( int requestCode, int resultCode,
            Intent data )
    {
        isDebugEnabled();
        new StringBuilder( "begin handlePurchasingResult(" ).append( requestCode ).append( ", " ).append( resultCode ).append( ", " ).append( data ).append( ")" );
        if ( null != activeFlow )
        {
            return activeFlow.billing.handleActivityResult( requestCode, resultCode, data );
        }
        else
        {
            return false;
        }
    }

    /**
     * Reports the state to the server first, then releases and notifies the listener, so the
     * caller's error arrives after the update ends whether it succeeded or not. When the update
     * callback passes true, the local pending record is cleared; otherwise it stays.
     */
    private void failWithError( int state, final ErrorCode errorCode, final String message  )
    {
        updateTransaction2( billing, Integer.valueOf(transaction.productId), transaction.transactionId, state, new UpdateCallback()
        {
            public void onUpdated( boolean queueForRetry )
            {
                if ( queueForRetry ) {
                    BillingHelper.clearPending(transaction.productId);
                }

                releaseFlow();
                ResponseSender.sendErrorWithMessage( listener, errorCode, message );
            }
        } );
    }

    /**
     * Sends the store signature and receipt to close the server transaction, then consumes the
     * purchase. purchase must be non-null, since its fields are read unconditionally; price,
     * micros and currency may each be null.
     */
    static void closeTransaction( BillingHelper billing, final int productId, final String transactionId, final Integer price, final Long priceAmountMicros, final String currencyCode, final Purchase purchase, boolean isRecovery, final ResponseListener listener )
    {
        isDebugEnabled();
        JSONObject params = new JSONObject();
        try
        {
            JSONObject iab = new JSONObject();
            iab.put( "signature", purchase.signature );
            iab.put( "receipt", purchase.receipt );
            // Each key is first set to JSONObject.NULL and overwritten only when a value is
            // present, so the key is always sent: a null price gives "platform_price": null, a
            // price of 120 gives 120.
            iab.put( "platform_price", JSONObject.NULL );
            if ( price != null )
            {
                iab.put( "platform_price", price.longValue() );
            }
            iab.put( "platform_price_amount_micros", JSONObject.NULL );
            if ( priceAmountMicros != null )
            {
                iab.put( "platform_price_amount_micros", priceAmountMicros.longValue() );
            }
            iab.put( "platform_currency_code", JSONObject.NULL );
            if ( currencyCode != null )
            {
                iab.put( "platform_currency_code", currencyCode );
            }
            params.put( "iab", iab );
            // The "recovery" key is added only for recovery closes and is otherwise absent rather
            // than false.
            if ( isRecovery ) {
                params.put( "recovery", true );
            }
        }
        catch ( JSONException e )
        {
            isDebugEnabled();
            new StringBuilder( "Can't happen!: purchase json=" ).append( purchase.receipt );
            ResponseSender.sendDefaultError( listener, "Can't build json object: " + e.getMessage() );
            return;
        }
        String jsonString = params.toString();
        BillingHelper.postClose( transactionId, jsonString , new ResponseListener()
        {
            @Override
            public void onSuccess( int responseCode, ResponseHeader[] headers, byte body[] )
            {
                isDebugEnabled();
                isDebugEnabled();
                // The local pending record is cleared as soon as the server accepts the close,
                // before consumption. The listener is notified only after consumePurchase calls
                // back, and it gets status 200 with the server body whatever the original response
                // code was.
                BillingHelper.clearPending( productId );
                consumePurchase( billing, purchase, new BillingHelper.ConsumeCallback(){
                    public void onConsumed() {
                        if ( listener != null ) {
                            listener.onSuccess( 200, new ResponseHeader[0], body );
                        }
                    }
                } );
            }

            public void onError( int responseCode, String errorCode, byte[] body )
            {
                String errorCode2 = ErrorResponses.extractErrorCode( errorCode, body );
                isDebugEnabled();
                new StringBuilder( "Error occured while closing transaction: (" ).append( responseCode ).append( ") " ).append( errorCode2 );
                // When the server says the transaction is already closed, cancelled or finished,
                // the record is cleared and the purchase consumed as on success, but the caller
                // still receives the error. Other errors leave both the pending record and the
                // purchase untouched.
                if ( isAlreadyConsumed( errorCode2 ) )
                {
                    isDebugEnabled();
                    BillingHelper.clearPending( productId );
                    consumePurchase( billing, purchase, new BillingHelper.ConsumeCallback()
                    {
                        public void onConsumed()
                        {
                            if ( listener != null )
                            {
                                listener.onError( responseCode, errorCode2, body );
                            }
                        }
                    } );
                }
                else if ( listener != null ) {
                    listener.onError( responseCode, errorCode2, body );
                }
            }

            @Override
            public int getRetryCount()
            {
                return listener != null ? listener.getRetryCount() : 0;
            }
        } );

    }

    /**
     * True unless errorCode equals the code of RECOVERABLE_ERROR or of RECOVERABLE_SERVER_ERROR.
     * String.equals returns false for a null argument, so a null errorCode gives true.
     */
    static boolean isRetryable( String errorCode )
    {
        return !ErrorCode.RECOVERABLE_ERROR.code.equals( errorCode ) && !ErrorCode.RECOVERABLE_SERVER_ERROR.code.equals( errorCode );
    }

    /**
     * True only for the three already-handled codes; a null errorCode gives false.
     */
    static boolean isAlreadyConsumed( String errorCode )
    {
        return ErrorCode.ALREADY_CLOSED.code.equals( errorCode ) || ErrorCode.ALREADY_CANCELLED.code.equals( errorCode ) || ErrorCode.ALREADY_FINISHED.code.equals( errorCode );
    }

    /**
     * The callback is invoked on every branch (success, result code 8, any other failure) and at
     * once when the consume request cannot be started, so callers always go on to notify their
     * listener.
     */
    static void consumePurchase( BillingHelper billing, final Purchase purchase, final BillingHelper.ConsumeCallback callback )
    {
        isDebugEnabled();
        (new StringBuilder( "consume(" )).append(purchase).append(")");
        boolean requested = billing.consume( purchase, new ConsumeListener()
        {
            public void onConsumeFinished( Purchase purchase, BillingResult result )
            {
                isDebugEnabled();
                new StringBuilder( "Consumption finished. Purchase: " ).append( purchase ).append( ", result: " ).append( result );
                // All three outcomes call onConsumed; they differ only in which debug branch runs.
                if ( result.isSuccess() )
                {
                    isDebugEnabled();
                    callback.onConsumed();
                }
                else if ( result.response == 8 )
                {
                    isDebugEnabled();
                    callback.onConsumed();
                }
                else
                {
                    isDebugEnabled();
                    callback.onConsumed();
                }
            }
            
        } );
        if ( !requested )
        {
            isDebugEnabled();
            callback.onConsumed();
        }
    }

    /**
     * Turns the server state update into a boolean callback: true on success or when the server
     * reports the transaction already closed, cancelled or finished, false for any other error.
     * getRetryCount returns 0, so this request gets no retries.
     */
    static void updateTransaction2( BillingHelper billing, final Integer productId, final String transactionId, final int state, final UpdateCallback callback)
    {
        isDebugEnabled();
        (new StringBuilder( "calling updateTransaction(" )).append(productId).append(", ").append(transactionId).append(", ").append(state).append(")");
        BillingHelper.updateTransaction( productId.intValue(), transactionId, state, new ResponseListener()
        {
            public void onSuccess( int responseCode, ResponseHeader headers[], byte body[] )
            {
                isDebugEnabled();
                new StringBuilder( "updateTransaction(" ).append( state ).append( ") successed" );
                callback.onUpdated( true );
            }

            public void onError( int responseCode, String error, byte body[] )
            {
                String errorCode = ErrorResponses.extractErrorCode( error, body );
                isDebugEnabled();
                new StringBuilder( "updateTransaction(" ).append( state ).append( ") failed: (" ).append( responseCode ).append( ", " )
                        .append( errorCode ).append( ")" );
                if ( isAlreadyConsumed( errorCode ) )
                {
                    callback.onUpdated( true );
                }
                else
                {
                    callback.onUpdated( false );
                }
            }

            public int getRetryCount()
            {
                return 0;
            }
        } );
    }

    /**
     * Takes the single flow slot. A null flow, as runRecoveryProcess passes, still sets
     * purchaseActive and so blocks other flows while leaving activeFlow null. recoveryStarted is
     * reset so the new flow's watchdog starts unclaimed.
     */
    private static synchronized boolean acquireFlow( PurchaseFlow flow )
    {
        if ( purchaseActive )
        {
            isDebugEnabled();
            return false;
        }
        isDebugEnabled();
        purchaseActive = true;
        activeFlow = flow;
        recoveryStarted = false;
        return true;
    }

    /**
     * Frees the slot and finishes the purchasing activity if launchPurchase stored one. A later
     * call on an idle slot only clears fields that are already cleared.
     */
    static synchronized void releaseFlow()
    {
        isDebugEnabled();
        purchaseActive = false;
        activeFlow = null;
        if ( launchActivity != null )
        {
            launchActivity.finish();
            launchActivity = null;
        }
    }

    /**
     * Test-and-set under the class lock: the first caller for a flow gets true, and every later
     * caller gets false until acquireFlow resets the flag.
     */
    public static synchronized boolean claimRecoveryLock()
    {
        if ( recoveryStarted )
        {
            isDebugEnabled();
            return false;
        }
        else
        {
            isDebugEnabled();
            recoveryStarted = true;
            return true;
        }
    }

    /**
     * Synchronized so the watchdog thread reads the value last written under the class lock.
     */
    static synchronized boolean isRecoveryStarted()
    {
        return recoveryStarted;
    }

    /**
     * Matches locally saved pending transactions against purchases the store still holds, keeping
     * the flow slot with no activeFlow for the whole run. isRecovery picks one of two reporting
     * modes: report only, keeping pending records, or clear the records and include each server
     * response.
     */
    public static void runRecoveryProcess( final BillingHelper billing, final boolean isRecovery,
            final ResponseListener responseListener )
    {
        isDebugEnabled();
        new StringBuilder( "runRecoveryProcess(" ).append( isRecovery ).append( ")" );
        if ( !acquireFlow( null ) )
        {
            ResponseSender.sendErrorWithMessage( responseListener, ErrorCode.FLOW_ALREADY_RUNNING, null );
            return;
        }
        PaymentManager.setUp( new ResponseListener()
        {
            @Override
            public void onSuccess( int statusCode, ResponseHeader[] headers, byte[] body )
            {
                if ( billing.getHelper() == null )
                {
                    releaseFlow();
                    ResponseSender.sendErrorWithMessage( responseListener, ErrorCode.BILLING_UNAVAILABLE, null );
                    return;
                }
                // Pending transactions are loaded once, before the inventory query, and that list
                // is what the task loop below walks.
                final List<PendingTransaction> pendingTransactions = BillingHelper.loadTransactions();
                isDebugEnabled();
                // A false return means the query did not begin; that case releases the flow and
                // reports IAB_ERROR after this listener.
                if ( !billing.queryInventory( new InventoryListener()
                {
                    public void onInventoryQueried( BillingResult result, Inventory inventory )
                    {
                        isDebugEnabled();
                        // A failed inventory query ends the run before any task is built.
                        if ( result.isFailure() )
                        {
                            isDebugEnabled();
                            (new StringBuilder( "Failed to query inventory: " )).append(result);
                            releaseFlow();
                            ResponseSender.sendErrorWithMessage( responseListener,
                                    ErrorCode.IAB_ERROR, "Failed to query inventory: " + result.toString() );
                            return;
                        }
                        isDebugEnabled();
                        // The task chain is built and started inside a Runnable handed to
                        // SakashoSystem.post, not directly in the inventory callback.
                        SakashoSystem.post( new Runnable()
                        {
                            public void run()
                            {
                                isDebugEnabled();
                                (new StringBuilder( "recoverIncompletedTransactions(" )).append( isRecovery ).append( ")" );
                                RecoveryListener recoverListener = new RecoveryListener()
                                {
                                    public void onComplete( List<RecoveryTask> tasks )
                                    {
                                        isDebugEnabled();
                                        JSONArray succeeded = new JSONArray();
                                        JSONArray failed = new JSONArray();
                                        for ( RecoveryTask task : tasks )
                                        {
                                            // Tasks made for store SKUs with no saved transaction
                                            // have a null transaction and are skipped here, so
                                            // they appear in neither array.
                                            PendingTransaction transaction = task.transaction;
                                            if ( transaction == null )
                                                continue;
                                            if ( task.succeeded )
                                            {
                                                // In recovery mode the local record is kept and only
                                                // product ids are reported; otherwise the record is
                                                // cleared and the parsed server response is
                                                // attached.
                                                if ( isRecovery )
                                                {
                                                    isDebugEnabled();
                                                }
                                                else
                                                {
                                                    isDebugEnabled();
                                                    BillingHelper.clearPending( transaction.productId );
                                                }
                                                String responseJson = task.responseJson;
                                                if ( responseJson != null )
                                                {
                                                    try
                                                    {
                                                        JSONObject entry = new JSONObject();
                                                        entry.put( "product_id", transaction.productId );
                                                        if ( !isRecovery )
                                                        {
                                                            entry.put( "response", new JSONObject( responseJson ) );
                                                        }
                                                        succeeded.put( entry );
                                                    }
                                                    catch ( JSONException e )
                                                    {
                                                        isDebugEnabled();
                                                        new StringBuilder( "[SKIP] Can't put into successed json: product_id=" ).append( transaction.productId )
                                                                .append( ", platform_product_id=" ).append( task.getPlatformProductId() ).append( ", responseJson=" )
                                                                .append( responseJson );
                                                    }
                                                }
                                                else
                                                {
                                                    isDebugEnabled();
                                                    new StringBuilder( "responseJson is null: product_id=" ).append( transaction.productId );
                                                }
                                                // Succeeded tasks never fall through to the failed
                                                // list, even when their response could not be added.
                                                continue;
                                            }
                                            try
                                            {
                                                JSONObject entry = new JSONObject();
                                                entry.put( "product_id", transaction.productId );
                                                entry.put( "recovery_error_code", task.errorCode );
                                                failed.put( entry );
                                            }
                                            catch ( JSONException e )
                                            {
                                                isDebugEnabled();
                                                new StringBuilder( "[SKIP] Can't put into failed json: product_id=" ).append( transaction.productId )
                                                        .append( ", platform_product_id=" ).append( task.getPlatformProductId() ).append( ", error_code=" )
                                                        .append( task.errorCode );
                                            }
                                        }

                                        // Released before the reply, so the listener sees an idle
                                        // slot.
                                        releaseFlow();
                                        try
                                        {
                                            if ( responseListener != null )
                                            {
                                                JSONObject response = new JSONObject();
                                                if ( isRecovery )
                                                {
                                                    // tasks.size() counts every task passed in, skipped
                                                    // ones included, so a single orphan store SKU makes
                                                    // this true while recoverable_products stays empty.
                                                    response.put( "aborted_transaction_exists", tasks.size() > 0 );
                                                    response.put( "recoverable_products", succeeded );
                                                }
                                                else
                                                {
                                                    response.put( "success", succeeded );
                                                    response.put( "error", failed );
                                                }
                                                // The reply is always reported as status 200, with
                                                // the JSON encoded as UTF-8 for the body.
                                                responseListener.onSuccess( 200, new ResponseHeader[0], TextCodec.encodeUtf8( response.toString() ) );
                                            }
                                        }
                                        catch ( JSONException e )
                                        {
                                            isDebugEnabled();
                                            new StringBuilder( "Can't build response json: success = [ " ).append( succeeded ).append( " ], error = [ " )
                                                    .append( failed ).append( " ]" );
                                            ResponseSender.sendErrorWithMessage( responseListener, ErrorCode.INVALID_RESPONSE, null );
                                        }
                                    }
                                };
                                Purchase purchase;
                                RecoveryTask task = null;
                                // The owned SKUs are copied into a new set, so removing matched
                                // ones does not change the inventory's purchaseMap.
                                Set<String> skus = new HashSet<String>( new ArrayList<String>( inventory.purchaseMap.keySet() ) );
                                isDebugEnabled();
                                // Each pending transaction gets a task with the store purchase for
                                // its platform id, which is null if the store does not hold it.
                                // Each new task receives the one built before it, so the last one
                                // built holds the chain.
                                for ( PendingTransaction tx : pendingTransactions )
                                {
                                    purchase = inventory.getPurchase( tx.platformProductId );
                                    isDebugEnabled();
                                    (new StringBuilder( "Transaction: " )).append(tx).append(", purchase: ").append(purchase);
                                    task = new RecoveryTask( billing, isRecovery, tx, purchase, recoverListener, task );
                                    // Removing matched SKUs leaves only store purchases with no
                                    // saved transaction. Example: pending A and B with the store
                                    // holding B and C gives tasks for A, then B, then C with a
                                    // null transaction.
                                    skus.remove( tx.platformProductId );
                                }

                                isDebugEnabled();
                                for ( String sku : skus )
                                {
                                    purchase = inventory.getPurchase( sku );
                                    isDebugEnabled();
                                    (new StringBuilder( "SKU: " )).append(sku);
                                    task = new RecoveryTask( billing, isRecovery, null, purchase, recoverListener, task );
                                }
                                // With no pending transactions and no owned SKUs, no task exists,
                                // and onComplete is called directly with an empty list.
                                if ( task == null )
                                {
                                    recoverListener.onComplete( Collections.<RecoveryTask>emptyList() );
                                }
                                else
                                {
                                    // Only the last task built is run here.
                                    task.run();
                                }
                            }
                        }, true );
                    }
                } ) ) {
                    // Reached when the inventory query did not begin; the slot is freed and
                    // IAB_ERROR is reported.
                    releaseFlow();
                    ResponseSender.sendErrorWithMessage( responseListener, ErrorCode.IAB_ERROR, "Failed to begin querying inventory" );
                }
            }

            @Override
            public void onError( int statusCode, String error, byte[] body )
            {
                // Setup errors are forwarded unchanged after the slot is freed.
                releaseFlow();
                if ( responseListener != null )
                {
                    responseListener.onError( statusCode, error, body );
                }
            }

            @Override
            public int getRetryCount()
            {
                return responseListener != null ?
                        responseListener.getRetryCount() : 0;
            }
        } );
    }

    /**
     * Sets every flag to its idle value at class load and sets logTag to the simple class name,
     * "PurchaseFlow".
     */
    static
    {
        purchaseActive = false;
        recoveryStarted = false;
        activeFlow = null;
        launchActivity = null;
        logTag = PurchaseFlow.class.getSimpleName();
    }
}
