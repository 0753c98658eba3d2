/*
 * Runs one purchase. launch queries details for the single product id, picks the cheapest
 * subscription offer when the type is SUBS, and opens the Play purchase screen. The result arrives
 * later through BillingAgent.onPurchasesUpdated, which calls onPurchasesUpdated here. There the
 * purchases are split into purchased and pending lists, the newest purchased one becomes a
 * Delivery for the transaction listener, and every other outcome maps to a failure code.
 */
package com.norlanex.link.purchase.billing;

import com.norlanex.link.common.AimingLinkBridgeResult;
import com.norlanex.link.purchase.model.Delivery;
import com.norlanex.link.purchase.service.AimingLinkPurchaseBridge;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class PurchaseOperation extends StoreOperation {

    PurchaseOperation(BillingAgent agent, String itemType, AimingLinkPurchaseBridge.StoreCallback callback) {
        super(agent, "storePurchase", itemType, callback);
    }

    /**
     * Maps a non-success to one failure. Cancel and already-owned have fixed results; for any
     * other code, a pending purchase in the batch gives the pending result and anything else gives
     * the generic failure. It is also reached with OK when nothing was purchased, so an OK batch
     * holding only a pending purchase reports pending.
     */
    private void reportUnsuccessful(int responseCode, List<Purchase> purchases, List<Purchase> pendingList) {
        String message;
        switch(responseCode) {
            case BillingClient.BillingResponseCode.USER_CANCELED:
                message = "User canceled.";
                fail(AimingLinkBridgeResult.GOOGLE_PLAY_PURCHASE_USER_CANCELED, message);
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                message = "Item is already owned.";
                fail(AimingLinkBridgeResult.GOOGLE_PLAY_MULTIPLE_BUY_REQUEST_REFUSED, message);
                break;
            default:
                if (pendingList.isEmpty() == false) {
                    message = "PurchaseState is PENDING. responseCode:" + responseCode
                            + " pendingList:" + pendingList;
                    fail(AimingLinkBridgeResult.GOOGLE_PLAY_PURCHASE_PENDING, message);
                }
                else {
                    message = "Unknown purchase response. responseCode:" + responseCode
                            + " purchases:" + purchases;
                    fail(AimingLinkBridgeResult.GOOGLE_PLAY_PURCHASE_FAILED, message);
                }
                break;
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        String message;
        int responseCode = billingResult.getResponseCode();
        logInfo("[handleStorePurchase]"
                + " responseCode: " + responseCode
                + " debugMessage: " + ResponseMessages.describe(responseCode)
                + " purchases: " + purchases);

        // A purchase in any other state falls into neither list, and none can land in both because
        // each list tests a different state.
        ArrayList<Purchase> purchasedList = new ArrayList<>();
        ArrayList<Purchase> pendingList = new ArrayList<>();

        // A null list leaves both lists empty, so unless the code is cancel or already-owned the
        // outcome is the generic failure.
        if (purchases != null) {
            for (int i = 0; i < purchases.size(); i++) {
                Purchase p = purchases.get(i);
                if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    purchasedList.add(p);
                }
                if (p.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                    pendingList.add(p);
                }
            }
        }

        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                if (purchasedList.isEmpty()) {
                    reportUnsuccessful(responseCode, purchases, pendingList);
                } else {
                    // 購入時刻が最も新しいものを選ぶ
                    Purchase selectedPurchase = purchasedList.get(0);
                    // Strictly greater keeps the earlier of equal times: purchase times 100, 250
                    // and 250 select the first 250.
                    for (Purchase p : purchasedList) {
                        if (p.getPurchaseTime() > selectedPurchase.getPurchaseTime()) {
                            selectedPurchase = p;
                        }
                    }
                    // 購入成功したので配信をリスナーへ通知する
                    Delivery delivery;
                    // A parse failure calls fail and breaks out of the switch, ending the method
                    // without notifying the transaction listener.
                    try {
                        delivery = Delivery.fromPurchase(getItemType(), selectedPurchase);
                    } catch (Exception e) {
                        message = "Failed to parse purchase data. exceptionMessage:" + e.getMessage();
                        fail(AimingLinkBridgeResult.GOOGLE_PLAY_PURCHASE_FAILED, message);
                        break;
                    }
                    logInfo("delivery: "  + delivery);
                    // The listener gets the delivery before the caller's success callback, and
                    // only the selected purchase is delivered; other purchased items in the batch
                    // are not passed on here.
                    getAgent().transactionListener.onResumeDelivery(delivery);
                    succeed(null);
                }
                // Ends the OK case on both of its branches; the parse-failure path leaves through
                // break instead.
                return;
            default:
                reportUnsuccessful(responseCode, purchases, pendingList);
                break;
        }
    }

    /**
     * The operation is not finished when this returns. Only a lookup failure ends it here, through
     * fail. The result of launchBillingFlow is logged but does not end it.
     */
    public void launch(String linkOrderId, String skuId, String accountId) {

        ProductDetailsFetcher fetcher = new ProductDetailsFetcher();

        fetcher.queryProductDetails(getAgent(), getItemType(), Collections.singletonList(skuId), new ProductDetailsFetcher.ProductDetailsCallback() {
            @Override
            public void onProductDetails(List<ProductDetails> productDetails) {
                BillingAgent agent = getAgent();

                // Element 0 exists because the fetcher reports an empty list as a failure.
                ProductDetails skuInfo = productDetails.get(0);

                // launchBillingFlow()を実行する
                BillingFlowParams.ProductDetailsParams.Builder productDetailsParamsBuilder =
                        BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(skuInfo);
                if (getItemType().equals(BillingClient.ProductType.SUBS)) {
                    // サブスクリプションアイテムの場合、SubscriptionOfferDetailsの最初の価格がより安いものを採用し、OfferTokenに記録する
                    List<ProductDetails.SubscriptionOfferDetails> offers = skuInfo.getSubscriptionOfferDetails();
                    // The first offer is the starting candidate. Offers are compared by the micros
                    // price of their first pricing phase, and only a strictly lower price replaces
                    // the current pick, so first phases of 9990000, 0 and 0 select the second
                    // offer.
                    ProductDetails.SubscriptionOfferDetails selectedOffer = offers.get(0);
                    for (ProductDetails.SubscriptionOfferDetails offer : offers) {
                        long offerPrice = offer.getPricingPhases().getPricingPhaseList().get(0).getPriceAmountMicros();
                        long selectedPrice = selectedOffer.getPricingPhases().getPricingPhaseList().get(0).getPriceAmountMicros();
                        if (offerPrice < selectedPrice) {
                            selectedOffer = offer;
                        }
                    }
                    productDetailsParamsBuilder.setOfferToken(selectedOffer.getOfferToken());
                }

                BillingFlowParams.ProductDetailsParams productDetailsParams = productDetailsParamsBuilder.build();
                // The account id and order id are attached to the flow so they can be read back
                // from the resulting Purchase.
                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        // LINKのご注文IDを obfuscatedProfileId に記録する
                        .setObfuscatedAccountId(accountId)
                        .setObfuscatedProfileId(linkOrderId)
                        .setProductDetailsParamsList(Collections.singletonList(productDetailsParams))
                        .build();
                // launchBillingFlow needs the agent's activity to show the purchase screen.
                BillingResult billingResult = agent.billingClient.launchBillingFlow(agent.activity, flowParams);
                logInfo("BillingAgent.storePurchase(): billingClient.launchBillingFlow(): code=" + billingResult.getResponseCode() + " message=" + billingResult.getDebugMessage());
            }

            @Override
            public void onFailure(AimingLinkBridgeResult result, String message) {
                fail(result, message);
            }
        });
    }
}
