// Stand-in for Google Play's billing service (the Play Store's service bound with action com.android.vending.billing.InAppBillingService.BIND): answers unpaid unless a test's own call switches it to paid.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Billing v3 for one-time products. Billing is supported, every requested SKU has a price
 * (120 JPY), nothing is owned, and the purchase screen ({@link BuyActivityStandIn}) ends as
 * cancelled by the user (RESULT_CANCELED, RESPONSE_CODE 1). Only {@link #setPaidForTest} makes
 * the screen buy instead: the purchase is then owned, signed with the stand-in's own RSA key
 * ({@link #publicKeyForTest}), listed by getPurchases until consumed.
 */
public class BillingServiceStandIn extends Service {
    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    static final String EXTRA_PACKAGE = "packageName";
    static final String EXTRA_SKU = "sku";
    static final String EXTRA_PAYLOAD = "developerPayload";
    private static final long PRICE_AMOUNT_MICROS = 120000000L;
    private static final String CURRENCY = "JPY";

    private static volatile boolean paid;
    /** Owned purchases by SKU: purchase data JSON and its signature. */
    private static final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
    private static KeyPair keys;
    private static int orders;

    /** Test use only: true makes the purchase screen buy, false (the default) cancel. */
    public static void setPaidForTest(boolean answerPaid) {
        paid = answerPaid;
    }

    /** Test use only: the Base64 X.509 public key that verifies this stand-in's signatures. */
    public static synchronized String publicKeyForTest() {
        return Base64.encodeToString(keys().getPublic().getEncoded(), Base64.NO_WRAP);
    }

    static boolean isPaid() {
        return paid;
    }

    /** Makes the SKU owned; returns its purchase data and signature. */
    static synchronized String[] buy(String packageName, String sku, String developerPayload) {
        JSONObject data = new JSONObject();
        try {
            data.put("orderId", "standin." + (++orders));
            data.put("packageName", packageName);
            data.put("productId", sku);
            data.put("purchaseTime", System.currentTimeMillis());
            data.put("purchaseState", 0);
            data.put("developerPayload", developerPayload);
            data.put("purchaseToken", UUID.randomUUID().toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        String text = data.toString();
        String[] purchase = {text, sign(text)};
        owned.put(sku, purchase);
        return purchase;
    }

    private static KeyPair keys() {
        if (keys == null) {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                keys = generator.generateKeyPair();
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
        return keys;
    }

    private static String sign(String text) {
        try {
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(keys().getPrivate());
            signer.update(text.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Only "inapp" counts as supported, so subscriptions ("subs") are refused, which Google Play's
     * service accepts.
     */
    private static boolean supported(int apiVersion, String type) {
        return apiVersion >= 3 && "inapp".equals(type);
    }

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return supported(apiVersion, type) ? 0 : 3;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            Bundle answer = new Bundle();
            ArrayList<String> skus = skusBundle != null ? skusBundle.getStringArrayList("ITEM_ID_LIST") : null;
            if (!supported(apiVersion, type) || skus == null) {
                answer.putInt("RESPONSE_CODE", 5);
                return answer;
            }
            // Every SKU gets the same fixed price, with its id as title and description, and there
            // is no cap on how many are asked at once; Google Play uses console prices and limits
            // the list.
            ArrayList<String> details = new ArrayList<String>();
            for (String sku : skus) {
                JSONObject detail = new JSONObject();
                try {
                    detail.put("productId", sku);
                    detail.put("type", type);
                    detail.put("price", "\u00a5" + PRICE_AMOUNT_MICROS / 1000000L);
                    detail.put("price_amount_micros", PRICE_AMOUNT_MICROS);
                    detail.put("price_currency_code", CURRENCY);
                    detail.put("title", sku);
                    detail.put("description", sku);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                details.add(detail.toString());
            }
            answer.putInt("RESPONSE_CODE", 0);
            answer.putStringArrayList("DETAILS_LIST", details);
            return answer;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle answer = new Bundle();
            if (!supported(apiVersion, type)) {
                answer.putInt("RESPONSE_CODE", 5);
                return answer;
            }
            synchronized (BillingServiceStandIn.class) {
                if (owned.containsKey(sku)) {
                    answer.putInt("RESPONSE_CODE", 7);
                    return answer;
                }
            }
            Intent screen = new Intent(BillingServiceStandIn.this, BuyActivityStandIn.class)
                    .putExtra(EXTRA_PACKAGE, packageName)
                    .putExtra(EXTRA_SKU, sku)
                    .putExtra(EXTRA_PAYLOAD, developerPayload);
            answer.putInt("RESPONSE_CODE", 0);
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(BillingServiceStandIn.this, 0, screen,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            return answer;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle answer = new Bundle();
            if (!supported(apiVersion, type)) {
                answer.putInt("RESPONSE_CODE", 5);
                return answer;
            }
            ArrayList<String> skus = new ArrayList<String>();
            ArrayList<String> data = new ArrayList<String>();
            ArrayList<String> signatures = new ArrayList<String>();
            synchronized (BillingServiceStandIn.class) {
                for (Map.Entry<String, String[]> purchase : owned.entrySet()) {
                    skus.add(purchase.getKey());
                    data.add(purchase.getValue()[0]);
                    signatures.add(purchase.getValue()[1]);
                }
            }
            answer.putInt("RESPONSE_CODE", 0);
            answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return answer;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            synchronized (BillingServiceStandIn.class) {
                for (Iterator<String[]> it = owned.values().iterator(); it.hasNext(); ) {
                    try {
                        if (new JSONObject(it.next()[0]).optString("purchaseToken").equals(purchaseToken)) {
                            it.remove();
                            return 0;
                        }
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
            return 8;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
