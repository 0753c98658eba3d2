/*
 * Looks up Play product details for a list of ids of one product type. It reports either a
 * non-empty list or a single failure through ProductDetailsCallback. Each id becomes one query
 * entry carrying the same type. The asynchronous response is screened in order: disposed agent,
 * non-OK code, then a null or empty list. It holds no state, so callers create one per query.
 */
package com.norlanex.link.purchase.billing;

import com.norlanex.link.common.AimingLinkBridgeResult;
import com.norlanex.link.common.AimingLinkLogger;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.ArrayList;
import java.util.List;

public class ProductDetailsFetcher {

    static void logInfo(String message) {
        AimingLinkLogger.info("LinkLib", message);
    }

    public interface ProductDetailsCallback {
        void onProductDetails(List<ProductDetails> productDetails);
        void onFailure(AimingLinkBridgeResult result, String message);
    }

    /**
     * All ids are queried with the same itemType, so a single call cannot mix one-time products
     * and subscriptions.
     */
    public void queryProductDetails(BillingAgent agent, final String itemType, List<String> productIds, ProductDetailsCallback callback) {
        ArrayList<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String id : productIds) {
            products.add(QueryProductDetailsParams.Product.newBuilder().setProductType(itemType).setProductId(id).build());
        }
        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(products)
                .build();
        agent.billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                String message = null;
                int responseCode = billingResult.getResponseCode();
                // The agent may be destroyed while the query is pending, so the disposed result is
                // checked first and overrides the response code.
                if (agent.isDisposed()) {
                    message = "iab disposed on " + this.getClass().getName();
                    callback.onFailure(AimingLinkBridgeResult.GOOGLE_PLAY_IAB_DISPOSED, message);
                    return;
                }
                if (responseCode != BillingClient.BillingResponseCode.OK) {
                    message = ResponseMessages.describe(responseCode);
                    callback.onFailure(AimingLinkBridgeResult.GOOGLE_PLAY_FETCH_STORE_PRODUCTS_FAILED, message);
                    return;
                }
                // Callers only ever receive a non-empty list, which PurchaseOperation.launch
                // relies on when it reads element 0.
                if (productDetailsList == null || productDetailsList.isEmpty())  {
                    message = "productDetailsList is empty.";
                    callback.onFailure(AimingLinkBridgeResult.GOOGLE_PLAY_FETCH_STORE_PRODUCTS_FAILED, message);
                    return;
                }
                logInfo("Successfully get productDetails:" + productDetailsList);
                callback.onProductDetails(productDetailsList);
            }
        });
    }

}
