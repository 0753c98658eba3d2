/*
 * A thin entry point that owns one BillingAgent and fixes the product type to one-time products
 * (INAPP) for purchase, product lookup and restore. Calls pass straight through, so the agent's
 * rules apply unchanged. initialize must succeed before other requests, only one consume, restore
 * or purchase runs at a time, and destroy disposes the agent.
 */
package com.norlanex.link.purchase.billing;

import android.app.Activity;

import com.norlanex.link.purchase.model.Delivery;
import com.norlanex.link.purchase.service.AimingLinkPurchaseBridge;
import com.android.billingclient.api.BillingClient;

import java.util.List;

public class PurchaseFacade {


    private final BillingAgent agent;

    public PurchaseFacade(Activity activity, AimingLinkPurchaseBridge.PurchaseTransactionListener transactionListener) {
        this.agent = new BillingAgent(activity, transactionListener);
    }

    public void destroy() {
        agent.destroy();
    }

    public void consume(Delivery delivery, AimingLinkPurchaseBridge.StoreCallback callback) {
        agent.consume(delivery, callback);
    }

    /**
     * A purchase that is already running reads this field only when its result arrives, so its
     * delivery goes to the new listener.
     */
    public void setTransactionListener(AimingLinkPurchaseBridge.PurchaseTransactionListener transactionListener) {
        agent.transactionListener = transactionListener;
    }

    public void initialize(AimingLinkPurchaseBridge.StoreCallback callback) {
        agent.initialize(callback);
    }

    public void purchase(String linkOrderId, String skuId, String accountId, AimingLinkPurchaseBridge.StoreCallback callback) {
        agent.purchase(BillingClient.ProductType.INAPP, linkOrderId, skuId, accountId, callback);
    }

    public void fetchProducts(List<String> skusList, AimingLinkPurchaseBridge.FetchStoreProductsCallback callback) {
        agent.fetchStoreProducts(BillingClient.ProductType.INAPP, skusList, callback);
    }

    public void resume() {
        agent.resume();
    }

    public void restore(AimingLinkPurchaseBridge.StoreCallback callback) {
        agent.restore(BillingClient.ProductType.INAPP, callback);
    }

}
