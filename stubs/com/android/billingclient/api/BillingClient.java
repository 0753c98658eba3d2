// Stand-in for the Play billing client, which no registry here serves (see README). It answers
// unpaid unless a test says otherwise.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Answers from StandInStore. A billing flow's outcome reaches the PurchasesUpdatedListener later,
 * posted to the main looper, as a real flow answers only once the user has.
 */
public class BillingClient {
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        // Ignores the context, which the Play library uses to reach the store service.
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        ready = StandInStore.available;
        // Answers at once on the calling thread and never reports a disconnect. The Play library
        // connects asynchronously and may later call onBillingServiceDisconnected.
        stateListener.onBillingSetupFinished(result(ready ? BillingResponseCode.OK : BillingResponseCode.BILLING_UNAVAILABLE));
    }

    public void endConnection() {
        ready = false;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            ProductDetails details = StandInStore.catalogue.get(product.productId);
            if (details != null && details.getProductType().equals(product.productType)) {
                found.add(details);
            }
        }
        // Answers before this method returns, whereas the Play library answers product queries
        // asynchronously.
        responseListener.onProductDetailsResponse(result(BillingResponseCode.OK), found);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
        Integer state = StandInStore.nextPurchaseState;
        StandInStore.nextPurchaseState = null;
        final BillingResult outcome;
        final List<Purchase> purchases = new ArrayList<>();
        if (findOwned(owned -> owned.getProducts().contains(productId)) != null) {
            outcome = result(BillingResponseCode.ITEM_ALREADY_OWNED);
        } else if (state == null) {
            outcome = result(BillingResponseCode.USER_CANCELED);
        } else {
            Purchase purchase = new Purchase(productId, "token-" + (++StandInStore.tokenCount), System.currentTimeMillis(),
                    state, params.obfuscatedAccountId, params.obfuscatedProfileId);
            StandInStore.owned.add(purchase);
            purchases.add(purchase);
            outcome = result(BillingResponseCode.OK);
        }
        new Handler(Looper.getMainLooper()).post(() -> listener.onPurchasesUpdated(outcome, purchases));
        return result(BillingResponseCode.OK);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        Purchase purchase = findOwned(owned -> owned.getPurchaseToken().equals(params.purchaseToken));
        StandInStore.owned.remove(purchase);
        // Also answers before returning, whereas the Play library's consumeAsync reports later.
        responseListener.onConsumeResponse(result(purchase == null ? BillingResponseCode.ITEM_NOT_OWNED : BillingResponseCode.OK), params.purchaseToken);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        Purchase purchase = findOwned(owned -> owned.getPurchaseToken().equals(params.purchaseToken));
        if (purchase != null) {
            purchase.acknowledged = true;
        }
        responseListener.onAcknowledgePurchaseResponse(result(purchase == null ? BillingResponseCode.ITEM_NOT_OWNED : BillingResponseCode.OK));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> purchases = new ArrayList<>();
        for (Purchase purchase : StandInStore.owned) {
            if (StandInStore.catalogue.get(purchase.getProducts().get(0)).getProductType().equals(params.productType)) {
                purchases.add(purchase);
            }
        }
        responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK), purchases);
    }

    /** The first owned purchase that matches, or null. */
    private static Purchase findOwned(Predicate<Purchase> match) {
        for (Purchase purchase : StandInStore.owned) {
            if (match.test(purchase)) {
                return purchase;
            }
        }
        return null;
    }

    private static BillingResult result(int responseCode) {
        return new BillingResult(responseCode, "stand-in store: " + responseCode);
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
        int NETWORK_ERROR = 12;
    }

    public interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }
}
