/*
 * Groups the callback types that the billing code reports through. There is one success-or-failure
 * shape with a typed result, a Void version for calls with no result, a product-list version for
 * fetches, and a listener that receives each purchase to deliver.
 */
package com.norlanex.link.purchase.service;

import com.norlanex.link.common.AimingLinkBridgeResult;
import com.norlanex.link.purchase.model.Delivery;
import com.norlanex.link.purchase.model.ProductInfo;

import java.util.List;

/**
 * The callback types that the billing classes take. The app implements them.
 */
public class AimingLinkPurchaseBridge {

    public interface StoreCallbackBase<T> {
        void onSuccess(T result);
        void onFailure(AimingLinkBridgeResult result, String message);
    }

    public interface StoreCallback extends StoreCallbackBase<Void> {
    }

    public interface FetchStoreProductsCallback extends StoreCallbackBase<List<ProductInfo>> {
    }

    /**
     * Receives each delivered purchase: a completed purchase or one handed on by restore.
     */
    public interface PurchaseTransactionListener {
        void onResumeDelivery(Delivery delivery);
    }
}
