// Stand-in for Amazon IAP's UserDataResponse (not served here).
package com.amazon.device.iap.model;

public class UserDataResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

    private final RequestStatus status;

    public UserDataResponse(RequestStatus status) { this.status = status; }

    public RequestStatus getRequestStatus() { return status; }
}
