// Stand-in for Google Play Billing's QueryProductDetailsParams (not served here); the builders
// are the objects themselves.
package com.android.billingclient.api;

import java.util.List;

public class QueryProductDetailsParams {
    List<Product> products;

    /**
     * newBuilder returns the params object itself; Play Billing uses a separate Builder class.
     */
    public static QueryProductDetailsParams newBuilder() { return new QueryProductDetailsParams(); }

    public QueryProductDetailsParams setProductList(List<Product> products) { this.products = products; return this; }

    public QueryProductDetailsParams build() { return this; }

    public static class Product {
        String productId, productType;

        public static Product newBuilder() { return new Product(); }

        public Product setProductId(String productId) { this.productId = productId; return this; }

        public Product setProductType(String productType) { this.productType = productType; return this; }

        public Product build() { return this; }
    }
}
