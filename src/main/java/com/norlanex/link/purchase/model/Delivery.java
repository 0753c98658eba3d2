/*
 * Holds an immutable record of one store purchase: the item type given by the caller, the
 * purchase's first product id, its token, and the two identifiers carried on the purchase.
 * Instances are made only through fromPurchase and are read through getters. toString prints every
 * field and is used for log lines.
 */
package com.norlanex.link.purchase.model;

import com.android.billingclient.api.Purchase;

/**
 * A purchase as the app receives it: what to deliver, and the token that consume needs.
 */
public class Delivery {
    private final String itemType;
    private final String productId;
    private final String purchaseToken;
    private final String linkOrderId;
    private final String accountId;

    private Delivery(String itemType, String productId, String purchaseToken, String linkOrderId, String accountId) {
        this.itemType = itemType;
        this.productId = productId;
        this.purchaseToken = purchaseToken;
        this.linkOrderId = linkOrderId;
        this.accountId = accountId;
    }

    /**
     * The link order id and account id are the ones PurchaseOperation records on the billing flow.
     * Throws when the purchase names no product or carries no account identifiers.
     */
    public static Delivery fromPurchase(String itemType, Purchase purchase) {
        Purchase.AccountIdentifiers ids = purchase.getAccountIdentifiers();
        return new Delivery(itemType, purchase.getProducts().get(0), purchase.getPurchaseToken(),
                ids.getObfuscatedProfileId(), ids.getObfuscatedAccountId());
    }

    public String getItemType() {
        return itemType;
    }

    public String getProductId() {
        return productId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getLinkOrderId() {
        return linkOrderId;
    }

    public String getAccountId() {
        return accountId;
    }

    @Override
    public String toString() {
        return "Delivery{itemType=" + itemType + ", productId=" + productId + ", purchaseToken=" + purchaseToken
                + ", linkOrderId=" + linkOrderId + ", accountId=" + accountId + "}";
    }
}
