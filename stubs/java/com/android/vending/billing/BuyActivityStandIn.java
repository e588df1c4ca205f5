// Stand-in for Google Play's purchase screen (the activity behind the billing service's BUY_INTENT): cancels as the user would, unless a test switched BillingServiceStandIn to paid.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Answers at once and finishes: RESULT_CANCELED with RESPONSE_CODE 1 (cancelled by the user), or,
 * after BillingServiceStandIn.setPaidForTest(true), RESULT_OK with RESPONSE_CODE 0 and the new
 * purchase's INAPP_PURCHASE_DATA and INAPP_DATA_SIGNATURE.
 */
public class BuyActivityStandIn extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        Intent answer = new Intent();
        if (BillingServiceStandIn.isPaid()) {
            String[] purchase = BillingServiceStandIn.buy(request.getStringExtra(BillingServiceStandIn.EXTRA_PACKAGE),
                    request.getStringExtra(BillingServiceStandIn.EXTRA_SKU),
                    request.getStringExtra(BillingServiceStandIn.EXTRA_PAYLOAD));
            answer.putExtra("RESPONSE_CODE", 0);
            answer.putExtra("INAPP_PURCHASE_DATA", purchase[0]);
            answer.putExtra("INAPP_DATA_SIGNATURE", purchase[1]);
            setResult(RESULT_OK, answer);
        } else {
            answer.putExtra("RESPONSE_CODE", 1);
            setResult(RESULT_CANCELED, answer);
        }
        finish();
    }
}
