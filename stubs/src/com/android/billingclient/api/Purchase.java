// Stand-in for Google Play Billing's Purchase (not served here): made only by tests, see
// BillingClient.addTestPurchase.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class Purchase {
    final String productId, productType, token;
    final int state;
    boolean acknowledged;

    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    /**
     * Play Billing builds a Purchase from purchase JSON and a signature; this stub takes the
     * fields directly.
     */
    public Purchase(String productId, String productType, int state, String token) {
        this.productId = productId;
        this.productType = productType;
        this.state = state;
        this.token = token;
    }

    public int getPurchaseState() { return state; }

    public List<String> getProducts() { return Collections.singletonList(productId); }

    public String getPurchaseToken() { return token; }

    public boolean isAcknowledged() { return acknowledged; }
}
