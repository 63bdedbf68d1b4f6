/*
 * Holds the state and services that ad slot controllers share: the slot name and context given at
 * construction, a main-thread handler for timers, a report service, and per-load counters that
 * subclasses fill in and reset. Subclasses supply the slot type and may override the close and
 * show hooks. The unfulfilled mask joins two independent failure bits, one from the current result
 * and one from the provider flag.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.LineItem;

/**
 * What every ad slot has: its name and context, the main-thread handler, the report service and
 * the load bookkeeping of the current ad.
 */
abstract class BaseAdSlotController {
    /** getUnfulfilledMask() bit: the ad server had no ad. */
    static final int UNFULFILLED_NO_AD = 1;
    /** getUnfulfilledMask() bit: the third-party provider failed. */
    static final int UNFULFILLED_PROVIDER_FAILED = 2;

    private final Context mContext;
    private final String mAdSlotName;
    /**
     * Bound to the main looper, so anything posted through it runs on the main thread, whatever
     * thread built the controller.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final ReportService mReportService = new ReportService();

    protected long mLoadStartTime;
    protected long mLoadCompleteTime;
    protected int mCreativesAttempted;
    protected boolean mProviderFailed;
    protected String mLastProviderError;
    protected String mLastLoadedNetworkName;

    BaseAdSlotController(Context context, BaseInterstitialControllerParameters params) {
        mContext = context;
        mAdSlotName = params.mAdSlotName;
    }

    abstract String getAdSlotType();

    String getAdSlotName() {
        return mAdSlotName;
    }

    Context getActivityContext() {
        return mContext;
    }

    Handler getHandler() {
        return mHandler;
    }

    ReportService getReportService() {
        return mReportService;
    }

    ClientConfigOptions getClientConfigOptions() {
        return MeldelixAdsManager.getClientConfigOptions();
    }

    int getVolumeForAd() {
        return getClientConfigOptions().getAdVolume();
    }

    /**
     * Resets only the per-load counters; mLastLoadedNetworkName survives and is cleared separately
     * through clearLastLoadedNetworkName.
     */
    protected void setInternalAdParametersToInitial() {
        mLoadStartTime = 0;
        mLoadCompleteTime = 0;
        mCreativesAttempted = 0;
        mProviderFailed = false;
        mLastProviderError = null;
    }

    void clearLastLoadedNetworkName() {
        mLastLoadedNetworkName = null;
    }

    LineItem getAd(AdSlotResult result) {
        return result == null ? null : result.ad;
    }

    String getImpressionId(AdSlotResult result, String requestId) {
        // With no ad, falls back to the request id, so an unfulfilled request still has an id to
        // report under.
        return getAd(result) == null ? requestId : result.ad.getImpressionId();
    }

    int getUnfulfilledMask(AdSlotResult result) {
        // The bits are independent: no ad and a failed provider gives 1 | 2 = 3, an ad with a
        // failed provider gives 2, and 0 means neither.
        return (getAd(result) == null ? UNFULFILLED_NO_AD : 0) | (mProviderFailed ? UNFULFILLED_PROVIDER_FAILED : 0);
    }

    /** The base has no close delay. */
    boolean isCloseAllowed() {
        return true;
    }

    /** Hook: runs just before the adapter shows the ad in the container. */
    void onBeforeShow(CreativeAdapter adapter, AdContainer container) {
    }

    /** Hook: runs just before the adapter is destroyed. */
    void onBeforeDestroy(CreativeAdapter adapter) {
    }
}
