/*
 * Shows a translucent ad as a full-screen dialog over the current activity, forwarding its
 * lifecycle to the controller registered under the given id.
 */
package com.meldelix.sdk.mobileads;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

/**
 * The ad container for translucent ads, over the app's activity. Dismissing it ends the ad.
 */
class InterstitialTranslucentDialog extends Dialog implements AdContainer {
    private final InterstitialAdContainerDelegate mDelegate;

    InterstitialTranslucentDialog(Context context, int delegateId) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        // Looked up at construction; an unknown id leaves the delegate null, and onCreate then
        // dismisses the dialog.
        mDelegate = InterstitialAdContainerDelegateProvider.getDelegate(delegateId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mDelegate == null) {
            dismiss();
            return;
        }
        mDelegate.onAdContainerCreated(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mDelegate != null) {
            mDelegate.onAdContainerVisible(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mDelegate != null) {
            // Stopping, which dismissing causes, is reported as the container's destruction; the
            // dialog sends no separate hidden event.
            mDelegate.onAdContainerDestroyed(this);
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so without a controller the back key does nothing and the dialog
        // stays open.
        if (mDelegate != null) {
            mDelegate.onUserRequestedClose(this);
        }
    }

    @Override
    public void closeAd() {
        dismiss();
    }
}
