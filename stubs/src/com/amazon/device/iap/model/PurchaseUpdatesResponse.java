// Stand-in for Amazon IAP's PurchaseUpdatesResponse (not served here).
package com.amazon.device.iap.model;

import java.util.List;

/**
 * Has no request id or user data, unlike Amazon's class.
 */
public class PurchaseUpdatesResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

    private final RequestStatus status;
    private final List<Receipt> receipts;
    private final boolean hasMore;

    public PurchaseUpdatesResponse(RequestStatus status, List<Receipt> receipts, boolean hasMore) {
        this.status = status;
        this.receipts = receipts;
        this.hasMore = hasMore;
    }

    public RequestStatus getRequestStatus() { return status; }

    public List<Receipt> getReceipts() { return receipts; }

    public boolean hasMore() { return hasMore; }
}
