/*
 * Rewrites a successful product list on its way to the caller. It parses the body, collects the
 * distinct non-blank platform product ids and sets up billing through PaymentManager. It then asks
 * Play for those ids and writes the prices into the parsed JSON before encoding it again. Every
 * failure along that chain forwards the server's status, headers and untouched body, so a caller
 * must accept products without the platform fields.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.InAppBilling.SkuDetailsListener;

/**
 * Receives the payment server's Google Play product list and adds Play's own price to each
 * product that has a platform_product_id: "platform_price" (whole units),
 * "platform_price_amount_micros" and "platform_currency_code", the names a close request uses.
 * When billing cannot be set up or the prices cannot be read, the server's list is passed on
 * unchanged; errors are passed on as they are.
 */
public class BillingProductsDelegate implements ResponseListener {
    private final ResponseListener listener;

    public BillingProductsDelegate(ResponseListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSuccess(final int status, final ResponseHeader[] headers, final byte[] body) {
        final JSONObject json;
        final JSONArray products;
        try {
            json = new JSONObject(TextCodec.decodeUtf8(body));
            // optJSONArray gives null when "products" is missing or not an array; the loop then
            // collects nothing and the body is forwarded below.
            products = json.optJSONArray("products");
        } catch (JSONException e) {
            forward(status, headers, body);
            return;
        } catch (NullPointerException e) {
            forward(status, headers, body);
            return;
        }
        final ArrayList<String> skus = new ArrayList<String>();
        for (int i = 0; products != null && i < products.length(); i++) {
            JSONObject product = products.optJSONObject(i);
            String sku = product != null ? JsonHelper.getStringOrDefault(product, "platform_product_id", null) : null;
            // Ids are trimmed only for the blank test and kept as sent, and each is queried once:
            // ["a", " ", "a", "b"] gives [a, b].
            if (sku != null && sku.trim().length() > 0 && !skus.contains(sku)) {
                skus.add(sku);
            }
        }
        if (skus.isEmpty() || PaymentManager.instance == null) {
            forward(status, headers, body);
            return;
        }

        // The outer status, headers and body are captured, so every path through the callbacks
        // forwards the server's response and never setUp's.
        PaymentManager.setUp(new ResponseListener() {
            @Override
            public void onSuccess(int setUpStatus, ResponseHeader[] setUpHeaders, byte[] setUpBody) {
                BillingHelper billing = PaymentManager.getHelper();
                // A false from querySkuDetails means its listener will not run, so the body is
                // forwarded here; otherwise only the listener forwards.
                if (billing == null || !billing.querySkuDetails(skus, new SkuDetailsListener() {
                    @Override
                    public void onSkuDetailsQueried(BillingResult result, Map<String, SkuDetails> details) {
                        if (result.isFailure()) {
                            forward(status, headers, body);
                            return;
                        }
                        try {
                            // The product objects belong to json, so put changes json in place and
                            // the text encoded at the end carries the prices.
                            for (int i = 0; i < products.length(); i++) {
                                JSONObject product = products.optJSONObject(i);
                                SkuDetails detail = product != null
                                        ? details.get(JsonHelper.getStringOrDefault(product, "platform_product_id", null)) : null;
                                // Products that are not objects or whose id has no details stay
                                // unchanged.
                                if (detail != null) {
                                    product.put("platform_price", BillingHelper.toPrice(detail));
                                    // Example: 1,200,000,000 micros give platform_price 1200 next
                                    // to the full micros value.
                                    product.put("platform_price_amount_micros", detail.priceAmountMicros);
                                    product.put("platform_currency_code", detail.currencyCode);
                                }
                            }
                        } catch (JSONException e) {
                            // A failed put drops every price already added, since the original
                            // body is sent.
                            forward(status, headers, body);
                            return;
                        }
                        forward(status, headers, TextCodec.encodeUtf8(json.toString()));
                    }
                })) {
                    forward(status, headers, body);
                }
            }

            @Override
            public void onError(int setUpStatus, String reason, byte[] setUpBody) {
                forward(status, headers, body);
            }

            @Override
            public int getRetryCount() {
                // setUp gets the retry count of the wrapped listener.
                return BillingProductsDelegate.this.getRetryCount();
            }
        });
    }

    private void forward(int status, ResponseHeader[] headers, byte[] body) {
        if (listener != null) {
            listener.onSuccess(status, headers, body);
        }
    }

    @Override
    public void onError(int status, String reason, byte[] body) {
        if (listener != null) {
            listener.onError(status, reason, body);
        }
    }

    @Override
    public int getRetryCount() {
        return listener != null ? listener.getRetryCount() : 0;
    }
}
