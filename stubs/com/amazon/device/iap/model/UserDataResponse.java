// Stand-in for the Amazon in-app purchasing SDK (a billing service, not rebuilt).
package com.amazon.device.iap.model;

public final class UserDataResponse extends Answer<UserDataResponse.RequestStatus> {
    public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

    public UserDataResponse(RequestId requestId, RequestStatus status, UserData userData) {
        super(requestId, status, userData);
    }
}
