// Stand-in for the Amazon in-app purchasing SDK (a billing service, not rebuilt).
package com.amazon.device.iap.model;

import java.util.List;

public final class PurchaseUpdatesResponse extends Answer<PurchaseUpdatesResponse.RequestStatus> {
    public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

    private final List<Receipt> receipts;
    private final boolean hasMore;

    /**
     * Accepts nulls unchecked; Amazon's class rejects a null request id or status.
     */
    public PurchaseUpdatesResponse(RequestId requestId, RequestStatus status, UserData userData, List<Receipt> receipts, boolean hasMore) {
        super(requestId, status, userData);
        this.receipts = receipts;
        this.hasMore = hasMore;
    }

    public List<Receipt> getReceipts() {
        return receipts;
    }

    public boolean hasMore() {
        return hasMore;
    }
}
