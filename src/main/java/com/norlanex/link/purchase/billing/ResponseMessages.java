/*
 * Turns a Play billing response code into one line of text that names the code's constant and
 * gives a short cause. Callers put this text into log lines and failure messages, as
 * RestoreOperation does when its purchase query fails.
 */
package com.norlanex.link.purchase.billing;

import com.android.billingclient.api.BillingClient;

/**
 * Describes a billing response code for logs and failure messages.
 */
class ResponseMessages {

    /**
     * Switch labels must be distinct compile-time constants, so each code matches exactly one case
     * and the order of the cases has no effect. Example: ITEM_ALREADY_OWNED gives the text
     * starting "ITEM_ALREADY_OWNED:".
     */
    static String describe(int responseCode) {
        switch (responseCode) {
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                return "SERVICE_TIMEOUT: the request timed out before the store answered.";
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                return "FEATURE_NOT_SUPPORTED: the store does not support this request.";
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                return "SERVICE_DISCONNECTED: the app is not connected to the store.";
            case BillingClient.BillingResponseCode.OK:
                return "OK: success.";
            case BillingClient.BillingResponseCode.USER_CANCELED:
                return "USER_CANCELED: the user canceled.";
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                return "SERVICE_UNAVAILABLE: the network connection is down.";
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                return "BILLING_UNAVAILABLE: billing is not available for this account or device.";
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                return "ITEM_UNAVAILABLE: the product is not available for purchase.";
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                return "DEVELOPER_ERROR: invalid arguments were passed to the store.";
            case BillingClient.BillingResponseCode.ERROR:
                return "ERROR: a fatal error occurred in the store.";
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                return "ITEM_ALREADY_OWNED: the item is already owned.";
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                return "ITEM_NOT_OWNED: the item is not owned.";
            case BillingClient.BillingResponseCode.NETWORK_ERROR:
                return "NETWORK_ERROR: a network error occurred.";
            // A code that is not listed still gives text, with the raw number appended. Example:
            // 99 gives "Unknown response code: 99". Every input therefore returns a non-null
            // string.
            default:
                return "Unknown response code: " + responseCode;
        }
    }
}
