/*
 * Records a store product's id, title, display price, price in micros and currency code in one
 * immutable value built from ProductDetails. fromProductDetail chooses where the price comes from
 * by product type, so callers read the same fields for one-time products and subscriptions.
 */
package com.norlanex.link.purchase.model;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;

/**
 * A store product as the app receives it.
 */
public class ProductInfo {
    private final String productId;
    private final String title;
    private final String price;
    /**
     * Price in millionths of the currency unit, so 990,000 micros is 0.99 USD.
     */
    private final long priceAmountMicros;
    private final String priceCurrencyCode;

    private ProductInfo(String productId, String title, String price, long priceAmountMicros, String priceCurrencyCode) {
        this.productId = productId;
        this.title = title;
        this.price = price;
        this.priceAmountMicros = priceAmountMicros;
        this.priceCurrencyCode = priceCurrencyCode;
    }

    /**
     * In-app products are priced from their one-time offer, subscriptions from the first pricing
     * phase of their first offer.
     */
    public static ProductInfo fromProductDetail(ProductDetails detail) {
        // Every type other than SUBS is read as a one-time product. A subscription must have at
        // least one offer, and that offer at least one pricing phase.
        if (detail.getProductType().equals(BillingClient.ProductType.SUBS)) {
            // Only the first phase of the first offer is read. Example: the test's vip
            // subscription listed at 4,990,000 micros comes back as USD 4.99 from this phase.
            ProductDetails.PricingPhase phase = detail.getSubscriptionOfferDetails().get(0)
                    .getPricingPhases().getPricingPhaseList().get(0);
            return new ProductInfo(detail.getProductId(), detail.getTitle(), phase.getFormattedPrice(),
                    phase.getPriceAmountMicros(), phase.getPriceCurrencyCode());
        }
        // All three price fields come from the single one-time offer. Example: coin at 1,990,000
        // micros gives the display price USD 1.99.
        ProductDetails.OneTimePurchaseOfferDetails offer = detail.getOneTimePurchaseOfferDetails();
        return new ProductInfo(detail.getProductId(), detail.getTitle(), offer.getFormattedPrice(),
                offer.getPriceAmountMicros(), offer.getPriceCurrencyCode());
    }

    public String getProductId() {
        return productId;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    @Override
    public String toString() {
        return "ProductInfo{productId=" + productId + ", title=" + title + ", price=" + price
                + ", priceAmountMicros=" + priceAmountMicros + ", priceCurrencyCode=" + priceCurrencyCode + "}";
    }
}
