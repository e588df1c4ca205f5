// Stand-in for Google Play's In-app Billing v3 service interface (the AIDL-generated com.android.vending.billing.IInAppBillingService); in-process binders only.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The calls of Google Play's billing service, version 3. Answers are Bundles with an int
 * "RESPONSE_CODE" (0 OK, 1 user cancelled, 3 billing unavailable, 4 item unavailable, 5 developer
 * error, 6 error, 7 item already owned, 8 item not owned) and the lists or intent named below.
 */
public interface IInAppBillingService extends IInterface {

    /** 0 when the API version and item type ("inapp") are supported. */
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    /** skusBundle holds "ITEM_ID_LIST"; the answer holds "DETAILS_LIST", one JSON text per known SKU. */
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    /** The answer holds "BUY_INTENT", the PendingIntent of the purchase screen. */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    /**
     * The owned items: "INAPP_PURCHASE_ITEM_LIST", "INAPP_PURCHASE_DATA_LIST",
     * "INAPP_DATA_SIGNATURE_LIST" and, when more follow, "INAPP_CONTINUATION_TOKEN".
     */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    /** 0 when the purchase of the token was consumed, 8 when no such purchase is owned. */
    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    /**
     * There is no onTransact here, unlike the generated Stub, which decodes incoming calls.
     */
    abstract class Stub extends Binder implements IInAppBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service behind a binder of this process; null for null or any other binder. */
        public static IInAppBillingService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            // A binder from another process gives null in this stub, unlike the AIDL-generated
            // Stub, which wraps it in a Proxy that forwards each call over the binder.
            return local instanceof IInAppBillingService ? (IInAppBillingService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
