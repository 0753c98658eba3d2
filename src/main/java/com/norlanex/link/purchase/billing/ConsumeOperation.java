/*
 * Finishes a delivered purchase using the purchase token from the Delivery: one-time products
 * (INAPP) are consumed and subscriptions (SUBS) are acknowledged. execute validates the token and
 * chooses the call by item type. The asynchronous listener then calls succeed or fail, which also
 * clears the agent's current operation. Every failure reports the consume-failed result, including
 * an acknowledge error, a missing token and an unknown type.
 */
package com.norlanex.link.purchase.billing;

import com.norlanex.link.common.AimingLinkBridgeResult;
import com.norlanex.link.purchase.model.Delivery;
import com.norlanex.link.purchase.service.AimingLinkPurchaseBridge;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;

class ConsumeOperation extends StoreOperation {

    ConsumeOperation(BillingAgent agent, AimingLinkPurchaseBridge.StoreCallback callback) {
        super(agent, "storeConsume", callback);
    }

    /**
     * Consuming a one-time product allows it to be bought again. The token argument passed to the
     * listener is ignored, and the captured token is logged instead.
     */
    private void consumeSku(final BillingAgent agent, final String productId, final String purchaseToken) {
        // Consume a single-use sku.
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();

        agent.billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String token) {
                int code = billingResult.getResponseCode();
                if (code != BillingClient.BillingResponseCode.OK) {
                    String message = "Error consuming sku " + productId + ". " + ResponseMessages.describe(code);
                    fail(AimingLinkBridgeResult.GOOGLE_PLAY_CONSUME_FAILED, message);
                    return;
                }
                logInfo("Successfully consumed sku: " + productId + ", token: " + purchaseToken);
                succeed(null);
            }
        });
    }

    /**
     * Subscriptions are acknowledged rather than consumed; Google Play refunds purchases that stay
     * unacknowledged, so subscriptions must still pass through this step.
     */
    private void acknowledgeSku(final BillingAgent agent, final String productId, final String purchaseToken) {
        // Acknowledge a subscription purchase.
        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();
        agent.billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        int code = billingResult.getResponseCode();
                        if (code != BillingClient.BillingResponseCode.OK) {
                            String message = "Error acknowledge sku " + productId + ". " + ResponseMessages.describe(code);
                            fail(AimingLinkBridgeResult.GOOGLE_PLAY_CONSUME_FAILED, message);
                            return;
                        }
                        logInfo("Successfully acknowledge sku: " + productId + ", token: " + purchaseToken);
                        succeed(null);
                    }
                });
    }

    public void execute(Delivery storePurchaseInfo) {

        String productId = storePurchaseInfo.getProductId();
        String purchaseToken = storePurchaseInfo.getPurchaseToken();
        // Null and empty tokens are handled alike and fail before any client call, so a Delivery
        // without a token never reaches the billing client.
        if (purchaseToken == null || purchaseToken.equals(""))  {
            String message = "PurchaseInfo is missing token for sku: " + productId + " " + storePurchaseInfo;
            fail(AimingLinkBridgeResult.GOOGLE_PLAY_CONSUME_FAILED, message);
            return;
        }
        // The type comes from the Delivery, because this operation is built without an item type
        // of its own.
        String itemType = storePurchaseInfo.getItemType();
        logInfo("itemType:" + itemType);

        if (itemType.equals(BillingClient.ProductType.INAPP)) {
            consumeSku(getAgent(), productId, purchaseToken);
        } else if (itemType.equals(BillingClient.ProductType.SUBS)) {
            acknowledgeSku(getAgent(), productId, purchaseToken);
        } else  {
            String message = "Items of type '" + storePurchaseInfo.getItemType() + "' can't be consumed.";
            fail(AimingLinkBridgeResult.GOOGLE_PLAY_CONSUME_FAILED, message);
            return;
        }
    }
}
