/*
 * Carries an adapter's events back to its controller. Most callbacks pass the adapter itself, so
 * the controller can ignore events from one it no longer holds, as
 * InterstitialController.onLoadedAd does.
 */
package com.meldelix.sdk.mobileads;

/**
 * What a creative adapter tells the controller that loads and shows it.
 */
public interface CreativeAdapterDelegate {
    void onLoadedAd(CreativeAdapter adapter, AdLifeCycleCallbackDetails callbackDetails);

    /**
     * errorDetails is free text; callbackDetails may be null, as HtmlCreativeAdapter passes it.
     */
    void onFailedToLoadAd(CreativeAdapter adapter, String errorDetails, AdLifeCycleCallbackDetails callbackDetails);

    void onDisplayedDirectAd(CreativeAdapter adapter);

    void onFailedToDisplayDirectAd(CreativeAdapter adapter, AdLifeCycleCallbackDetails callbackDetails);

    void onDirectAdClosed(CreativeAdapter adapter);

    void onClickedAd(CreativeAdapter adapter);

    void onIncentivizedAdCredit();

    void onCreativeAdapterRequestClose(CreativeAdapter adapter);

    /** Impression-level revenue data for the impression is available. */
    void onReceivedIlrd(String impressionId);

    void handleSerialW2EProceed();
}
