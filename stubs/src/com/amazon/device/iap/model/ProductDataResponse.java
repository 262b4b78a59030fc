// Stand-in for Amazon IAP's ProductDataResponse (not served here): no product data.
package com.amazon.device.iap.model;

public class ProductDataResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

    private final RequestStatus status;

    public ProductDataResponse(RequestStatus status) { this.status = status; }

    public RequestStatus getRequestStatus() { return status; }
}
