package com.dalsaren.fbphone;

/**
 * FB call terminated callback
 */
public interface FBTerminatedCallbacks {
    void terminatedCall(FBUser fbUser, int sipErrorCode, String message);
}
