// Stand-in for the Play billing client, which no registry here serves (see README). It answers
// unpaid unless a test says otherwise.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The in-memory store behind every BillingClient: its catalogue, the owned purchases and how the
 * next billing flow ends. Only a test's own call to payNextFlow makes a flow end in a purchase.
 */
public final class StandInStore {
    static boolean available = true;
    static final Map<String, ProductDetails> catalogue = new LinkedHashMap<>();
    static final List<Purchase> owned = new ArrayList<>();
    static Integer nextPurchaseState;
    static int tokenCount;

    private StandInStore() {
    }

    public static void reset() {
        available = true;
        catalogue.clear();
        owned.clear();
        nextPurchaseState = null;
    }

    /** An unavailable store refuses connections with BILLING_UNAVAILABLE. */
    public static void setAvailable(boolean isAvailable) {
        available = isAvailable;
    }

    /**
     * Lists a product as the app's store listing would. An in-app product takes the first price as
     * its one-time offer; a subscription gets one offer a price, each with a single pricing phase.
     */
    public static void addProduct(String productType, String productId, String title, String currencyCode, long... priceMicros) {
        List<ProductDetails.SubscriptionOfferDetails> offers = new ArrayList<>();
        for (long micros : priceMicros) {
            List<ProductDetails.PricingPhase> phases = new ArrayList<>();
            phases.add(phase(currencyCode, micros));
            offers.add(new ProductDetails.SubscriptionOfferDetails(productId + "-offer" + offers.size(), new ProductDetails.PricingPhases(phases)));
        }
        boolean inApp = productType.equals(BillingClient.ProductType.INAPP);
        catalogue.put(productId, new ProductDetails(productId, productType, title,
                inApp ? new ProductDetails.OneTimePurchaseOfferDetails(phase(currencyCode, priceMicros[0])) : null,
                inApp ? null : offers));
    }

    /** Makes the next billing flow end in a purchase in this state (PURCHASED or PENDING). */
    public static void payNextFlow(int purchaseState) {
        nextPurchaseState = purchaseState;
    }

    private static ProductDetails.PricingPhase phase(String currencyCode, long micros) {
        String formatted = String.format(Locale.US, "%s %.2f", currencyCode, micros / 1_000_000.0);
        return new ProductDetails.PricingPhase(formatted, micros, currencyCode);
    }
}
