/*
 * Public face of an interstitial slot. Each call forwards to one InterstitialController built with
 * the slot name and credit queue, and delegates added here receive that controller's lifecycle
 * events.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;

/**
 * An interstitial ad slot: load() precaches an ad, show() displays it, loading first if needed.
 * The app's activity must stay alive while the slot is used.
 */
public class InterstitialAd {
    final InterstitialController mController;

    public InterstitialAd(Activity activity, String adSlotName, IncentivizedCreditQueue incentivizedCreditQueue) {
        mController = new InterstitialController(activity,
                new BaseInterstitialControllerParameters(adSlotName, incentivizedCreditQueue));
    }

    public void addDelegate(InterstitialAdDelegate delegate) {
        mController.addDelegateInternal(delegate);
    }

    public void load() {
        mController.loadAd();
    }

    /**
     * @param precachedOnly fail instead of loading when no precached ad is ready
     * @param surfaceName   where in the app the ad shows, for reporting
     */
    public void show(Activity activity, boolean precachedOnly, String surfaceName) {
        mController.show(activity, precachedOnly, surfaceName);
    }

    public void destroy() {
        // Clears the added delegates, so they hear nothing of later events.
        mController.destroyInternal();
    }
}
