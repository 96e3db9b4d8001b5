/*
 * Stand-in for the Google Play Billing Library (com.android.billingclient.api), which talks to the
 * Play Store app and is not rebuilt here. It answers unpaid: no products and no purchases, and a
 * purchase flow that never completes, unless a test sets them through BillingClient.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class QueryProductDetailsParams {

    final List<String> productIds = new ArrayList<>();

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final QueryProductDetailsParams params = new QueryProductDetailsParams();

        public Builder setProductList(List<Product> products) {
            for (Product product : products) {
                params.productIds.add(product.productId);
            }
            return this;
        }

        public QueryProductDetailsParams build() {
            return params;
        }
    }

    public static class Product {
        String productId;

        public static Builder newBuilder() {
            return new Builder();
        }

        public static class Builder {
            private final Product product = new Product();

            public Builder setProductId(String productId) {
                product.productId = productId;
                return this;
            }

            /**
             * The type is dropped, so queryProductDetailsAsync matches by id alone; the library
             * sends it to the store with the id.
             */
            public Builder setProductType(String type) {
                return this;
            }

            public Product build() {
                return product;
            }
        }
    }
}
