// Stand-in for Amazon IAP's PurchasingService (not served here): user data and product data
// succeed, a purchase always FAILS (unpaid); purchase updates hold only the receipts a test added
// with addTestReceipt; notifyFulfillment calls are recorded in fulfillments. Callbacks run on the
// main thread.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PurchasingService {
    private static final List<Receipt> testReceipts = new ArrayList<>();
    public static final Map<String, FulfillmentResult> fulfillments = new LinkedHashMap<>();
    private static PurchasingListener listener;

    public static void addTestReceipt(Receipt receipt) { testReceipts.add(receipt); }

    public static void reset() {
        testReceipts.clear();
        fulfillments.clear();
    }

    private static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }

    public static void registerListener(Context context, PurchasingListener l) { listener = l; }

    /**
     * Returns nothing here, unlike Amazon's method, which returns a RequestId.
     */
    public static void getUserData() {
        post(() -> listener.onUserDataResponse(new UserDataResponse(UserDataResponse.RequestStatus.SUCCESSFUL)));
    }

    /**
     * The reset flag is ignored and hasMore is always false, so each call returns every test
     * receipt, where Amazon with reset false returns only updates since the last call.
     */
    public static void getPurchaseUpdates(boolean reset) {
        List<Receipt> receipts = new ArrayList<>(testReceipts);
        post(() -> listener.onPurchaseUpdatesResponse(
                new PurchaseUpdatesResponse(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, receipts, false)));
    }

    public static void getProductData(Set<String> skus) {
        post(() -> listener.onProductDataResponse(new ProductDataResponse(ProductDataResponse.RequestStatus.SUCCESSFUL)));
    }

    public static void purchase(String sku) {
        Receipt receipt = new Receipt("unpaid-" + sku, sku, false);
        post(() -> listener.onPurchaseResponse(new PurchaseResponse(PurchaseResponse.RequestStatus.FAILED, receipt)));
    }

    public static void notifyFulfillment(String receiptId, FulfillmentResult result) { fulfillments.put(receiptId, result); }
}
