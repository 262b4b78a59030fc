// Stand-in for Google Play Billing's AcknowledgePurchaseParams (not served here); the builder is
// the object itself.
package com.android.billingclient.api;

public class AcknowledgePurchaseParams {
    String purchaseToken;

    public static AcknowledgePurchaseParams newBuilder() { return new AcknowledgePurchaseParams(); }

    public AcknowledgePurchaseParams setPurchaseToken(String token) { purchaseToken = token; return this; }

    public AcknowledgePurchaseParams build() { return this; }
}
