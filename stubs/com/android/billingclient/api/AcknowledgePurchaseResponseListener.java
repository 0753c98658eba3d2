// Stand-in for the Play billing client, which no registry here serves (see README). It answers
// unpaid unless a test says otherwise.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
