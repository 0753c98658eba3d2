/*
 * Wraps a Play Billing client for one activity and runs store requests one at a time. initialize
 * builds the client once, registering this object as the purchases listener, and then connects.
 * consume, restore and purchase check that the client exists and is ready, and refuse if another
 * operation is recorded in currentOperation. Otherwise they hand the work to a StoreOperation
 * subclass, which clears that field when it succeeds or fails. Purchase results arrive through
 * onPurchasesUpdated and are forwarded to the recorded operation. destroy ends the connection and
 * nulls the client, and until initialize runs again every request then reports the disposed
 * result.
 */
package com.norlanex.link.purchase.billing;

import android.app.Activity;

import com.norlanex.link.common.AimingLinkBridgeResult;
import com.norlanex.link.common.AimingLinkLogger;
import com.norlanex.link.purchase.model.Delivery;
import com.norlanex.link.purchase.model.ProductInfo;
import com.norlanex.link.purchase.service.AimingLinkPurchaseBridge;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.ArrayList;
import java.util.List;

public class BillingAgent implements PurchasesUpdatedListener, PurchaseHistoryResponseListener {
    /**
     * Null before initialize and after destroy; isDisposed tests exactly this, so the reference
     * doubles as the lifecycle flag.
     */
    BillingClient billingClient;
    /**
     * The one consume, restore or purchase in flight. It is set by the public methods before the
     * operation starts and cleared by StoreOperation.fail or succeed, or by destroy; while it is
     * non-null, new operations are refused.
     */
    StoreOperation currentOperation;
    final Activity activity;
    /**
     * Receives the delivery produced by a successful purchase; it is public so PurchaseFacade can
     * replace it after construction.
     */
    public AimingLinkPurchaseBridge.PurchaseTransactionListener transactionListener;

    public BillingAgent(Activity activity, AimingLinkPurchaseBridge.PurchaseTransactionListener transactionListener) {
        this.activity = activity;
        this.transactionListener = transactionListener;
    }

    /**
     * Returns true after reporting failure when an operation is already recorded. The message
     * combines both names, e.g. "storePurchase while storeConsume is running is not permitted";
     * callers build the new operation first only so its name can appear here, and drop it when
     * refused.
     */
    private <T> boolean rejectIfOperationRunning(StoreOperation operation, AimingLinkPurchaseBridge.StoreCallbackBase<T> callback) {
        if (currentOperation != null) {
            callback.onFailure(AimingLinkBridgeResult.GOOGLE_PLAY_MULTIPLE_BUY_REQUEST_REFUSED, operation.getOperationName() + " while " + currentOperation.getOperationName() + " is running is not permitted");
            return true;
        }
        return false;
    }

    /**
     * Disposal is checked before readiness because isNotReady dereferences billingClient;
     * reversing the order would throw on a null client.
     */
    private <T> boolean rejectIfUnavailable(AimingLinkPurchaseBridge.StoreCallbackBase<T> callback) {
        String message;
        if (isDisposed())  {
            message = "BillingAgent is disposed or not yet initialized.";
            callback.onFailure(AimingLinkBridgeResult.GOOGLE_PLAY_IAB_DISPOSED, message);
            return true;
        } else if (isNotReady())  {
            message = "BillingAgent is not ready.";
            callback.onFailure(AimingLinkBridgeResult.GOOGLE_PLAY_IAB_IS_NOT_READY, message);
            return true;
        }
        return false;
    }

    /**
     * The caller hears the setup outcome only through onBillingSetupFinished. A later disconnect
     * is only logged; resume is what requests a new connection.
     */
    private void connect(final AimingLinkPurchaseBridge.StoreCallback callback) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                logDebug("onBillingServiceDisconnected.");
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
                String message = "responseCode:" + responseCode
                        + " debugMessage:" + ResponseMessages.describe(responseCode);
                logDebug("onBillingSetupFinished. " + message);
                // The client may have been destroyed while setup was pending, so the disposed
                // result takes precedence over the response code.
                if (isDisposed()) {
                    message = "iab disposed on " + this.getClass().getName();
                    callback.onFailure(AimingLinkBridgeResult.GOOGLE_PLAY_IAB_DISPOSED, message);
                    return;
                }
                if (responseCode != BillingClient.BillingResponseCode.OK) {
                    callback.onFailure(AimingLinkBridgeResult.GOOGLE_PLAY_IAB_SETUP_FAILED, message);
                    return;
                }
                callback.onSuccess(null);
            }
        });
    }

    private static void logDebug(String message) {
        AimingLinkLogger.info("LinkLib", message);
    }

    /**
     * Reconnects without a caller callback and only logs the result, so requests made before it
     * finishes get the not-ready failure.
     */
    private void reconnect() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                logDebug("[reconnect]disconnected.");
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
                String message = "responseCode:" + responseCode
                        + " debugMessage:" + ResponseMessages.describe(responseCode);
                logDebug("[reconnect]connected. " + message);
            }
        });
    }

    /**
     * endConnection is called only on a ready client, but the reference and any running operation
     * are dropped in every case; the dropped operation's callback is not invoked from here.
     */
    public void destroy() {
        logDebug("Destroying the billingClient.");
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
        }
        billingClient = null;
        currentOperation = null;
    }

    /**
     * Availability is checked before the running-operation guard, so a disposed agent reports
     * disposed even while another operation is recorded.
     */
    public void consume(Delivery delivery, AimingLinkPurchaseBridge.StoreCallback callback) {
        logDebug("[storeConsume]delivery: " + delivery);
        if (rejectIfUnavailable(callback)) return;
        ConsumeOperation operation = new ConsumeOperation(this, callback);
        if (rejectIfOperationRunning(operation, callback)) return;
        currentOperation = operation;
        operation.execute(delivery);
    }

    public void initialize(AimingLinkPurchaseBridge.StoreCallback callback) {
        logDebug("initialize.");
        // An existing client is reused, so calling initialize again after a failed setup only
        // retries the connection. enablePendingPurchases lets the library return pending
        // purchases, which PurchaseOperation reports as pending.
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(activity)
                    .setListener(this)
                    .enablePendingPurchases()
                    .build();
        }
        connect(callback);
    }

    public void restore(String itemType, AimingLinkPurchaseBridge.StoreCallback callback) {
        logDebug("[storeRestore]skuType: " + itemType);
        if (rejectIfUnavailable(callback)) return;
        RestoreOperation operation = new RestoreOperation(this, itemType, callback);
        if (rejectIfOperationRunning(operation, callback)) return;
        currentOperation = operation;
        operation.execute();
    }

    public void purchase(final String itemType, String linkOrderId, String skuId, String accountId, AimingLinkPurchaseBridge.StoreCallback callback) {
        logDebug("[storePurchase]itemType: " + itemType
                + " linkOrderId: " + linkOrderId
                + " sku: " + skuId
                + " accountId: " + accountId);
        if (rejectIfUnavailable(callback)) return;
        PurchaseOperation operation = new PurchaseOperation(this, itemType, callback);
        if (rejectIfOperationRunning(operation, callback)) return;
        // The operation stays recorded after launch returns. It ends when onPurchasesUpdated
        // reaches it, or when the product lookup fails.
        currentOperation = operation;
        logDebug("Launching in-app purchase flow.");
        operation.launch(linkOrderId, skuId, accountId);
    }

    /**
     * Runs outside the single-operation guard, so it can overlap a running purchase; it needs only
     * an available, ready client.
     */
    public void fetchStoreProducts(final String itemType, List<String> productIds, AimingLinkPurchaseBridge.FetchStoreProductsCallback callback) {
        logDebug("[fetchStoreProducts] itemType: " + itemType + " productIds: " + productIds);
        if (rejectIfUnavailable(callback)) return;
        ProductDetailsFetcher fetcher = new ProductDetailsFetcher();
        fetcher.queryProductDetails(this, itemType, productIds, new ProductDetailsFetcher.ProductDetailsCallback() {
            @Override
            public void onProductDetails(List<ProductDetails> productDetails) {
                String errorMessage = null;
                logDebug("Successfully get skuDetails:" + productDetails);
                List<ProductInfo> productInfos = new ArrayList<>();
                // A detail that fails to convert is skipped, but its exception message is kept. If
                // any detail fails, the whole call reports failure with the last such message, so
                // with three details and the second failing, the caller gets no list at all.
                for (ProductDetails detail : productDetails) {
                    try {
                        ProductInfo productInfo = ProductInfo.fromProductDetail(detail);
                        productInfos.add(productInfo);
                    } catch(Exception ex) {
                        errorMessage = "parse error:" + ex.getMessage();
                    }
                }
                if (errorMessage != null) {
                    callback.onFailure(AimingLinkBridgeResult.GOOGLE_PLAY_FETCH_STORE_PRODUCTS_FAILED, errorMessage);
                    return;
                }
                logDebug("Converted productInfos:" + productInfos);
                callback.onSuccess(productInfos);
            }

            @Override
            public void onFailure(AimingLinkBridgeResult result, String message) {
                callback.onFailure(result, message);
            }
        });
    }

    boolean isDisposed() {
        return billingClient  == null;
    }

    /**
     * Dereferences billingClient, so callers test isDisposed first.
     */
    boolean isNotReady() {
        return !billingClient.isReady();
    }

    /**
     * Meant for activity resume; it reconnects only when a client exists but is not ready.
     */
    public void resume() {
        if (billingClient == null) {
            logDebug("BillingAgent.onResume(): billingClient is null.");
        } else if (billingClient.isReady()) {
            logDebug("BillingAgent.onResume(): billingClient is ready.");
        } else {
            logDebug("BillingAgent.onResume(): Requesting reconnect.");
            reconnect();
        }
    }

    @Override
    public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecordList) {
        int responseCode = billingResult.getResponseCode();
        logDebug("[onPurchaseHistoryResponse]"
                + " responseCode: " + responseCode
                + " debugMessage: " + ResponseMessages.describe(responseCode)
                + " purchaseHistories: " + purchaseHistoryRecordList);

        if (currentOperation == null) {
            logDebug("[onPurchaseHistoryResponse] asyncOperation is null");
            return;
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        logDebug("[onPurchasesUpdated]"
                + " responseCode: " + responseCode
                + " debugMessage: " + ResponseMessages.describe(responseCode)
                + " purchases: " + purchases);

        // The field is read once, so the null check and the dispatch use the same operation. A
        // purchase update that arrives with no operation recorded is logged and dropped.
        StoreOperation operation = currentOperation;
        if (operation == null) {
            logDebug("[onPurchasesUpdated] asyncOperation is null");
            return;
        }
        operation.onPurchasesUpdated(billingResult, purchases);
    }
}
