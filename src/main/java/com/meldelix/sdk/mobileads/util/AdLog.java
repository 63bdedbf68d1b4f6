/*
 * Thin static wrappers over android.util.Log that log under the caller's tag. isEnabled asks only
 * about the MeldelixAds tag at INFO, and the other methods do not consult it.
 */
package com.meldelix.sdk.mobileads.util;

import android.content.Context;
import android.util.Log;

/**
 * The SDK's logging, over android.util.Log.
 */
public final class AdLog {
    private static final String TAG = "MeldelixAds";

    private AdLog() {
    }

    public static boolean isEnabled() {
        return Log.isLoggable(TAG, Log.INFO);
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }

    /** A lifecycle milestone, logged with the context it happened in. */
    public static void m(String tag, String message, Context context) {
        // The context's class name is appended with no separator, so the message should end with
        // one; a null context appends nothing.
        Log.i(tag, message + (context == null ? "" : context.getClass().getSimpleName()));
    }
}
