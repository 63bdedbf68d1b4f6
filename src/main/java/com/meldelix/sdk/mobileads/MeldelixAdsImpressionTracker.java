/*
 * Process-wide singleton. send adds the revenue to the stored bid-floor data unless it is null or
 * excluded, then passes the impression to the app's listener if one is set.
 */
package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.adengine.AdEngineClientStorage;

/**
 * Hands impression-level revenue data (ILRD) to the app and keeps the revenue for the dynamic bid
 * floor.
 */
public class MeldelixAdsImpressionTracker {
    private static final MeldelixAdsImpressionTracker sInstance = new MeldelixAdsImpressionTracker();

    public interface Listener {
        void onImpression(Double revenue, String precision, String country, AdImpressionDetails details);
    }

    private volatile Listener mListener;

    public static MeldelixAdsImpressionTracker getInstance() {
        return sInstance;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    void send(Double revenue, String precision, String country, AdImpressionDetails details,
              boolean excludeFromBidfloor, AdEngineClientStorage storage) {
        if (revenue != null && !excludeFromBidfloor) {
            storage.addImpressionRevenue(revenue);
        }
        // Read once into a local, so a listener cleared from another thread cannot turn null
        // between the check and the call.
        Listener listener = mListener;
        if (listener != null) {
            listener.onImpression(revenue, precision, country, details);
        }
    }
}
