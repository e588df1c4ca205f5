/*
 * Manages in-app payments around one static PaymentManager instance: init replaces it, setUp binds
 * the billing service in posted work, and dispose unbinds and clears it. Product lists, purchases,
 * balances, lot boxes and history are built as server paths and sent through SakashoRequest with a
 * CookedResponseDelegate. Currency id 2 instead goes to BillingHelper or PurchaseFlow, 3 is
 * refused as unsupported, and ids of 100 and above are virtual currencies. Recovery first lists
 * products and, on success, hands over to PurchaseFlow. Methods that reach the helper need init to
 * have run first.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.List;

import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 課金関連全般管理
 */
public class PaymentManager {
    static String TAG = PaymentManager.class.getSimpleName();
    /**
     * The single live manager: init replaces it and dispose sets it to null. setUp, getHelper and
     * the public-key listener read it without a null check, so they need init to have run and
     * dispose not to have run since.
     */
    static PaymentManager instance;

    /**
     * Owned by this manager; dispose tears down its iabHelper and then sets this to null.
     */
    BillingHelper helper;
    /**
     * Becomes true only when setup finishes successfully, and after that setUp answers success at
     * once. A fresh instance from init starts false.
     */
    boolean isSetUp;

    /**
     * Creates the billing helper from the given context; only init calls this.
     */
    private PaymentManager(Context context) {
        SakashoSystem.isDebugEnabled();
        helper = new BillingHelper(context);
    }


    /**
     * ライブラリの初期化を行う。
     *
     * @param context コンテキスト
     * @return 常にtrue
     */
    public static boolean init(Context context) {
        // Flow state is reset and any previous instance disposed (its billing service unbound)
        // before the new instance replaces it.
        PurchaseFlow.reset();
        dispose();
        instance = new PaymentManager(context);
        return true;
    }

    /**
     * 受信した公開鍵を課金ヘルパーに設定するリスナーを生成する。
     */
    public static JsonCallbacks.JsonCallback createPublicKeyListener() {
        // Reads the public key from the received JSON, which may be null, and stores it on the
        // current instance's iabHelper. When that helper is null the key is dropped.
        return new JsonCallbacks.JsonCallback() {
            @Override
            public void accept(JSONObject json) throws JSONException {
                String publicKey = JsonHelper.getNullableString(json, "android_game_base64_encoded_public_key");
                SakashoSystem.isDebugEnabled();
                String tag = PaymentManager.TAG;
                new StringBuilder("Get app public key :").append(publicKey);

                BillingHelper helper = PaymentManager.instance.helper;
                SakashoSystem.isDebugEnabled();
                new StringBuilder("setIabPublicKey(").append(publicKey).append(")");
                if (helper.iabHelper != null)
                    helper.iabHelper.publicKey = publicKey;
            }

        };
    }

    /**
     * アプリ内課金のセットアップを行う。
     * セットアップ済みの場合はすぐに成功を返す。
     *
     * @param callback コールバック
     */
    public static void setUp(final ResponseListener callback) {
        // The manager is captured now, so the posted work keeps using it even if init replaces the
        // instance before the work runs.
        final PaymentManager manager = PaymentManager.instance;
        // If already set up, success is answered synchronously with status 200, no headers and the
        // empty JSON body, and nothing is posted.
        if (manager.isSetUp) {
            if (callback != null) {
                callback.onSuccess(200, new ResponseHeader[0], TextCodec.EMPTY_JSON_BYTES);
            }
            return;
        }
        // ライブラリの初期化。
        SakashoSystem.isDebugEnabled();
        // The setup itself runs later as posted work, so on this path every answer, success or
        // error, reaches callback after this method returns.
        SakashoSystem.post(new Runnable() {
            @Override
            public void run() {
                BillingHelper helper = manager.helper;
                // A helper disposed by a failed support check is not set up again: the retry gets
                // the same BILLING_SETUP_FAILED.
                if (helper.iabHelper != null && helper.iabHelper.disposed) {
                    ResponseSender.sendErrorWithMessage(callback, ErrorCode.BILLING_SETUP_FAILED, "Failed to setup IAB: IAB helper was disposed of");
                    return;
                }

                // The debug-build flag is copied to the helper's debugLog before binding.
                boolean debug = SakashoSystem.isDebugBuild();
                if (helper.iabHelper != null)
                {
                    InAppBillingHelper iab = helper.iabHelper;
                    iab.checkNotDisposed();
                    iab.debugLog = debug;
                }

                BillingHelper billing = manager.helper;
                // Turns the setup result into the callback. Success marks the manager set up and
                // answers 200 with the empty JSON body. Any other result sends
                // BILLING_SETUP_FAILED with the result text.
                final InAppBillingHelper.SetupFinishedListener listener = new InAppBillingHelper.SetupFinishedListener() {
                    @Override
                    public void onSetupFinished(BillingResult result) {
                        SakashoSystem.isDebugEnabled();
                        String tag = PaymentManager.TAG;
                        if (result.isSuccess()) {
                            manager.isSetUp = true;
                            if (callback != null) {
                                callback.onSuccess(200, new ResponseHeader[0], TextCodec.EMPTY_JSON_BYTES);
                            }
                        }
                        else {
                            SakashoSystem.isDebugEnabled();
                            tag = PaymentManager.TAG;
                            new StringBuilder("Problem setting up in-app billing: ").append(result);
                            ResponseSender.sendErrorWithMessage(callback, ErrorCode.BILLING_SETUP_FAILED, "Failed to setup IAB: " + result);
                        }
                    }
                };
                // Binding needs an iabHelper; without one the runnable ends here and callback gets
                // no answer.
                if (billing.iabHelper != null)
                {
                    final InAppBillingHelper iab = billing.iabHelper;
                    iab.checkNotDisposed();
                    // This exception is thrown inside the posted runnable, not to the caller of
                    // setUp.
                    if (iab.setupDone) throw new IllegalStateException("IAB helper is already set up.");

                    // 課金サービスに接続したら課金のサポート状況を確認し、結果をリスナーに通知する
                    iab.serviceConnection = new ServiceConnection() {
                        @Override
                        public void onServiceDisconnected(ComponentName name) {
                            iab.service = null;
                        }

                        @Override
                        public void onServiceConnected(ComponentName name, IBinder service) {
                            // The bound service is kept on the helper for later billing calls, and
                            // onServiceDisconnected clears it again.
                            iab.service = com.android.vending.billing.IInAppBillingService.Stub.asInterface(service);
                            String packageName = iab.context.getPackageName();
                            try {
                                // Any nonzero answer counts as a failure. The listener gets that
                                // code first, and only then is the helper marked disposed.
                                int response = iab.checkBillingSupported(packageName);
                                if (response != 0) {
                                    if (listener != null) listener.onSetupFinished(new BillingResult(response, "Error checking for billing v3 support."));
                                    iab.disposed = true;
                                    return;
                                }
                                // setupDone is set before the listener runs, so callback code that
                                // starts billing already sees a set-up helper.
                                iab.setupDone = true;
                                if (listener != null) listener.onSetupFinished(new BillingResult(0, "Setup successful."));
                            }
                            catch (RemoteException e) {
                                // Unlike a nonzero answer, a RemoteException leaves the helper
                                // neither disposed nor set up.
                                if (listener != null) listener.onSetupFinished(new BillingResult(-1001, "RemoteException while setting up in-app billing."));
                            }
                        }
                    };

                    // The intent is pinned to the package com.android.vending, and the package
                    // manager is asked whether any service answers it before binding.
                    Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                    serviceIntent.setPackage("com.android.vending");
                    List<ResolveInfo> intentServices = iab.context.getPackageManager().queryIntentServices(serviceIntent, 0);
                    // When no service matches, the listener gets result code 3 and no binding is
                    // attempted.
                    if ((intentServices == null) || (intentServices.isEmpty()))
                    {
                        if (listener != null) listener.onSetupFinished(new BillingResult(3, "Billing service unavailable on device."));
                    }
                    else
                    {
                        // The outcome arrives only through onServiceConnected.
                        iab.context.bindService(serviceIntent, iab.serviceConnection, Context.BIND_AUTO_CREATE);
                    }
                }
            }
        });
    }

    /**
     * Throws NullPointerException when init has not run or dispose has cleared the instance.
     */
    static BillingHelper getHelper() {
        return PaymentManager.instance.helper;
    }


    /**
     * 商品一覧を取得する
     *
     * @param currencyId 通貨ID
     * @param label ラベル (nullなら指定なし)
     * @param productType 商品区分
     * @param masterGroupName マスタグループ名 (商品区分3の場合のみ指定)
     * @param page ページ
     * @param ipp ページあたりの件数
     * @param callback コールバック
     */
    public static void getProducts(final int currencyId,
                                   final Integer label,
                                   final int productType,
                                   final String masterGroupName,
                                   final int page,
                                   final int ipp,
                                   final ResponseListener callback)
    {
        // Currency checks come first: 0 is an invalid argument and 3 is unsupported, and neither
        // sends anything.
        if (currencyId == 0) {
            ResponseSender.sendErrorWithMessage(callback, ErrorCode.INVALID_ARGUMENT, "currencyId not specified");
            return;
        }
        if (currencyId == 3) {
            ResponseSender.sendErrorWithMessage(callback, ErrorCode.UNSUPPORTED_CURRENCY, null);
            return;
        }

        // construct request
        SakashoRequest request;

        // Example: currencyId 2, null label, type 1, page 1 and ipp 20 give
        // "/v2/payment/products?page=1&ipp=20&currency_id=3&type=1".
        StringBuilder sb = new StringBuilder();
        sb.append("/v2/payment/").append("products");
        sb.append("?page=").append(page);
        sb.append("&ipp=").append(ipp);

        // 通貨ID 2 はサーバへは 3 として送る
        int effectiveCurrencyId = (currencyId == 2) ? 3 : currencyId;
        sb.append("&currency_id=").append(effectiveCurrencyId);
        // A null label leaves the parameter out; recovery passes 1 or null here.
        if (label != null)
        {
            sb.append("&label=").append(label);
        }

        // masterGroupName is allowed only with product type 3. This check runs after the path is
        // partly built but before anything is sent.
        if (masterGroupName != null && productType != 3) {
            ResponseSender.sendErrorWithMessage(callback, ErrorCode.INVALID_ARGUMENT, "Unsupported productType with masterGroupName: " + productType);
            return;
        }
        // Types 0 to 2 just add the type, type 3 also needs a group name, and any other type is
        // refused with its value in the message.
        switch (productType) {
            case 0:
            case 1:
            case 2: {
                sb.append("&type=").append(productType);
                break;
            }

            // Type 3 needs a masterGroupName that passes ArgValidator.validateString; the name is
            // URL-encoded into the query.
            case 3: {
				// validate
				try {
					ArgValidator.validateString(masterGroupName);
				}
				catch (IllegalArgumentException e) {
					ResponseSender.sendErrorWithMessage(callback, ErrorCode.INVALID_ARGUMENT, "masterGroupName required");
					return;
				}

                sb.append("&type=").append(productType).append("&master_group_name=").append(EncodingUtils.urlEncode(masterGroupName));
                break;
            }

            default: {
                ResponseSender.sendErrorWithMessage(callback, ErrorCode.INVALID_ARGUMENT, "Unsupported productType: " + productType);
                return;
            }
        }

        // For currency 2, the built path, which carries currency_id=3, goes to
        // BillingHelper.requestProducts with a BillingProductsDelegate instead of a plain
        // SakashoRequest.
        if (currencyId == 2) {
            // branch to Google Play API
            BillingHelper.requestProducts(sb.toString(), new BillingProductsDelegate(callback));
            return;
        }

        // construct request
        request = new SakashoRequest();
        request.apiPath = sb.toString();
        request.send(new CookedResponseDelegate(callback));
    }


    /**
     * 指定された商品を購入する。
     * 通貨ID 2 の場合は課金ヘルパーで購入し、100以上の場合は仮想通貨で購入する。
     *
     * @param productId 商品ID
     * @param quantity 購入数
     * @param clientVirtualCurrencyId 通貨ID
     * @param listener コールバック
     */
    public static void currencyPurchase(final int productId,
                                        final int quantity,
                                        final int clientVirtualCurrencyId,
                                        final ResponseListener listener)
    {
        // All branches run as posted work, so results, including argument errors, reach the
        // listener asynchronously.
        SakashoSystem.post(new Runnable(){
            @Override
            public void run() {
                CurrencyPurchaseRequest purchase;
                // Branches on currency id: 2 starts a billing purchase and 3 is unsupported. Ids
                // of 100 and above buy with virtual currency, and every other id, such as 0, 1, 4
                // to 99 or a negative, is unsupported.
                if (clientVirtualCurrencyId == 2)
                {
                    if (quantity != 1) // 数量は一度に１のみ指定可
                    {
                        ResponseSender.sendErrorWithMessage(listener, ErrorCode.INVALID_ARGUMENT, null);
                        return;
                    }
                    // The billing purchase flow takes over from here and answers the listener.
                    PurchaseFlow.startPurchase(PaymentManager.getHelper(), productId, quantity, listener);
                }
                else if (clientVirtualCurrencyId == 3)
                {
                    ResponseSender.sendErrorWithMessage(listener, ErrorCode.UNSUPPORTED_CURRENCY, null);
                }
                else if (clientVirtualCurrencyId >= 100)
                {
                    purchase = new CurrencyPurchaseRequest(productId, quantity, clientVirtualCurrencyId, listener);
                    SakashoSystem.isDebugEnabled();
                    new StringBuilder("currencyPurchase(").append(purchase.productId).append(", ").append(purchase.quantity).append(", ").append(purchase.clientVirtualCurrencyId).append(")");

                    // Example: product 10, quantity 2 and currency 101 give a body with product_id
                    // 10, quantity 2 and client_virtual_currency_id 101, sent to
                    // /v2/virtual_currency with httpMethod 1.
                    JSONObject json = new JSONObject();
                    try {
                        json.put("product_id", purchase.productId);
                        json.put("quantity", purchase.quantity);
                        json.put("client_virtual_currency_id", purchase.clientVirtualCurrencyId);
                    }
                    catch (JSONException e) {
                        // A failure while building the JSON goes to the callback as a default
                        // error carrying the exception message.
                        ResponseSender.sendDefaultError(purchase.callback, e.getMessage());
                        return;
                    }

                    SakashoRequest request = new SakashoRequest();
                    request.apiPath = "/v2/virtual_currency";
                    request.httpMethod = 1;
                    request.requestBody = new CookedRequestBody(json.toString());

                    request.send(new CookedResponseDelegate(purchase.callback));
                }
                else
                {
                    ResponseSender.sendErrorWithMessage(listener, ErrorCode.UNSUPPORTED_CURRENCY, null);
                }
            }
        });
    }


    /**
     * プレイヤー保存データとともに、指定された商品を仮想通貨で購入する。
     *
     * @param isPost trueならPOST、falseならPATCHで送信する
     */
    public static void currencyPurchaseWithData(final int productId, final int quantity, final int clientVirtualCurrencyId, final String[] playerSavedDataKeys, final String playerSavedData, final boolean isPost, final ResponseListener callback)
    {
        // Posted like currencyPurchase, so every error below reaches callback asynchronously.
        SakashoSystem.post(new Runnable(){
            @Override
            public void run() {
                // Only ids of 100 and above are accepted here; 2 and 3 get INVALID_ARGUMENT rather
                // than UNSUPPORTED_CURRENCY.
                if (clientVirtualCurrencyId < 100) {
                    ResponseSender.sendErrorWithMessage(callback, ErrorCode.INVALID_ARGUMENT, null);
                    return;
                }

                CurrencyPurchaseRequest purchase = new CurrencyPurchaseRequest(productId, quantity, clientVirtualCurrencyId, callback);

                // validate
                try {
                    // Keys are checked only after the currency, so a bad currency is reported
                    // ahead of bad keys.
                    ArgValidator.validateStringArray(playerSavedDataKeys);
                } catch (IllegalArgumentException e) {
                    ResponseSender.sendErrorWithMessage(purchase.callback, ErrorCode.INVALID_ARGUMENT, null);
                    return;
                }

                SakashoSystem.isDebugEnabled();
                new StringBuilder("currencyPurchase(").append(purchase.productId).append(", ").append(purchase.quantity).append(", ").append(purchase.clientVirtualCurrencyId).append(")");

                JSONObject playerSavedDataJson = null;
                try {
                    // playerSavedData must parse as a JSON object; otherwise INVALID_JSON is sent
                    // and no request is made.
                    playerSavedDataJson = new JSONObject(playerSavedData);
                } catch (JSONException e) {
                    ResponseSender.sendErrorWithMessage(purchase.callback, ErrorCode.INVALID_JSON, null);
                    return;
                }

                JSONObject json = new JSONObject();
                try {
                    json.put("product_id", purchase.productId);
                    json.put("quantity", purchase.quantity);
                    json.put("client_virtual_currency_id", purchase.clientVirtualCurrencyId);
                    // The saved data is nested as a JSON object, not as a string.
                    json.put("player_saved_data", playerSavedDataJson);
                }
                catch (JSONException e) {
                    ResponseSender.sendDefaultError(purchase.callback, e.getMessage());
                    return;
                }

                // The keys, each URL-encoded and joined with commas, form the last path segment
                // before the dont_delete=true query.
                String joinedKeys = EncodingUtils.joinUrlEncoded(playerSavedDataKeys, ",");

                StringBuilder sb = new StringBuilder();
                sb.append("/v2/virtual_currency/").append(joinedKeys);
                sb.append("?dont_delete=true");

                SakashoRequest request = new SakashoRequest();
                request.apiPath = sb.toString();
                // isPost selects httpMethod 1, and otherwise 4 is used; the body is the same
                // either way.
                request.httpMethod = isPost ? 1 : 4;
                request.requestBody = new CookedRequestBody(json.toString());

                request.send(new CookedResponseDelegate(purchase.callback));

            }
        });
    }

	/**
	 * くじ商品のボックスマスタを取得する
	 *
	 * @param productId 商品ID
	 * @param boxNo ボックスの回数
	 * @param callback コールバック
	 */
	public static void getBoxMaster(final int productId,
										final int boxNo,
										final ResponseListener callback
	) {
		// construct request
		StringBuilder sb = new StringBuilder();
		// Example: product 5 and box 2 give /v1/payment/lot_products/5/box_master?round=2.
		sb.append("/v1/payment/").append("lot_products/")
			.append(productId).append("/box_master");
		sb.append("?round=").append(boxNo);

		SakashoRequest request = new SakashoRequest();
		request.apiPath = sb.toString();

		// go
		request.send(new CookedResponseDelegate(callback));
	}

	/**
	 * プレイヤーのボックス状態を取得する
	 *
	 * @param productId 商品ID
	 * @param callback コールバック
	 */
	public static void getPlayerBox(final int productId,
									   final ResponseListener callback
	) {
		// construct request
		StringBuilder sb = new StringBuilder();
		// Example: product 5 gives /v1/payment/lot_products/5/player_box.
		sb.append("/v1/payment/").append("lot_products/")
			.append(productId).append("/player_box");

		SakashoRequest request = new SakashoRequest();
		request.apiPath = sb.toString();

		// go
		request.send(new CookedResponseDelegate(callback));
	}

	/**
	 * プレイヤーのボックスを次へ進める
	 *
	 * @param productId 商品ID
	 * @param callback コールバック
	 */
	public static void upgradePlayerBox(final int productId,
										final ResponseListener callback
	) {
		// construct request
		StringBuilder sb = new StringBuilder();
		sb.append("/v1/payment/").append("lot_products/")
			.append(productId).append("/player_box/upgrade");

		SakashoRequest request = new SakashoRequest();
		request.apiPath = sb.toString();
		// Same path as getPlayerBox plus /upgrade, sent with httpMethod 2 and no body.
		request.httpMethod = 2;

		// go
		request.send(new CookedResponseDelegate(callback));
	}


    /**
     * プレイヤの仮想通貨の所持数を取得
     *
     * @param clientVirtualCurrencyIds 仮想通貨のIDの配列
     */
    public static void getVirtualCurrencyBalances(final int[] clientVirtualCurrencyIds, final ResponseListener callback) {
        // validate
        try {
            // An id array that ArgValidator rejects gets INVALID_ARGUMENT, and no request is sent.
            ArgValidator.validateIntArray(clientVirtualCurrencyIds);
        }
        catch (IllegalArgumentException e) {
            ResponseSender.sendErrorWithMessage(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        // construct request
        StringBuilder sb = new StringBuilder();
        sb.append("/v2/virtual_currency/balances/");
        // Ids are joined with commas in array order, so [101, 102] gives
        // /v2/virtual_currency/balances/101,102.
        for (int i = 0; i < clientVirtualCurrencyIds.length; i++) {
            if (i > 0) sb.append(',');
            sb.append(clientVirtualCurrencyIds[i]);
        }

        SakashoRequest request = new SakashoRequest();
        request.apiPath = sb.toString();

        // go
        request.send(new CookedResponseDelegate(callback));
    }

    /**
     * Normal recovery: the time limit applies and no payment detail label is sent.
     */
    public static void recover(final ResponseListener callback) {
        runRecoveryProcess(false, false, callback);
    }


    /**
     * Recovery runs in two steps: a product listing request, then PurchaseFlow.runRecoveryProcess,
     * posted with the same time-limit flag, only if the listing succeeds. doGetPlayerPaymentDetail
     * changes only the listing request.
     */
    private static void runRecoveryProcess(final boolean ignoreTimeLimit, final boolean doGetPlayerPaymentDetail, final ResponseListener callback)
    {
        SakashoSystem.isDebugEnabled();
        new StringBuilder("runRecoveryProcess(").append(ignoreTimeLimit).append(", ").append(doGetPlayerPaymentDetail).append(")");
        // Recovery first lists products with currency 99 when the time limit is ignored and 98
        // otherwise. Label 1 is sent only when payment details are requested, with type 1, page 1
        // and ipp 0. Example: "/v2/payment/products?page=1&ipp=0&currency_id=98&type=1".
        getProducts(
                ignoreTimeLimit ? 99 : 98,
                doGetPlayerPaymentDetail ? Integer.valueOf(1) : null,
                1, null,
                1, 0, new ResponseListener(){
                    // The listing body is ignored; success only gates the posted PurchaseFlow
                    // recovery, which answers callback.
                    @Override
                    public void onSuccess(int statusCode, ResponseHeader[] headers, byte[] body) {
                        SakashoSystem.post(new Runnable(){
                            @Override
                            public void run() {
                                PurchaseFlow.runRecoveryProcess(PaymentManager.getHelper(), ignoreTimeLimit, callback);
                            }
                        });
                    }

                    // A listing error ends recovery and is passed on unchanged when callback is
                    // not null.
                    @Override
                    public void onError(int statusCode, String errorCode, byte[] body) {
                        if (callback != null)
                        {
                            callback.onError(statusCode, errorCode, body);
                        }
                    }

                    // Retries follow callback's retry count, or 0 when there is no callback.
                    @Override
                    public int getRetryCount() {
                        return callback != null ? callback.getRetryCount() : 0;
                    }
                });
    }

    /**
     * 課金ヘルパーで文字列を検証する
     *
     * @param receiptSignature 検証する文字列
     * @return 検証結果
     */
    public static boolean verifySignature(String receiptSignature) {
        // Delegates to BillingHelper.verifySignature and returns its result unchanged.
        return BillingHelper.verifySignature(receiptSignature);
    }

    /**
     * Tears down in order: clears setupDone, unbinds the service connection while the context is
     * still set, and marks the helper disposed. It then drops the helper's references and clears
     * helper and instance. With no instance it does nothing, so a second call has no effect.
     */
    public static void dispose() {
        if (PaymentManager.instance != null) {
            PaymentManager manager = PaymentManager.instance;
            SakashoSystem.isDebugEnabled();

            if (manager.helper != null) {
                BillingHelper helper = manager.helper;

                InAppBillingHelper iab = helper.iabHelper;
                if (iab != null) {
                    iab.setupDone = false;
                    // A connection exists only once setUp has reached binding, so otherwise the
                    // unbind is skipped.
                    if (iab.serviceConnection != null && iab.context != null) iab.context.unbindService(iab.serviceConnection);
                    iab.disposed = true;
                    iab.context = null;
                    iab.serviceConnection = null;
                    iab.service = null;
                    iab.purchaseListener = null;
                    helper.iabHelper = null;
                }

                manager.helper = null;
            }

            PaymentManager.instance = null;
        }
    }

    /**
     * グループごとの購入済み数を取得
     *
     * @param groupKeys 商品グループのIDの配列
     */
    public static void getBoughtQuantityByGroup(final int[] groupKeys, final ResponseListener callback) {
        // validate
        try {
            ArgValidator.validateIntArray(groupKeys);
        }
        catch (IllegalArgumentException e) {
            ResponseSender.sendErrorWithMessage(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        // construct request
        StringBuilder sb = new StringBuilder();
        // Example: group keys [1, 2] joined by TextCodec.joinInts give
        // /v2/payment/products_bought_quantity_by_group/1,2.
        sb.append("/v2/payment/").append("products_bought_quantity_by_group");
        sb.append("/").append(TextCodec.joinInts(groupKeys, ","));

        SakashoRequest request = new SakashoRequest();
        request.apiPath = sb.toString();

        // go
        request.send(new CookedResponseDelegate(callback));
    }

    /**
     * Recovery that ignores the time limit, so products are listed with currency 99.
     */
    public static void recoverForced(final ResponseListener callback) {
        runRecoveryProcess(true, false, callback);
    }

    /**
     * Recovery that keeps the time limit but sends label 1 with the product listing.
     */
    public static void recoverWithFlag(final ResponseListener callback) {
        runRecoveryProcess(false, true, callback);
    }

    /**
     * 購入履歴を取得する
     * @param cursor 取得位置を示すカーソル
     */
    public static void getPaymentHistory(final String cursor, final ResponseListener callback)
    {
        // construct request
        StringBuilder sb = new StringBuilder();
        sb.append("/v2/payment");
        // The cursor is URL-encoded into the query.
        sb.append("?cursor=").append(EncodingUtils.urlEncode(cursor));

        SakashoRequest request = new SakashoRequest();
        request.apiPath = sb.toString();
        request.httpMethod = 0;

        // go
        request.send(new CookedResponseDelegate(callback));
    }
}
