/*
 * Restores purchases of one product type. It asks the agent's billing client which purchases it
 * holds for that type, turns each finished one into a Delivery and passes it to the agent's
 * transaction listener, then reports success through the StoreOperation callback. If the query
 * answers anything other than OK, the operation ends in fail with the restore-failed result and
 * the described code, and no purchase is handed on.
 */
package com.norlanex.link.purchase.billing;

import com.norlanex.link.common.AimingLinkBridgeResult;
import com.norlanex.link.purchase.model.Delivery;
import com.norlanex.link.purchase.service.AimingLinkPurchaseBridge;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.List;

/**
 * Hands each owned, purchased item of the type to the transaction listener, so deliveries that
 * were not finished before are delivered again.
 */
class RestoreOperation extends StoreOperation {

    RestoreOperation(BillingAgent agent, String itemType, AimingLinkPurchaseBridge.StoreCallback callback) {
        super(agent, "storeRestore", itemType, callback);
    }

    public void execute() {
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(getItemType())
                .build();
        getAgent().billingClient.queryPurchasesAsync(params, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                int code = billingResult.getResponseCode();
                if (code != BillingClient.BillingResponseCode.OK) {
                    fail(AimingLinkBridgeResult.GOOGLE_PLAY_RESTORE_FAILED, ResponseMessages.describe(code));
                    return;
                }
                for (Purchase purchase : purchases) {
                    // Pending purchases are skipped because they are not yet paid and have nothing
                    // to deliver. Restore still succeeds when no purchase qualifies or the list is
                    // empty.
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        Delivery delivery = Delivery.fromPurchase(getItemType(), purchase);
                        logInfo("[storeRestore]delivery: " + delivery);
                        getAgent().transactionListener.onResumeDelivery(delivery);
                    }
                }
                // Success is reported only after every qualifying delivery has been handed on, so
                // the callback always comes after the listener calls.
                succeed(null);
            }
        });
    }
}
