/*
 * Immutable pair of cause and message passed along with load and display callbacks; either may be
 * null, since the constructor accepts any value.
 */
package com.meldelix.sdk.mobileads;

/**
 * Why a lifecycle callback happened: a cause such as Unfulfilled, and a message.
 */
public class AdLifeCycleCallbackDetails {
    private final String mCause;
    private final String mMessage;

    public AdLifeCycleCallbackDetails(String cause, String message) {
        mCause = cause;
        mMessage = message;
    }

    public String getCause() {
        return mCause;
    }

    public String getMessage() {
        return mMessage;
    }
}
