package com.android.vending.billing;

import android.os.Bundle;

/**
 * Google Play's in-app billing service, API version 3. Every answer carries RESPONSE_CODE
 * (0 OK, 1 user canceled, 3 billing unavailable, 4 item unavailable, 7 item already owned,
 * 8 item not owned).
 */
interface IInAppBillingService {
    /** 0 when the package may use the given type ("inapp") at apiVersion. */
    int isBillingSupported(int apiVersion, String packageName, String type);

    /** skusBundle holds ITEM_ID_LIST; the answer holds DETAILS_LIST, one JSON string per SKU. */
    Bundle getSkuDetails(int apiVersion, String packageName, String type, in Bundle skusBundle);

    /** The answer holds BUY_INTENT, a PendingIntent of the buy screen. */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
        String developerPayload);

    /**
     * Owned items: INAPP_PURCHASE_ITEM_LIST, INAPP_PURCHASE_DATA_LIST, INAPP_DATA_SIGNATURE_LIST
     * and INAPP_CONTINUATION_TOKEN when more follow.
     */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken);

    int consumePurchase(int apiVersion, String packageName, String purchaseToken);
}
