/*
 * Receives an interstitial's load, display, dismiss, skip and memory-threshold events; every
 * registered listener gets each event in the order the listeners were added.
 */
package com.meldelix.sdk.mobileads;

/**
 * What an app hears of an interstitial's lifecycle.
 */
public interface InterstitialAdDelegate {
    void onLoadedAd(AdLifeCycleCallbackDetails callbackDetails);

    void onFailedToLoadAd(AdLifeCycleCallbackDetails callbackDetails);

    void onDisplayedAd();

    void onFailedToDisplayAd(boolean hasMoreAds, AdLifeCycleCallbackDetails callbackDetails);

    void onDismissedAd();

    void onSkippedAd();

    /** type is PRECACHE or SHOW. */
    void onFailedMemoryThreshold(String type);
}
