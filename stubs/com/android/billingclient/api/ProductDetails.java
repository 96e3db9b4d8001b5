/*
 * Stand-in for the Google Play Billing Library (com.android.billingclient.api), which talks to the
 * Play Store app and is not rebuilt here. It answers unpaid: no products and no purchases, and a
 * purchase flow that never completes, unless a test sets them through BillingClient.
 */
package com.android.billingclient.api;

public class ProductDetails {
    private final String productId;
    private final String title;
    private final String description;
    private final OneTimePurchaseOfferDetails offer;

    /**
     * A null price leaves getOneTimePurchaseOfferDetails null, as the library does for a product
     * without a one-time offer.
     */
    public ProductDetails(String productId, String title, String description, String formattedPrice) {
        this.productId = productId;
        this.title = title;
        this.description = description;
        this.offer = formattedPrice == null ? null : new OneTimePurchaseOfferDetails(formattedPrice);
    }

    public String getProductId() {
        return productId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return offer;
    }

    public static class OneTimePurchaseOfferDetails {
        private final String formattedPrice;

        OneTimePurchaseOfferDetails(String formattedPrice) {
            this.formattedPrice = formattedPrice;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }
    }
}
