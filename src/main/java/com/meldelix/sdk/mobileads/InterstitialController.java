/*
 * Drives one interstitial slot from request to display. loadAd checks memory, asks the ad engine
 * for a line item, builds the matching creative adapter by reflection or as HTML, and starts its
 * load. Three main-thread timers guard the creative load, the display wait and how long a loaded
 * ad stays valid. The superclass holds the load, display, request id, result and adapter state;
 * this class supplies the timers, the app delegate list and the event fan-out. Stale responses and
 * replaced adapters are filtered by request id and identity.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;

import com.meldelix.sdk.mobileads.adengine.AdEngineClient;
import com.meldelix.sdk.mobileads.adengine.AdEngineClientStorage;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.MemoryUtils;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The interstitial controller behind InterstitialAd: asks the ad server for an ad, creates its
 * creative adapter, runs the timeouts and tells the app's delegates.
 */
class InterstitialController extends BaseInterstitialController {
    /**
     * 10,000 ms, i.e. 10 s for the adapter to report a load before it counts as timed out.
     */
    static final long CREATIVE_LOAD_TIMEOUT_MS = 10000;
    /**
     * 8,000 ms: when it runs out, the display timer fails the load with cause AdAbandoned.
     */
    static final long DISPLAY_TIMEOUT_MS = 8000;
    /**
     * 30 * 60 * 1000 = 1,800,000 ms, so a loaded ad not shown within 30 minutes is discarded.
     */
    static final long EXPIRY_MS = 30 * 60 * 1000;

    /**
     * Copy-on-write, so a delegate may add listeners while an event is being delivered without a
     * ConcurrentModificationException; each loop sees a snapshot.
     */
    private final List<InterstitialAdDelegate> mDelegates = new CopyOnWriteArrayList<>();

    private final Runnable mCreativeLoadTimeout = new Runnable() {
        @Override
        public void run() {
            handleAdLoadFailure(AdEvent.FailedLoadAdCause.Timeout, "The creative did not load in time", null);
        }
    };

    private final Runnable mDisplayTimeout = new Runnable() {
        @Override
        public void run() {
            handleAdLoadFailure(AdEvent.FailedLoadAdCause.AdAbandoned, "The ad was not ready to display in time", null);
        }
    };

    private final Runnable mExpiry = new Runnable() {
        @Override
        public void run() {
            // The reported age is now minus the load completion time, about 1,800,000 ms when the
            // timer runs its full course; reset(true) then clears the slot.
            getReportService().reportDiscardedAd(mAdResult.ad, System.currentTimeMillis() - mLoadCompleteTime,
                    AdEvent.DiscardCause.Expired);
            reset(true);
        }
    };

    InterstitialController(Context context, BaseInterstitialControllerParameters params) {
        super(context, params);
    }

    @Override
    String getAdSlotType() {
        return "Interstitial";
    }

    @Override
    void loadAd() {
        // show() calls this on a loaded or loading ad too: only an idle slot starts a load.
        if (mLoadState != Interstitial.LoadState.IDLE) {
            return;
        }
        super.loadAd();

        // The memory check runs only when both the global feature and the threshold setting are
        // on. A failing check reports MemoryThreshold and puts the slot back to IDLE, so a later
        // load can try again.
        if (MeldelixAdsManager.memoryFeatureEnabled && MeldelixAdsManager.isMemoryThresholdEnabled()) {
            HashMap<String, Object> memData = MemoryUtils.getWithinMemoryThresholdInfo(getActivityContext(), "Loading " + getAdSlotName());
            if (!(Boolean) memData.get("IS_WITHIN_MEMORY_THRESHOLD")) {
                handleAdLoadFailure(AdEvent.FailedLoadAdCause.MemoryThreshold, (String) memData.get("MESSAGE"), null);
                mLoadState = Interstitial.LoadState.IDLE;
                return;
            }
        }

        // The request id is captured now, so the response can be matched to this load even if
        // mRequestId changes meanwhile.
        final String requestId = mRequestId;
        new AdEngineClient().requestAd(getAdSlotName(), requestId,
                AdEngineClientStorage.getSharedStorage(getActivityContext()).getDynamicBidfloor(),
                new AdEngineClient.Listener() {
                    @Override
                    public void onAdSlotResult(AdSlotResult result) {
                        // The slot was reset or destroyed while the request was out.
                        if (mLoadState != Interstitial.LoadState.LOADING_AD || !requestId.equals(mRequestId)) {
                            return;
                        }
                        onAdResult(result);
                    }
                });
    }

    private void onAdResult(AdSlotResult result) {
        // The result is stored even when it holds no ad, so later reads of the result see the
        // unfulfilled response.
        mAdResult = result;
        if (result.ad == null) {
            handleAdLoadFailure(AdEvent.FailedLoadAdCause.Unfulfilled, "The ad server has no ad for " + getAdSlotName(), null);
            return;
        }
        try {
            // A missing class or constructor fails the load with LoadLineItemFailed, and no
            // attempt is counted.
            mCreativeAdapter = createCreativeAdapter(result.ad);
        } catch (ReflectiveOperationException e) {
            handleAdLoadFailure(AdEvent.FailedLoadAdCause.LoadLineItemFailed, "No adapter " + result.ad.getAdapterClassName(), null);
            return;
        }
        // Counted once per adapter built; the superclass's creative load then takes over.
        mCreativesAttempted++;
        loadAdCreative();
    }

    private CreativeAdapter createCreativeAdapter(LineItem ad) throws ReflectiveOperationException {
        if (ad.getAdCreativeType() == LineItem.AdCreativeType.ThirdParty) {
            // A third-party class must have a public constructor taking (LineItem,
            // CreativeAdapterDelegate); the controller passes itself as the delegate.
            return (CreativeAdapter) Class.forName(ad.getAdapterClassName())
                    .getConstructor(LineItem.class, CreativeAdapterDelegate.class)
                    .newInstance(ad, this);
        }
        // Every other creative type falls back to the HTML adapter.
        return new HtmlCreativeAdapter(ad, this);
    }

    @Override
    public void onLoadedAd(CreativeAdapter adapter, AdLifeCycleCallbackDetails callbackDetails) {
        // Compared by identity. A late load from a replaced adapter does not cancel the timer or
        // change the last network name, but the superclass still receives the event.
        boolean current = mCreativeAdapter == adapter;
        if (current) {
            cancelCreativeLoadTimeout();
            mLastLoadedNetworkName = adapter.getNetworkName();
        }
        super.onLoadedAd(adapter, callbackDetails);
        // A loaded ad that nobody waits for expires.
        if (current && getDisplayState() == Interstitial.DisplayState.IDLE) {
            startExpiryTimeout();
        }
    }

    @Override
    void resetStatesForSharedAd() {
        // Ends the display attempt; the load state and its failure cause stay for the next show.
        mDisplayState = Interstitial.DisplayState.IDLE;
        cancelDisplayTimeout();
        dismissProgressDialog();
    }

    @Override
    void startCreativeLoadTimeout() {
        getHandler().postDelayed(mCreativeLoadTimeout, CREATIVE_LOAD_TIMEOUT_MS);
    }

    @Override
    void cancelCreativeLoadTimeout() {
        // removeCallbacks drops every pending post of this one runnable, so a cancel after several
        // starts leaves none pending.
        getHandler().removeCallbacks(mCreativeLoadTimeout);
    }

    @Override
    void startDisplayTimeout() {
        getHandler().postDelayed(mDisplayTimeout, DISPLAY_TIMEOUT_MS);
    }

    @Override
    void cancelDisplayTimeout() {
        getHandler().removeCallbacks(mDisplayTimeout);
    }

    @Override
    void startExpiryTimeout() {
        getHandler().postDelayed(mExpiry, EXPIRY_MS);
    }

    @Override
    void cancelExpiryTimeout() {
        getHandler().removeCallbacks(mExpiry);
    }

    @Override
    void addDelegateInternal(InterstitialAdDelegate delegate) {
        mDelegates.add(delegate);
    }

    @Override
    void destroyInternal() {
        // Delegates are cleared first, so events raised by the teardown reach no app listener.
        mDelegates.clear();
        cancelExpiryTimeout();
        destroy();
    }

    @Override
    void notifyDelegatesLoadedAd(AdLifeCycleCallbackDetails callbackDetails) {
        for (InterstitialAdDelegate delegate : mDelegates) delegate.onLoadedAd(callbackDetails);
    }

    @Override
    void notifyDelegatesFailedToLoadAd(AdLifeCycleCallbackDetails callbackDetails) {
        for (InterstitialAdDelegate delegate : mDelegates) delegate.onFailedToLoadAd(callbackDetails);
    }

    @Override
    void notifyDelegatesDisplayedAd() {
        for (InterstitialAdDelegate delegate : mDelegates) delegate.onDisplayedAd();
    }

    @Override
    void notifyDelegatesFailedToDisplayAd(boolean hasMoreAds, AdLifeCycleCallbackDetails callbackDetails) {
        for (InterstitialAdDelegate delegate : mDelegates) delegate.onFailedToDisplayAd(hasMoreAds, callbackDetails);
    }

    @Override
    void notifyDelegatesDismissedAd() {
        for (InterstitialAdDelegate delegate : mDelegates) delegate.onDismissedAd();
    }

    @Override
    void notifyDelegatesSkippedAd() {
        for (InterstitialAdDelegate delegate : mDelegates) delegate.onSkippedAd();
    }

    @Override
    void notifyDelegatesFailedMemoryThreshold(String type) {
        for (InterstitialAdDelegate delegate : mDelegates) delegate.onFailedMemoryThreshold(type);
    }
}
