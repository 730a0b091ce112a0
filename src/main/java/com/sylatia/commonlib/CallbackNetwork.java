package com.sylatia.commonlib;

/**
 * Outcome of one request made through CommonNetworkBroker. Exactly one method is called, on the
 * main looper: success with the response body text for a 2xx status, authFailure for 401,
 * serverFailure for 5xx, failure with the status and body for any other status, and
 * networkFailure when no response arrived.
 */
public interface CallbackNetwork {
    void success(Object result);

    void failure(int code, String description);

    void networkFailure();

    void serverFailure();

    void authFailure();
}
