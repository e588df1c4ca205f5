/*
 * Routes the activity's callbacks to PurchaseFlow: creation either claims the flow and starts the
 * purchase or closes at once, screen results go to the flow, and Back asks the flow to cancel
 * first.
 */
package jp.obtarel.sakasho.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import unnamed.PurchaseFlow;

/**
 * The activity that PurchaseFlow starts once the server transaction exists. It opens Google
 * Play's purchase screen and hands the screen's answer back to the flow; the flow finishes it
 * when the purchase has ended, whichever way.
 */
public class SakashoIabPurchasingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // PurchaseFlow gives this activity 5 s to claim the flow. If its timeout claimed it first,
        // the flow has already ended with PURCHASE_TIMEOUT and there is nothing to buy.
        if (PurchaseFlow.claimRecoveryLock()) {
            // The flow opens the purchase screen from this activity, so the screen's answer
            // arrives in onActivityResult below.
            PurchaseFlow.launchPurchase(this);
        } else {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result that no purchase is waiting for leaves nothing to show.
        if (!PurchaseFlow.handlePurchasingResult(requestCode, resultCode, data)) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving abandons the purchase through the flow, which then finishes this activity.
        if (!PurchaseFlow.cancelPurchaseResult()) {
            // Only when the flow had no purchase to cancel does Back fall through to the default,
            // which finishes the activity.
            super.onBackPressed();
        }
    }
}
