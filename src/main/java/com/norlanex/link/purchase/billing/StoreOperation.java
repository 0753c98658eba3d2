/*
 * Base for one billing request owned by a BillingAgent. It holds the agent, a name used in refusal
 * messages, an optional item type and the caller's callback. fail and succeed both notify the
 * callback when one is present and then clear the agent's current operation, which is what lets
 * the next request start.
 */
package com.norlanex.link.purchase.billing;

import com.norlanex.link.common.AimingLinkBridgeResult;
import com.norlanex.link.common.AimingLinkLogger;
import com.norlanex.link.purchase.service.AimingLinkPurchaseBridge;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;

class StoreOperation {

    private final BillingAgent agent;
    private final String operationName;
    private final String itemType;
    private final AimingLinkPurchaseBridge.StoreCallback callback;

    /**
     * Leaves the item type null; ConsumeOperation uses this form and reads the type from its
     * Delivery instead.
     */
    StoreOperation(BillingAgent agent, String operationName, AimingLinkPurchaseBridge.StoreCallback callback) {
        this.agent = agent;
        this.operationName = operationName;
        this.itemType = null;
        this.callback = callback;
    }

    StoreOperation(BillingAgent agent, String operationName, String itemType, AimingLinkPurchaseBridge.StoreCallback callback) {
        this.agent = agent;
        this.operationName = operationName;
        this.itemType = itemType;
        this.callback = callback;
    }

    static void logInfo(String message) {
        AimingLinkLogger.info("LinkLib", message);
    }

    public BillingAgent getAgent() {
        return agent;
    }

    public void fail(AimingLinkBridgeResult bridgeResult, String message) {
        if (callback != null) {
            callback.onFailure(bridgeResult, message);
        }
        // The callback runs before the field is cleared, so a new request started from inside the
        // callback is still refused as running.
        agent.currentOperation = null;
    }

    /**
     * Does nothing by default; BillingAgent forwards each purchase update to the current
     * operation, and only subclasses that override this react to it.
     */
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
    }

    public void succeed(Void ret) {
        if (callback != null) {
            callback.onSuccess(ret);
        }
        agent.currentOperation = null;
    }

    public String getItemType() {
        return itemType;
    }

    public String getOperationName() {
        return operationName;
    }
}
