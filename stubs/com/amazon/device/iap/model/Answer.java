// Stand-in for the Amazon in-app purchasing SDK (a billing service, not rebuilt).
package com.amazon.device.iap.model;

/** What every answer of the store carries: the request it answers, its status and the user. */
abstract class Answer<S extends Enum<S>> {
    private final RequestId requestId;
    private final S status;
    private final UserData userData;

    Answer(RequestId requestId, S status, UserData userData) {
        this.requestId = requestId;
        this.status = status;
        this.userData = userData;
    }

    public RequestId getRequestId() {
        return requestId;
    }

    public S getRequestStatus() {
        return status;
    }

    public UserData getUserData() {
        return userData;
    }
}
