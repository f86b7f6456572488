// Stand-in for Google Play Billing (com.android.billingclient.api): there is no store on this device, so
// the billing service is unavailable and nothing is ever bought. Consuming a purchase answers OK, so a test
// may hand the app's PurchasesUpdatedListener a Purchase. Written from the app's calls only.
package com.android.billingclient.api;

// The store never answers with products here, so nothing creates one outside this package.
public final class ProductDetails {
    private final String productId;
    private final String description;
    private final OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails;

    ProductDetails(String productId, String description, OneTimePurchaseOfferDetails offer) {
        this.productId = productId;
        this.description = description;
        this.oneTimePurchaseOfferDetails = offer;
    }

    public String getProductId() {
        return productId;
    }

    public String getDescription() {
        return description;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return oneTimePurchaseOfferDetails;
    }

    public static final class OneTimePurchaseOfferDetails {
        private final String formattedPrice;

        OneTimePurchaseOfferDetails(String formattedPrice) {
            this.formattedPrice = formattedPrice;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }
    }
}
