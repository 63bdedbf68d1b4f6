/*
 * Abstracts the window an ad draws in, so controllers can fill and close either kind of container
 * alike.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.view.View;

/**
 * A window that shows an ad: InterstitialActivity or InterstitialTranslucentDialog.
 */
public interface AdContainer {
    void closeAd();

    Context getContext();

    void setContentView(View view);
}
