// Stand-in for the Amazon in-app purchasing SDK (a billing service, not rebuilt).
package com.amazon.device.iap.model;

public enum FulfillmentResult {
    FULFILLED, UNAVAILABLE
}
