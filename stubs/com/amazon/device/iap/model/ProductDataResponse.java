// Stand-in for the Amazon in-app purchasing SDK (a billing service, not rebuilt).
package com.amazon.device.iap.model;

import java.util.Map;

/**
 * Lacks getUnavailableSkus, which the store's answer has.
 */
public final class ProductDataResponse extends Answer<ProductDataResponse.RequestStatus> {
    public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

    private final Map<String, Product> productData;

    public ProductDataResponse(RequestId requestId, RequestStatus status, Map<String, Product> productData) {
        super(requestId, status, null);
        this.productData = productData;
    }

    public Map<String, Product> getProductData() {
        return productData;
    }
}
