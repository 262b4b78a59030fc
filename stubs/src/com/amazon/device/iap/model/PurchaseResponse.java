// Stand-in for Amazon IAP's PurchaseResponse (not served here).
package com.amazon.device.iap.model;

public class PurchaseResponse {
    /**
     * Lacks Amazon's INVALID_SKU and ALREADY_PURCHASED statuses.
     */
    public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

    private final RequestStatus status;
    private final Receipt receipt;

    public PurchaseResponse(RequestStatus status, Receipt receipt) {
        this.status = status;
        this.receipt = receipt;
    }

    public RequestStatus getRequestStatus() { return status; }

    public Receipt getReceipt() { return receipt; }
}
