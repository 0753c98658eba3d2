package com.norlanex.link.purchase.billing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.os.Process;
import android.os.UserManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.StandInStore;
import com.norlanex.link.common.AimingLinkBridgeResult;
import com.norlanex.link.purchase.model.Delivery;
import com.norlanex.link.purchase.model.ProductInfo;
import com.norlanex.link.purchase.service.AimingLinkPurchaseBridge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private static final String INAPP = BillingClient.ProductType.INAPP;
    private static final String SUBS = BillingClient.ProductType.SUBS;

    /**
     * Outcome log shared by both callbacks, in call order. It holds "success" or the failure
     * result's enum name.
     */
    private final List<String> events = new ArrayList<>();
    private final List<Delivery> deliveries = new ArrayList<>();
    private final List<ProductInfo> products = new ArrayList<>();
    private final AimingLinkPurchaseBridge.StoreCallback callback = new AimingLinkPurchaseBridge.StoreCallback() {
        @Override
        public void onSuccess(Void result) {
            events.add("success");
        }

        @Override
        public void onFailure(AimingLinkBridgeResult result, String message) {
            events.add(result.name());
        }
    };
    private final AimingLinkPurchaseBridge.FetchStoreProductsCallback fetchCallback = new AimingLinkPurchaseBridge.FetchStoreProductsCallback() {
        @Override
        public void onSuccess(List<ProductInfo> result) {
            // A successful fetch adds no event, so fetch tests check products instead.
            products.addAll(result);
        }

        @Override
        public void onFailure(AimingLinkBridgeResult result, String message) {
            events.add(result.name());
        }
    };
    private Activity activity;
    private PurchaseFacade facade;

    @Before
    public void setUp() {
        // The store's state is static, so it is cleared first; otherwise purchases from an earlier
        // test would still be owned and later buys would be refused.
        StandInStore.reset();
        StandInStore.addProduct(INAPP, "gem", "Gem", "USD", 990_000);
        StandInStore.addProduct(INAPP, "coin", "Coin", "USD", 1_990_000);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The facade hands its deliveries to the deliveries list, which the tests read.
        facade = new PurchaseFacade(activity, deliveries::add);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Buys the product through the facade, paid in the given state, and takes its outcome. */
    private void buy(String productId, int paidState) {
        StandInStore.payNextFlow(paidState);
        facade.purchase("order-1", productId, "account-1", callback);
        // Running the posted outcome here means the callback and any delivery are recorded before
        // buy returns.
        idle();
    }

    @Test
    public void initializeConnectsToTheStore() {
        facade.initialize(callback);
        // Initialize answers before it returns, so its success is already recorded without idle.
        assertEquals(List.of("success"), events);
    }

    @Test
    public void callsFailAsDisposedBeforeInitializeAndAsNotReadyBeforeTheStoreConnects() {
        // Before initialize, calls fail as disposed. With the store unavailable, initialize fails
        // as setup failed, and a fetch afterwards fails as not ready.
        facade.restore(callback);
        StandInStore.setAvailable(false);
        facade.initialize(callback);
        facade.fetchProducts(List.of("gem"), fetchCallback);
        assertEquals(List.of("GOOGLE_PLAY_IAB_DISPOSED", "GOOGLE_PLAY_IAB_SETUP_FAILED", "GOOGLE_PLAY_IAB_IS_NOT_READY"), events);
    }

    @Test
    public void fetchProductsGivesEachAskedProduct() {
        facade.initialize(callback);
        facade.fetchProducts(List.of("gem", "coin"), fetchCallback);
        assertEquals(2, products.size());
        // Products come back in the order they were asked for, so index 1 is coin, and its
        // 1,990,000 micros show as USD 1.99.
        assertEquals("coin", products.get(1).getProductId());
        assertEquals("Coin", products.get(1).getTitle());
        assertEquals("USD 1.99", products.get(1).getPrice());
    }

    @Test
    public void fetchWithNoProductFoundFails() {
        facade.initialize(callback);
        // An id the store does not list yields no products, and the test expects that to count as
        // a fetch failure.
        facade.fetchProducts(List.of("unknown"), fetchCallback);
        assertEquals(List.of("success", "GOOGLE_PLAY_FETCH_STORE_PRODUCTS_FAILED"), events);
    }

    @Test
    public void paidPurchaseIsDeliveredThenSucceeds() {
        facade.initialize(callback);
        StandInStore.payNextFlow(Purchase.PurchaseState.PURCHASED);
        facade.purchase("order-1", "gem", "account-1", callback);
        // Only initialize's success is recorded so far, because the purchase outcome is still
        // waiting on the main looper.
        assertEquals(List.of("success"), events);
        idle();
        // After idle, the paid purchase is delivered and the purchase call succeeds.
        assertEquals(List.of("success", "success"), events);
        Delivery delivery = deliveries.get(0);
        // The link order id and account id given to purchase come back on the delivery.
        assertEquals(Arrays.asList(INAPP, "gem", "order-1", "account-1"),
                Arrays.asList(delivery.getItemType(), delivery.getProductId(), delivery.getLinkOrderId(), delivery.getAccountId()));
    }

    @Test
    public void purchaseOutcomesMapToResults() {
        facade.initialize(callback);
        facade.purchase("order-1", "gem", "account-1", callback);
        idle();
        // A pending purchase fails as pending and is not delivered.
        buy("coin", Purchase.PurchaseState.PENDING);
        buy("gem", Purchase.PurchaseState.PURCHASED);
        buy("gem", Purchase.PurchaseState.PURCHASED);
        assertEquals(List.of("success", "GOOGLE_PLAY_PURCHASE_USER_CANCELED", "GOOGLE_PLAY_PURCHASE_PENDING",
                "success", "GOOGLE_PLAY_MULTIPLE_BUY_REQUEST_REFUSED"), events);
        assertEquals(1, deliveries.size());
    }

    @Test
    public void theNewestOfSeveralPurchasesIsDelivered() {
        // Uses BillingAgent directly so the test can feed onPurchasesUpdated its own list instead
        // of a store flow.
        BillingAgent agent = new BillingAgent(activity, deliveries::add);
        agent.initialize(callback);
        agent.purchase(INAPP, "order-1", "gem", "account-1", callback);
        agent.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK, ""), List.of(
                new Purchase("gem", "older", 1000, Purchase.PurchaseState.PURCHASED, "account-1", "order-1"),
                new Purchase("gem", "newer", 2000, Purchase.PurchaseState.PURCHASED, "account-1", "order-1"),
                new Purchase("gem", "pending", 3000, Purchase.PurchaseState.PENDING, "account-1", "order-1")));
        // Of the two PURCHASED entries, the one with the larger time value (2000 over 1000) is
        // delivered. The PENDING entry at 3000 is ignored even though its value is highest.
        assertEquals("newer", deliveries.get(0).getPurchaseToken());
        assertEquals(List.of("success", "success"), events);
    }

    @Test
    public void oneStoreOperationAtATime() {
        facade.initialize(callback);
        facade.purchase("order-1", "gem", "account-1", callback);
        // The purchase stays open until idle, so this restore is refused as a second operation.
        facade.restore(callback);
        idle();
        // Once the canceled purchase has finished, a new restore is accepted and succeeds.
        facade.restore(callback);
        assertEquals(List.of("success", "GOOGLE_PLAY_MULTIPLE_BUY_REQUEST_REFUSED",
                "GOOGLE_PLAY_PURCHASE_USER_CANCELED", "success"), events);
    }

    @Test
    public void consumeFinishesADeliveredPurchase() {
        facade.initialize(callback);
        buy("gem", Purchase.PurchaseState.PURCHASED);
        // Consuming removes the gem from the store's owned list, so the next buy of gem is paid
        // and delivered again instead of being refused.
        facade.consume(deliveries.get(0), callback);
        buy("gem", Purchase.PurchaseState.PURCHASED);
        assertEquals(List.of("success", "success", "success", "success"), events);
        assertEquals(2, deliveries.size());
    }

    @Test
    public void consumeFailsOnMissingTokenUnknownTypeOrStoreError() {
        facade.initialize(callback);
        buy("gem", Purchase.PurchaseState.PURCHASED);
        Delivery delivery = deliveries.get(0);
        // Reuses the delivered token so the unknown-type case below fails only because of its
        // type.
        Purchase owned = new Purchase("gem", delivery.getPurchaseToken(), 1000, Purchase.PurchaseState.PURCHASED, "account-1", "order-1");
        Purchase tokenless = new Purchase("gem", "", 1000, Purchase.PurchaseState.PURCHASED, "account-1", "order-1");
        // A delivery with an empty token fails.
        facade.consume(Delivery.fromPurchase(INAPP, tokenless), callback);
        // An unrecognized item type fails even though its token is owned.
        facade.consume(Delivery.fromPurchase("unknown", owned), callback);
        facade.consume(delivery, callback);
        // The first consume of the real delivery succeeded, so the store no longer owns that token
        // and this second consume fails.
        facade.consume(delivery, callback);
        assertEquals(List.of("success", "success", "GOOGLE_PLAY_CONSUME_FAILED", "GOOGLE_PLAY_CONSUME_FAILED",
                "success", "GOOGLE_PLAY_CONSUME_FAILED"), events);
    }

    @Test
    public void subscriptionIsPricedFromItsFirstOfferAndAcknowledged() {
        StandInStore.addProduct(SUBS, "vip", "VIP", "USD", 4_990_000, 0);
        BillingAgent agent = new BillingAgent(activity, deliveries::add);
        agent.initialize(callback);
        agent.fetchStoreProducts(SUBS, List.of("vip"), fetchCallback);
        StandInStore.payNextFlow(Purchase.PurchaseState.PURCHASED);
        agent.purchase(SUBS, "order-1", "vip", "account-1", callback);
        idle();
        // Consume on a subscription leaves it owned, so the restore below hands the same vip
        // purchase on a second time.
        agent.consume(deliveries.get(0), callback);
        agent.restore(SUBS, callback);
        // The first phase's 4,990,000 micros show as USD 4.99.
        assertEquals("USD 4.99", products.get(0).getPrice());
        assertEquals(List.of("success", "success", "success", "success"), events);
        assertEquals(List.of("vip", "vip"), Arrays.asList(deliveries.get(0).getProductId(), deliveries.get(1).getProductId()));
    }

    @Test
    public void restoreHandsOnEachOwnedPurchasedItem() {
        facade.initialize(callback);
        buy("gem", Purchase.PurchaseState.PURCHASED);
        // The pending coin purchase is owned but not PURCHASED, so the restore below skips it.
        buy("coin", Purchase.PurchaseState.PENDING);
        List<Delivery> restored = new ArrayList<>();
        // The new listener sends restored purchases to a fresh list, kept apart from the earlier
        // purchase deliveries.
        facade.setTransactionListener(restored::add);
        facade.restore(callback);
        assertEquals(1, restored.size());
        assertEquals(deliveries.get(0).getPurchaseToken(), restored.get(0).getPurchaseToken());
        assertEquals("success", events.get(events.size() - 1));
    }

    @Test
    public void resumeReconnectsAndDestroyDisposes() {
        StandInStore.setAvailable(false);
        facade.initialize(callback);
        StandInStore.setAvailable(true);
        // Resume connects again now that the store is available, so the next restore succeeds.
        facade.resume();
        facade.restore(callback);
        facade.destroy();
        // After destroy, calls fail as disposed again.
        facade.restore(callback);
        assertEquals(List.of("GOOGLE_PLAY_IAB_SETUP_FAILED", "success", "GOOGLE_PLAY_IAB_DISPOSED"), events);
    }

    @Test
    public void onlyAProfileThatDisallowsAccountChangesIsRestricted() {
        RestrictedProfileChecker checker = new RestrictedProfileChecker();
        // With no user restriction set, the check succeeds.
        checker.checkRestrictions(activity, callback);
        UserManager userManager = (UserManager) activity.getSystemService(Context.USER_SERVICE);
        // Setting DISALLOW_MODIFY_ACCOUNTS for the current user makes the next check fail as
        // restricted.
        shadowOf(userManager).setUserRestriction(Process.myUserHandle(), UserManager.DISALLOW_MODIFY_ACCOUNTS, true);
        checker.checkRestrictions(activity, callback);
        assertEquals(List.of("success", "GOOGLE_PLAY_PURCHASE_RESTRICTED"), events);
    }
}
