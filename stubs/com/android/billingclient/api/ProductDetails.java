// Stand-in for Google Play Billing, which no registry here serves: a product found, with one offer when it is a
// subscription.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class ProductDetails {
    private final String productId;
    private final String productType;

    ProductDetails(String productId, String productType) {
        this.productId = productId;
        this.productType = productType;
    }

    public String getProductType() {
        return productType;
    }

    public String getDescription() {
        return productId;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return Collections.singletonList(new SubscriptionOfferDetails());
    }

    public static class SubscriptionOfferDetails {
        public String getOfferToken() {
            return "offer";
        }
    }
}
