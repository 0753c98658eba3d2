/*
 * Runs the app-side purchase flow end to end in one Robolectric test and prints each outcome
 * instead of asserting. It lists two products, checks profile restrictions, initializes the
 * facade, fetches the products and starts a purchase. It then drains the main looper so the
 * purchase outcome arrives, restores, feeds a deep link, and finally destroys the facade and shows
 * what a restore does afterwards.
 */
package com.norlanex.link.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.StandInStore;
import com.norlanex.link.common.AimingLinkBridgeResult;
import com.norlanex.link.deeplink.AimingLinkDeepLink;
import com.norlanex.link.purchase.billing.PurchaseFacade;
import com.norlanex.link.purchase.billing.RestrictedProfileChecker;
import com.norlanex.link.purchase.model.ProductInfo;
import com.norlanex.link.purchase.service.AimingLinkPurchaseBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/**
 * The app's part, run under Robolectric as the host: `mvn -q test -Dtest=PurchaseExample`.
 * The billing client is the stand-in in stubs/, which is unpaid, so the purchase is canceled.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseExample {

    /**
     * Builds a callback that prints the call name with "success", or with the failure result and
     * its message, so every step's outcome appears on standard output.
     */
    private static AimingLinkPurchaseBridge.StoreCallback printing(String call) {
        return new AimingLinkPurchaseBridge.StoreCallback() {
            @Override
            public void onSuccess(Void result) {
                System.out.println(call + ": success");
            }

            @Override
            public void onFailure(AimingLinkBridgeResult result, String message) {
                System.out.println(call + ": " + result + " (" + message + ")");
            }
        };
    }

    @Test
    public void run() {
        // Sends Robolectric's captured Android log, including Log.i lines, to standard output
        // alongside the printed outcomes.
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The store's part: its listing of the app's products.
        StandInStore.addProduct(BillingClient.ProductType.INAPP, "gem_pack", "Gem pack", "USD", 990_000);
        StandInStore.addProduct(BillingClient.ProductType.INAPP, "coin_pack", "Coin pack", "USD", 1_990_000);

        new RestrictedProfileChecker().checkRestrictions(activity, printing("checkRestrictions"));

        PurchaseFacade facade = new PurchaseFacade(activity,
                delivery -> System.out.println("delivered: " + delivery));
        facade.initialize(printing("initialize"));
        facade.fetchProducts(List.of("gem_pack", "coin_pack"), new AimingLinkPurchaseBridge.FetchStoreProductsCallback() {
            @Override
            public void onSuccess(List<ProductInfo> products) {
                for (ProductInfo product : products) {
                    System.out.println("product: " + product.getProductId() + " " + product.getTitle() + " " + product.getPrice());
                }
            }

            @Override
            public void onFailure(AimingLinkBridgeResult result, String message) {
                System.out.println("fetchProducts: " + result + " (" + message + ")");
            }
        });
        // The purchase outcome is posted to the main looper, so nothing about it prints until the
        // idle call below runs it.
        facade.purchase("order-1", "gem_pack", "account-1", printing("purchase"));
        shadowOf(Looper.getMainLooper()).idle();
        // Restore starts only after the looper is drained. If it started while the purchase was
        // still open, it would be refused as a second store operation, as BillingTest's
        // oneStoreOperationAtATime expects.
        facade.restore(printing("restore"));

        AimingLinkDeepLink.onAcceptUrl("example://open/news");
        // The URL given before any callback was accepting is held and handed to this callback once
        // it starts accepting.
        AimingLinkDeepLink.acceptUrl(true, url -> System.out.println("deep link: " + url));

        facade.destroy();
        // After destroy, a restore fails with GOOGLE_PLAY_IAB_DISPOSED, as BillingTest expects.
        facade.restore(printing("restore after destroy"));
    }
}
