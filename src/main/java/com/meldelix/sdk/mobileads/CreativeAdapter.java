/*
 * Defines the contract each creative implements. An adapter loads with a context, then either
 * shows in a container the controller supplies or, if it is a direct adapter, shows itself. Its
 * lifecycle hooks follow the container's visibility, and its getters feed reporting and revenue
 * tracking.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;

import com.meldelix.sdk.mobileads.model.AdContent;

/**
 * Loads and shows one creative: the SDK's own HTML or a third-party network's ad.
 */
public interface CreativeAdapter {
    /**
     * Reports the outcome through its delegate rather than a return value, as HtmlCreativeAdapter
     * does.
     */
    void loadAd(Context context);

    /** Shows the loaded creative in the container. */
    void showAd(AdContainer container);

    /** Direct adapters show the ad themselves, without a container. */
    boolean isDirect();

    void showDirectAd(String surfaceName);

    boolean isAdTranslucent();

    void onAdVisible();

    void onAdHidden();

    void onCloseAllowedChanged(DismissalOptions.CloseButtonPosition closeButtonPosition);

    /** The user asked to close; the adapter answers with onCreativeAdapterRequestClose. */
    void requestClose();

    void destroyAd();

    AdContent getAdContent();

    String getNetworkType();

    String getNetworkName();

    String getNetworkRequestID();

    String getNetworkLineItemId();

    String getNetworkLineItemName();

    String getCreativeId();

    String getAdGroupId();

    String getTargetingKeywordsString();

    String getBannerAdSize();

    Double getPublisherRevenue();

    Double getRevenue();

    String getPrecision();

    String getCountry();

    void clearRevenueData();
}
