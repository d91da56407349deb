// Stand-in for the Amazon in-app purchasing SDK (a billing service, not rebuilt).
package com.amazon.device.iap.model;

public final class PurchaseResponse extends Answer<PurchaseResponse.RequestStatus> {
    public enum RequestStatus { SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_PURCHASED, NOT_SUPPORTED }

    private final Receipt receipt;

    public PurchaseResponse(RequestId requestId, RequestStatus status, UserData userData, Receipt receipt) {
        super(requestId, status, userData);
        this.receipt = receipt;
    }

    public Receipt getReceipt() {
        return receipt;
    }
}
