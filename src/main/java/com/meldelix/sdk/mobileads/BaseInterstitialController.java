/*
 * Drives one full-screen ad slot through two state machines: a load state (IDLE, LOADING_AD,
 * AD_READY, FAILED) and a display state (IDLE, WAITING_FOR_AD, OPENING_CONTAINER, DISPLAYED_AD). A
 * show call opens an attempt, starts loading, and then either opens a container or puts up a
 * progress dialog while the load finishes. Creative adapter callbacks (loaded, failed, direct
 * display) and container callbacks (created, visible, hidden, destroyed) move those states
 * forward. Failures go from handleAdLoadFailure to handleAdFailure to adCompleted, and adCompleted
 * either resets or keeps the load running. Subclasses supply the timers and the delegate
 * notifications, and nearly every step sends an event to the report service with durations in
 * epoch milliseconds.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import com.meldelix.sdk.mobileads.adengine.AdEngineClientStorage;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.model.IncentivizedReward;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;
import com.meldelix.sdk.mobileads.util.AdVolumeSettings;
import com.meldelix.sdk.mobileads.util.MemoryUtils;

import java.util.HashMap;
import java.util.UUID;

/**
 * The adapter and the container both report back to this one object. Most callbacks first check
 * that the calling adapter or container is the current one, so late calls from a replaced instance
 * do nothing.
 */
abstract class BaseInterstitialController extends BaseAdSlotController implements InterstitialAdContainerDelegate, CreativeAdapterDelegate {
    private static final String LOG_TAG = BaseInterstitialController.class.getSimpleName();
    /**
     * These two tags are passed to notifyDelegatesFailedMemoryThreshold. PRECACHE marks a memory
     * failure found during loading, and SHOW marks one found while showing.
     */
    private final String PRECACHE = "PRECACHE";
    private final String SHOW = "SHOW";

    /**
     * Set to the ad's desired volume when the container opens. It is restored at the start of
     * every reset, whatever the display state.
     */
    private final AdVolumeSettings mVolumeSettings;
    /**
     * Obtained from the delegate provider in the constructor and released in destroy. Its id goes
     * to the container dialog or to the activity extra "DELEGATE_ID" so the container can route
     * its callbacks back here.
     */
    private final InterstitialAdContainerDelegateProvider.InterstitialAdContainerDelegateId mInterstitialContainerDelegateId;

    /**
     * Its ad line item is read by most reports. setInternalAdParametersToInitial sets it back to
     * null, so it is only filled between a load and the next full reset.
     */
    protected AdSlotResult mAdResult;
    /**
     * Created lazily as a random UUID by getAndUpdateRequestId and kept until the parameters are
     * reset. It serves as the impression id when no line item is present yet.
     */
    protected String mRequestId;
    private AdContainer mAdContainer;
    protected CreativeAdapter mCreativeAdapter = null;
    /**
     * Set when destroy is called during an active display. reset clears it and runs destroy once
     * the states are back to IDLE.
     */
    protected boolean mDestroyDeferred = false;
    protected IncentivizedCreditQueue mIncentivizedCreditQueue;
    private ProgressDialog mProgressDialog;
    private Runnable mReportBackgroundedAdRunnable = null;
    /**
     * True when loading began with no show pending, meaning the display state was IDLE at that
     * moment. It is passed to the load reports, and it decides whether reportImpression measures
     * time since the load completed.
     */
    private boolean mIsPrecache = false;
    /**
     * Set once per attempt by onIncentivizedAdCredit and cleared at the end of every reset. While
     * it is false, a close request on an incentivized ad opens a confirm dialog instead of
     * closing.
     */
    protected boolean mRewardCreditGranted = false;

    /**
     * These timestamps are epoch milliseconds and are cleared to 0 by
     * setInternalAdParametersToInitial. Several reports treat 0 as "never happened" and use 0 as
     * the duration instead of subtracting.
     */
    long mLoadCreativeStartTime;
    long mAttemptStartTime;
    /**
     * Shared by adAppeared and handleAdFailure so each attempt reports either one display or one
     * failure, never both and never twice.
     */
    boolean mDidReportImpression;
    private AlertDialog mConfirmDismissDialog = null;
    /**
     * A value of 0 in either of these fields suppresses the resumed or backgrounded report,
     * because there is nothing to measure the gap against.
     */
    long mLastContainerVisibleTime;
    long mLastContainerHiddenTime;
    long mOpenContainerTime;
    long mDisplayStartTime;

    /**
     * Holds the last load failure cause. show and handleAdLoadFailure map it to a show-failure
     * cause: Unfulfilled stays Unfulfilled, AdAbandoned stays AdAbandoned, and anything else
     * becomes LoadFailed.
     */
    protected AdEvent.FailedLoadAdCause mFailedLoadAdCause;
    protected AdEvent.RestartState mRestartState;

    protected String mSurfaceName;

    /**
     * The two states change independently. A load can finish while the display is IDLE (a
     * precache), and the display can wait while the load continues.
     */
    protected Interstitial.DisplayState mDisplayState;
    protected Interstitial.LoadState mLoadState;
    /**
     * Set on the first completion of an attempt, so onAdCompleted fires only once even if
     * completion is signalled repeatedly. onAdContainerCreated also reads it to close a container
     * that arrives after the attempt has already completed.
     */
    protected boolean mAdCompleted;

    public AdContainer getAdContainer() {
        return mAdContainer;
    }
    public String getSurfaceName()  { return mSurfaceName; }
    public boolean getRewardCreditGranted() { return mRewardCreditGranted; }
    public AdSlotResult getAdResult() { return mAdResult; }

    void setAdContainer(AdContainer adContainer) {
        mAdContainer = adContainer;
    }

    Interstitial.DisplayState getDisplayState() {
        return mDisplayState;
    }

    Interstitial.LoadState getLoadState() {
        return mLoadState;
    }

    long getAttemptStartTime() {
        return mAttemptStartTime;
    }

    long getDisplayStartTime() {
        return mDisplayStartTime;
    }

    boolean isPrecachingForLoad() {
        return mIsPrecache;
    }

    /**
     * Puts both state machines in IDLE and clears every per-attempt parameter, then registers with
     * the delegate provider to get the id that containers use to reach this controller.
     */
    public BaseInterstitialController(Context context, BaseInterstitialControllerParameters params) {
        super(context, params);
        setInternalStatesToInitial();
        setInternalAdParametersToInitial();
        mInterstitialContainerDelegateId = InterstitialAdContainerDelegateProvider.onDelegateCreated(this);
        mIncentivizedCreditQueue = params.mIncentivizedCreditQueue;
        mVolumeSettings = new AdVolumeSettings(context);
        AdLog.m(LOG_TAG, "constructor called " + getAdSlotName() + " ", getActivityContext());
    }

    /**
     * The subclass owns these timers. show starts the display timeout, loadAdCreative starts the
     * creative-load timeout, and adDidAppear and stopAllPendingDialogAndEvents cancel them.
     */
    abstract void cancelDisplayTimeout();

    abstract void startDisplayTimeout();

    abstract void startCreativeLoadTimeout();

    abstract void cancelCreativeLoadTimeout();

    abstract void cancelExpiryTimeout();

    abstract void startExpiryTimeout();

    /**
     * Empty by default. adDidAppear calls it when closing is not yet allowed, and
     * stopAllPendingDialogAndEvents calls cancelCloseDelay.
     */
    void startCloseDelay() {
    }

    void cancelCloseDelay() {
    }

    /**
     * Records the load start, sets the precache flag from the current display state, and makes
     * sure a request id exists. The id must exist before reportLoadAd so that the report carries
     * it.
     */
    void loadAd() {
        AdLog.m(LOG_TAG, "loading " + getAdSlotName() + " ", getActivityContext());

        setInternalStatesToLoading();

        getAndUpdateRequestId();

        // Init Report
        getReportService().reportLoadAd(getAdSlotName(), getAdSlotType(), mRequestId, mIsPrecache, null);
    }

    /**
     * Precondition: mCreativeAdapter must already be set. The start time is taken before the
     * timeout starts, so the creative-load duration in reportLoadedAd covers the adapter's whole
     * load.
     */
    void loadAdCreative() {
        mLoadCreativeStartTime = System.currentTimeMillis();

        startCreativeLoadTimeout();
        mCreativeAdapter.loadAd(getActivityContext());
    }

    /**
     * Interstitial slots take no action on this proceed signal.
     */
    @Override
    public void handleSerialW2EProceed() {
        // No-op
    }

    /**
     * Opens one display attempt. It reports the attempt, optionally checks memory, handles the
     * precached-only cases, then starts loading and opens the container or a progress dialog
     * depending on the load state.
     */
    void show(Activity activity, boolean precachedOnly, String surfaceName) {
        AdLog.d(LOG_TAG, "show: precachedOnly=" + precachedOnly + ", displayState=" + mDisplayState);

        // Only show if wasn't showing already
        if (mDisplayState != Interstitial.DisplayState.IDLE) {
            // A second show during an active attempt returns here without sending any report or
            // delegate callback.
            AdLog.d(LOG_TAG, "  ==> display state is not IDLE, bailing!");
            return;
        }

        // If a prior attempt at loading failed, vet the state now before attempting to show again
        if (mLoadState == Interstitial.LoadState.FAILED && !precachedOnly) {
            AdLog.d(LOG_TAG, "show: loadState == FAILED and not precachedOnly, calling reset(true)");
            reset(true);
        }

        // Warn on missing surfaceName
        if (TextUtils.isEmpty(surfaceName)) {
            // An empty or null name is still stored and used. The only effect is that
            // reportImpression skips the surfaced-impression report.
            AdLog.w(LOG_TAG, "Empty surfaceName passed. You should be passing a non-empty surfaceName.");
        }

        mSurfaceName = surfaceName;

        // The attempt is marked active before the memory check and the precached-only checks, so
        // the failure paths below run against a live attempt and its start time.
        mDisplayState = Interstitial.DisplayState.WAITING_FOR_AD;
        mAttemptStartTime = System.currentTimeMillis();

        // Generate general requestId if needed
        getAndUpdateRequestId();

        long loadDuration = 0L;  // Amount of time spent loading
        // Stays 0 if nothing was ever loaded. Example: a load started at 1,000 ms and show called
        // at 4,500 ms gives 3,500.
        if (mLoadState != Interstitial.LoadState.IDLE) {
            loadDuration = System.currentTimeMillis() - mLoadStartTime;
        }

        // Prefer the line item's impressionId over the temporary requestId
        String impressionId = (mAdResult != null && mAdResult.ad != null) ?
                mAdResult.ad.getImpressionId() : mRequestId;

        // Default creative adapter values if our adapter doesn't exist
        String lineItemId = "";
        // Empty strings are sent in the attempt report when no adapter exists yet.
        String lineItemName = "";
        String creativeId = "";
        String networkType = "";

        if (mCreativeAdapter != null) {
            networkType = mCreativeAdapter.getNetworkType();
            lineItemId = mCreativeAdapter.getNetworkLineItemId();
            lineItemName = mCreativeAdapter.getNetworkLineItemName();
            creativeId = mCreativeAdapter.getCreativeId();
        }

        // When we report the attempt, we'll report the results shortly:
        // 1. Displayed, 2. DisplayedFromPrecache, 3. NoAd, OR 4. FailedAd
        // Need to fill in with zeros on unknowns
        getReportService().reportAttemptAd(
            getAdSlotName(),
            getAdSlotType(),
            lineItemId,
            lineItemName,
            creativeId,
            mLoadState.getJsonValue(),
            loadDuration,
            0,
            impressionId,
            networkType);

        // Next report memory thresholds if enabled.
        if (MeldelixAdsManager.memoryFeatureEnabled) {
            // Runs only when the ads manager's memory feature flag is on. The casts expect the map
            // from MemoryUtils to contain each of these keys.
            final String memoryLogPrefix = "Showing " + getAdSlotName();
            HashMap<String, Object> memData = MemoryUtils.getWithinMemoryThresholdInfo(getActivityContext(), memoryLogPrefix);
            getReportService().reportMemoryStats(getAdSlotName(),
                                                 null,
                                                 AdEvent.MemoryState.BeforeShow,
                                                 (Long) memData.get("USED_PSS"),
                                                 (Long) memData.get("AVAILABLE_PSS"),
                                                 MeldelixAdsManager.getMemoryThreshold(),
                                                 (Long) memData.get("THRESHOLD_PSS"),
                                                 (Long) memData.get("TOTAL_DEVICE_MEM"),
                                                 (String) memData.get("MESSAGE"));
            // Test if we've exceeded our memory threshold, and abort if enabled and our conditions
            // were not met
            if (MeldelixAdsManager.isMemoryThresholdEnabled() && !(Boolean) memData.get("IS_WITHIN_MEMORY_THRESHOLD")) {
                // If we are exceeding our allowed memory range, abort attempting to show this ad
                handleAdFailure(AdEvent.FailedAdCause.MemoryThreshold, (String) memData.get("MESSAGE"), false, null);
                // The failure has cause MemoryThreshold, so handleAdFailure sends the SHOW memory
                // callback rather than the failed-to-display callback.
                return;
            }
        }

        // Return if not allowing network during show
        if (precachedOnly) {
            // Because handleAdFailure is not called here, adCompleted never runs. The display goes
            // straight back to IDLE while the load state stays LOADING_AD, so the load in progress
            // can still finish as a precache.
            if (mLoadState == Interstitial.LoadState.LOADING_AD) {
                mDisplayState = Interstitial.DisplayState.IDLE;
                getReportService().reportFailedAd(
                    getAdSlotName(),
                    mAdResult,
                    getAdSlotType(),
                    getSurfaceName(),
                    System.currentTimeMillis() - mAttemptStartTime,
                    0,
                    AdEvent.FailedAdCause.AdAbandoned,
                    "game called i12.show with precachedOnly and we were still loading.",
                    0);
                notifyDelegatesFailedToDisplayAd(false, null);
                resetStatesForSharedAd();
                return;
            } else if (mLoadState == Interstitial.LoadState.IDLE) {
                // No load was ever started, so the attempt fails as NoAd and nothing is fetched.
                handleAdFailure(AdEvent.FailedAdCause.NoAd, "game called i12.show with precachedOnly flag without ever trying to precache", false, null);
                return;
            } else if (mLoadState == Interstitial.LoadState.FAILED) {
                // Example: a precache that ended Unfulfilled reports Unfulfilled, while a timeout
                // or a line-item failure reports LoadFailed.
                AdEvent.FailedAdCause failedAdCause = (mFailedLoadAdCause == AdEvent.FailedLoadAdCause.Unfulfilled ?
                        AdEvent.FailedAdCause.Unfulfilled : AdEvent.FailedAdCause.LoadFailed);
                handleAdFailure(failedAdCause, "game called i12.show with precachedOnly flag but precache failed", false, null);
                return;
            }
        }

        // Reached when precachedOnly is false, or when it is true and the load state is AD_READY.
        // The display timeout covers the case where the ad never becomes ready.
        loadAd();
        startDisplayTimeout(); // In case we're still loading

        // The branch uses the load state as it stands after loadAd. A ready ad opens its
        // container; a load still running shows a dialog until onLoadedAd opens the container.
        if(mLoadState == Interstitial.LoadState.AD_READY) {
            // Open container (failed content load could still lead to no-ad)
            presentContainer(activity);
        }
        else if(mLoadState == Interstitial.LoadState.LOADING_AD) {
            // Show progress dialog if still loading
            presentLoadingDialog(activity);
        }
    }

    /**
     * Subclass hook that adCompleted runs at most once per attempt.
     */
    protected void onAdCompleted() {
        // Default empty
    }

    /**
     * Ends the current attempt. It closes any open container, then either resets the slot or, when
     * continued loading is allowed, frees the display while keeping the load alive.
     */
    protected void adCompleted(boolean continueLoading) {

        AdLog.m(LOG_TAG, "completed " + getAdSlotName() + " ", getActivityContext());

        // Noop if we're trying to complete while not showing
        if (mDisplayState == Interstitial.DisplayState.IDLE && mLoadState == Interstitial.LoadState.IDLE) {
            // With both machines IDLE there is no attempt to finish, so repeated completions after
            // a reset do nothing.
            return;
        }

        // Notify the completion only a single time in case of double-fire
        if(!mAdCompleted) {
            onAdCompleted();
        }

        // Continue on that this ad slot has completed
        mAdCompleted = true;

        // Close ad container or we're done!
        if (mAdContainer != null) {
            // If closing the container leads to onAdContainerDestroyed, the adCompleted(false)
            // that follows skips onAdCompleted because mAdCompleted is already true.
            mAdContainer.closeAd();
        } else if (mDisplayState == Interstitial.DisplayState.OPENING_CONTAINER && !isDirect()) {
            // No container exists yet for a non-direct ad that is opening. mAdCompleted stays
            // true, so onAdContainerCreated will close the container and reset when it arrives.
            return;
        }

        // If no requested or support for continued loading, lets resetup the ad slot
        if (!getClientConfigOptions().isContinueLoadingEnabled() || !continueLoading) {
            // A reset happens unless continued loading is both enabled in the client config and
            // requested by the caller.
            reset();
            return;
        }

        // Because we're still loading, prepare for continued loading
        if (mDisplayState == Interstitial.DisplayState.WAITING_FOR_AD) {
            // We closed while we were still loading, so close the dialog if it hasn't been handled
            // then exit out as we're done here. The next show of the continued load is a new
            // attempt, so it completes and reports on its own.
            mDisplayState = Interstitial.DisplayState.IDLE;
            // The flags are cleared but the load state is left untouched. That lets the ongoing
            // load become the precache for the next show.
            mAdCompleted = false;
            mDidReportImpression = false;
            stopAllPendingDialogAndEvents();
        } else {
            // We shouldn't be going into other display states on completion
            AdLog.e(LOG_TAG, "Unexpected DisplayState " + mDisplayState + " while continuing loading.");
            // Continued loading is only handled from WAITING_FOR_AD; any other display state falls
            // back to a reset.
            reset();
        }
    }

    void reset() {
        // With resetAlways false, states and parameters are cleared only when an attempt is
        // active.
        reset(false);
    }

    void reset(boolean resetAlways) {
        // Volume is restored on every reset, including ones that change no state.
        mVolumeSettings.restoreVolume();

        // Report dismissal if the ad was still displayed
        if (mDisplayState == Interstitial.DisplayState.DISPLAYED_AD) {
            // The dismissed duration runs from mDisplayStartTime, which onAdContainerVisible
            // restarts, so it covers only the last visible stretch.
            getReportService()
                .reportDismissedAd(
                    mAdResult.ad,
                    System.currentTimeMillis() - mDisplayStartTime,
                    null);
            notifyDelegatesDismissedAd();
        }

        if (mCreativeAdapter != null) {
            // The adapter is destroyed on the handler's looper. If the caller is already on that
            // looper it is destroyed at once; otherwise a task is posted and the adapter stays set
            // until that task runs.
            if (Looper.myLooper() == getHandler().getLooper()) {
                destroyCreativeAdapter();
            } else {
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        destroyCreativeAdapter();
                    }
                });
            }
        }

        // Example: reset() with display IDLE and load AD_READY keeps the ready ad and its
        // parameters. reset(true) or any active display clears them.
        if (resetAlways || mDisplayState != Interstitial.DisplayState.IDLE) {
            setInternalStatesToInitial();
            // Perform deferred destroying on reset
            if (mDestroyDeferred) {
                // The flag is cleared first so that destroy, which now sees an IDLE display, runs
                // fully instead of deferring again. The return skips the parameter clearing and
                // stopAllPendingDialogAndEvents below.
                mDestroyDeferred = false;
                destroy();
                return;
            }
            setInternalAdParametersToInitial();

            stopAllPendingDialogAndEvents();
        }

        // Any open confirm-close dialog is dismissed, whatever the display state.
        if (mConfirmDismissDialog != null) {
            mConfirmDismissDialog.dismiss();
            mConfirmDismissDialog = null;
        }

        mRewardCreditGranted = false;
    }

    void destroyCreativeAdapter() {
        if (mCreativeAdapter == null) {
            // Safe to call repeatedly. It returns at once once the adapter is gone.
            return;
        }

        // perform "before destroy" hook
        onBeforeDestroy(mCreativeAdapter);

        mCreativeAdapter.destroyAd();
        // Clearing the field makes any later callbacks from the old adapter fail the identity
        // checks.
        mCreativeAdapter = null;
    }

    public void destroy() {
        // Destroying during a display is deferred. reset runs destroy again once the attempt ends.
        if (getDisplayState() != Interstitial.DisplayState.IDLE) {
            mDestroyDeferred = true;
            return;
        }

        if (mLoadState == Interstitial.LoadState.AD_READY) {
            // A loaded ad that was never shown is reported as discarded, with the time it waited
            // since the load completed.
            getReportService().reportDiscardedAd(
                    mAdResult.ad,
                    System.currentTimeMillis() - mLoadCompleteTime,
                    AdEvent.DiscardCause.Destroyed);
        }

        clearLastLoadedNetworkName();
        reset();
        // The controller is unregistered last, after reset has released the adapter and dialogs.
        InterstitialAdContainerDelegateProvider.onDelegateDestroyed(mInterstitialContainerDelegateId);
    }

    private void presentLoadingDialog(Activity activity) {
        // Uses the given activity if there is one, otherwise the activity context from the base
        // controller.
        Context context = (activity == null) ? getActivityContext() : activity;

        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage("Loading...");
        Window loadingDialogWindow = mProgressDialog.getWindow();
        loadingDialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // The dialog cannot be cancelled by the user. It goes away only through
        // dismissProgressDialog, called from onLoadedAd or stopAllPendingDialogAndEvents.
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    /**
     * Any exception thrown by dismiss is logged and swallowed. The field is cleared either way, so
     * the dialog is never dismissed twice.
     */
    void dismissProgressDialog() {
        if (mProgressDialog != null) {
            try {
                mProgressDialog.dismiss();
            }
            catch(Exception e) {
                AdLog.e(LOG_TAG, "Could not properly dismiss progress dialog", e);
            }
            mProgressDialog = null;
        }
    }

    private void presentContainer(Activity activity) {
        // Repeated calls while opening are ignored, so onLoadedAd and show cannot both open a
        // container.
        if(mDisplayState == Interstitial.DisplayState.OPENING_CONTAINER) {
            return;
        }

        mDisplayState = Interstitial.DisplayState.OPENING_CONTAINER;
        mOpenContainerTime = System.currentTimeMillis();
        // Volume is applied before any container appears, and reset restores it.
        mVolumeSettings.setDesiredVolume(getVolumeForAd());
        if (mAdResult.ad.isIncentivized()) {
            getReportService().reportActivityStarted(mAdResult.ad);
        }

        getReportService().reportShowLineItem(getAd(mAdResult),
                                              (System.currentTimeMillis() - mAttemptStartTime));

        Context context = (activity == null) ? getActivityContext() : activity;

        // A direct adapter shows the ad itself with no container. Otherwise a translucent adapter
        // with an Activity context gets a dialog, and every other case starts
        // InterstitialActivity.
        if (isDirect()) {
            mCreativeAdapter.showDirectAd(mSurfaceName);
        } else {
            if (mCreativeAdapter != null && mCreativeAdapter.isAdTranslucent() && context instanceof Activity) {
                InterstitialTranslucentDialog dialog = new InterstitialTranslucentDialog(context, mInterstitialContainerDelegateId.getId());
                dialog.show();
            } else {
                Intent intent = new Intent(context, InterstitialActivity.class);
                // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the context is not an
                // Activity, such as the fallback activity context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("DELEGATE_ID", mInterstitialContainerDelegateId.getId());
                context.startActivity(intent);
            }
        }
        clearLastLoadedNetworkName();
    }

    protected void handleAdLoadFailure(AdEvent.FailedLoadAdCause failedLoadAdCause, String message, AdLifeCycleCallbackDetails callbackDetails) {
        // A memory-threshold load failure sends its report and the PRECACHE callback, then
        // returns. The load state, the failure cause and any waiting attempt are left as they
        // were.
        if (failedLoadAdCause == AdEvent.FailedLoadAdCause.MemoryThreshold) {
            // Report load ad error. Note, this may result in threshold checking twice as we
            // check on showing as well.
            getReportService().reportFailedLoadAd(
                    getAdSlotName(),
                    mAdResult,
                    getAdSlotType(),
                    mIsPrecache,
                    System.currentTimeMillis() - mLoadStartTime,
                    failedLoadAdCause,
                    message,
                    mCreativesAttempted,
                    mDisplayState.getEventState(),
                    mRestartState,
                    mLastProviderError);
            notifyDelegatesFailedMemoryThreshold(PRECACHE);
            return;
        }

        boolean willContinueLoading = false;

        // Only the first failure while loading changes the state, sends the report and notifies
        // delegates. Later failures skip straight to the display handling below.
        if(mLoadState == Interstitial.LoadState.LOADING_AD) {
            // Call failed to load once, switch to fail
            mLoadState = Interstitial.LoadState.FAILED;
            mFailedLoadAdCause = failedLoadAdCause;

            getReportService().reportFailedLoadAd(
                getAdSlotName(),
                mAdResult,
                getAdSlotType(),
                mIsPrecache,
                System.currentTimeMillis() - mLoadStartTime,
                failedLoadAdCause,
                message,
                mCreativesAttempted,
                mDisplayState.getEventState(),
                mRestartState,
                mLastProviderError);

            if (callbackDetails == null) {
                notifyDelegatesFailedToLoadAd(new AdLifeCycleCallbackDetails(failedLoadAdCause.toString(), message));
            } else {
                notifyDelegatesFailedToLoadAd(callbackDetails);
            }

            // Check if we should continue trying to load
            willContinueLoading = getClientConfigOptions().isContinueLoadingEnabled() && failedLoadAdCause == AdEvent.FailedLoadAdCause.Timeout;
            if(willContinueLoading){
                // However if its enabled and we have a timeout
                mLoadState = Interstitial.LoadState.LOADING_AD;
                mFailedLoadAdCause = AdEvent.FailedLoadAdCause.LoadingContinued;
            }
        }

        // With a show pending the load failure becomes a show failure. Example: LoadingContinued
        // maps to LoadFailed, and Unfulfilled maps to Unfulfilled.
        if(mDisplayState == Interstitial.DisplayState.WAITING_FOR_AD || mDisplayState == Interstitial.DisplayState.OPENING_CONTAINER) {

            AdEvent.FailedAdCause cause = AdEvent.FailedAdCause.LoadFailed;
            if (mFailedLoadAdCause == AdEvent.FailedLoadAdCause.Unfulfilled) {
                cause = AdEvent.FailedAdCause.Unfulfilled;
            } else if (mFailedLoadAdCause == AdEvent.FailedLoadAdCause.AdAbandoned) {
                cause = AdEvent.FailedAdCause.AdAbandoned;
            }

            handleAdFailure(cause, message, willContinueLoading, callbackDetails);
        }
        else {
            // With no show pending (a precache), only the shared-ad states are reset and no
            // display failure is reported.
            resetStatesForSharedAd();
        }
    }

    /**
     * Reports a failed attempt once, notifies delegates, then hands off to adCompleted.
     * willContinueLoading both adds a continue-load report and is passed through as the hasMoreAds
     * flag.
     */
    protected void handleAdFailure(AdEvent.FailedAdCause failedAdCause, String message, boolean willContinueLoading, AdLifeCycleCallbackDetails callbackDetails) {

        String networkRequestID, adapterName, lineItemId, lineItemName, creativeId;
        Double amount;
        networkRequestID = "";
        adapterName = "";
        amount = null;
        lineItemId = "";
        lineItemName = "";
        creativeId = "";

        if(willContinueLoading) {
            // The continue-load report is sent on every call that continues, even when the failure
            // itself was already reported.
            getReportService()
                .reportContinueLoadAd(
                    getAdSlotName(),
                    mAdResult,
                    getAdSlotType(),
                    mIsPrecache,
                    System.currentTimeMillis() - mAttemptStartTime,
                    AdEvent.FailedLoadAdCause.Timeout,
                    message,
                    mCreativesAttempted,
                    mDisplayState.getEventState(),
                    mRestartState,
                    !mDidReportImpression);
        }

        // Stays 0 if the container never opened. Example: opened at 10,000 ms and failed at 12,500
        // ms gives 2,500.
        long displayDuration = 0l;
        if(!mDidReportImpression) {
            // Track unfulfilled impressions
            mDidReportImpression = true;

            if(mOpenContainerTime == 0) {
                displayDuration = 0;
            } else {
                displayDuration = System.currentTimeMillis() - mOpenContainerTime;
            }

            if(mCreativeAdapter != null) {
                networkRequestID = mCreativeAdapter.getNetworkRequestID();
                adapterName = mCreativeAdapter.getNetworkType();
                amount = mCreativeAdapter.getPublisherRevenue();
                lineItemId = mCreativeAdapter.getNetworkLineItemId();
                lineItemName = mCreativeAdapter.getNetworkLineItemName();
                creativeId = mCreativeAdapter.getCreativeId();
            }

            String currentImpressionId = "";
            if (mAdResult != null && mAdResult.ad != null) {
                currentImpressionId = mAdResult.ad.getImpressionId();
            }

            getReportService()
                .reportFailedAd(
                    getAdSlotName(),
                    mAdResult,
                    getAdSlotType(),
                    getSurfaceName(),
                    System.currentTimeMillis() - mAttemptStartTime,
                    0,
                    failedAdCause,
                    message,
                    displayDuration);
            getReportService()
                .reportFailedAdDetails(
                    currentImpressionId,
                    lineItemId,
                    lineItemName,
                    creativeId,
                    amount,
                    networkRequestID,
                    adapterName,
                    mLoadCompleteTime > 0 ? System.currentTimeMillis() - mLoadCompleteTime : 0);

            String impressionId = getImpressionId(mAdResult, mRequestId);
            // Unfulfilled failures also send an unfulfilled report carrying the provider error
            // saved by onFailedToLoadAd.
            if (failedAdCause == AdEvent.FailedAdCause.Unfulfilled) {
                getReportService().reportUnfulfilled(getAdSlotName(), impressionId, getUnfulfilledMask(mAdResult), mLastProviderError);
            }
        }

        // Diff failed memory threshold callback for non load issues.
        if (failedAdCause == AdEvent.FailedAdCause.MemoryThreshold) {
            // Memory failures use their own callback instead of failed-to-display.
            notifyDelegatesFailedMemoryThreshold(SHOW);
        } else {
            if (callbackDetails == null) {
                notifyDelegatesFailedToDisplayAd(willContinueLoading, new AdLifeCycleCallbackDetails(failedAdCause.toString(), message));
            } else {
                notifyDelegatesFailedToDisplayAd(willContinueLoading, callbackDetails);
            }
        }
        // With willContinueLoading true and a display still WAITING_FOR_AD, this frees the display
        // and leaves the load running.
        adCompleted(willContinueLoading);
    }

    /**
     * Listen to native ad-display callbacks indicating ad has begun displaying
     */
    void adDidAppear() {

        // Reached from onAdContainerCreated after showAd, or from onDisplayedDirectAd for direct
        // adapters.
        AdLog.m(LOG_TAG, "adDidAppear: slot=" + getAdSlotName() + " ", getActivityContext());

        // Next report memory thresholds if enabled.
        if (MeldelixAdsManager.memoryFeatureEnabled) {
            final String memoryLogPrefix = "After showing " + getAdSlotName();
            HashMap<String, Object> memData = MemoryUtils.getWithinMemoryThresholdInfo(getActivityContext(), memoryLogPrefix);
            getReportService().reportMemoryStats(getAdSlotName(),
                                                 null,
                                                 AdEvent.MemoryState.AfterShow,
                                                 (Long) memData.get("USED_PSS"),
                                                 (Long) memData.get("AVAILABLE_PSS"),
                                                 MeldelixAdsManager.getMemoryThreshold(),
                                                 (Long) memData.get("THRESHOLD_PSS"),
                                                 (Long) memData.get("TOTAL_DEVICE_MEM"),
                                                 (String) memData.get("MESSAGE"));
        }

        // From this point on, a reset will report the ad as dismissed.
        mDisplayState = Interstitial.DisplayState.DISPLAYED_AD;

        // All three timers stop so that none of them can fail an ad that is already on screen.
        cancelDisplayTimeout();
        cancelCreativeLoadTimeout();
        cancelExpiryTimeout();

        if (isCloseAllowed()) {
            // When closing is already allowed the adapter is told at once, with position NONE;
            // otherwise the subclass's close delay decides when closing becomes allowed.
            mCreativeAdapter.onCloseAllowedChanged(DismissalOptions.CloseButtonPosition.NONE);
        } else {
            startCloseDelay();
        }

        // This is the baseline for the dismissed, backgrounded and incentive-dialog durations.
        // onAdContainerVisible moves it forward on each resume.
        mDisplayStartTime = System.currentTimeMillis();
        setAdImpressionDetails();

        // Guarded by the same flag as the failure report, so a repeat appearance of the same
        // attempt reports nothing new.
        if (!mDidReportImpression) {
            mDidReportImpression = true;
            getReportService().reportDisplayedAd(mAdResult.ad, System.currentTimeMillis() - mAttemptStartTime, System.currentTimeMillis() - mOpenContainerTime, 0);

            reportImpression();

            if (mAdResult.ad.getAdCreativeType() != LineItem.AdCreativeType.ThirdParty) {
                // For non-ThirdParty creatives the ILRD path runs here. ThirdParty creatives go
                // through it only when onReceivedIlrd is called on this delegate.
                onReceivedIlrd(mAdResult.ad.getImpressionId());
            }
        }

        notifyDelegatesDisplayedAd();

        // For CMP, report dismissed ad instantly
        if(mAdResult.ad.getAdCreativeType() == LineItem.AdCreativeType.Cmp) {
            // A Cmp creative is reported as dismissed with zero duration immediately after it is
            // displayed.
            getReportService().reportDismissedAd(mAdResult.ad, 0L, null);
        }
    }

    private void reportImpression() {
        // The placeholders remain whenever the getter throws, and that includes a null adapter,
        // because the exception is caught and ignored.
        String networkRequestId = "networkRequestID_missing";
        try {
            networkRequestId = mCreativeAdapter.getNetworkRequestID();
        } catch (Exception e) {
            // ignore
        }

        String networkType = "networkType_missing";
        try {
            networkType = mCreativeAdapter.getNetworkType();
        } catch (Exception e) {
            // ignore
        }

        String networkLineItemId = "";
        String networkLineItemName = "";
        String creativeId = "";
        if (mCreativeAdapter != null) {
            networkLineItemId = mCreativeAdapter.getNetworkLineItemId();
            networkLineItemName = mCreativeAdapter.getNetworkLineItemName();
            creativeId = mCreativeAdapter.getCreativeId();
        }

        long loadDuration = 0L;
        // For a precached ad this is how long it waited since the load completed. Example: loaded
        // at 5,000 ms and shown at 65,000 ms gives 60,000. Otherwise it is 0.
        if (mIsPrecache) {
            loadDuration = System.currentTimeMillis() - mLoadCompleteTime;
        }
        getReportService().reportImpression(mAdResult.ad, networkType, loadDuration);
        // The surfaced-impression report is sent only when show received a non-empty surface name.
        if (!TextUtils.isEmpty(mSurfaceName))
            getReportService().reportImpressionSurfaced(mAdResult.ad, networkType, mSurfaceName, loadDuration);

        getReportService().reportImpressionDetails(
                mAdResult.ad.getImpressionId(),
                networkLineItemId,
                networkLineItemName,
                creativeId,
                null,
                networkRequestId,
                networkType,
                0L,
                null);
    }

    /**
     * Subclasses implement these abstract methods to reset shared-ad state and to send each
     * lifecycle event to their delegates.
     */
    abstract void resetStatesForSharedAd();

    abstract void notifyDelegatesSkippedAd();

    abstract void notifyDelegatesDisplayedAd();

    abstract void notifyDelegatesDismissedAd();

    abstract void notifyDelegatesFailedMemoryThreshold(String type);

    abstract void notifyDelegatesFailedToLoadAd(AdLifeCycleCallbackDetails callbackDetails);

    abstract void notifyDelegatesFailedToDisplayAd(boolean hasMoreAds, AdLifeCycleCallbackDetails callbackDetails);

    abstract void notifyDelegatesLoadedAd(AdLifeCycleCallbackDetails callbackDetails);

    private void reportImpressionIlrd() {
        // Without a line item or an adapter only a warning is logged. After a successful report
        // the adapter's revenue data is cleared.
        if (mAdResult == null || mAdResult.ad == null || mCreativeAdapter == null) {
            AdLog.w(LOG_TAG, "Failed to call reportImpressionIlrd due to line item or creativeAdapter is not available");
        } else {
            getReportService().reportImpressionIlrd(mAdResult.ad.getImpressionId(), mCreativeAdapter);
            if (mCreativeAdapter != null) mCreativeAdapter.clearRevenueData();
        }
    }

    /**
     * Save old impression details if ad was shown.
     */
    private void setAdImpressionDetails() {
        // Save impression details used in logging.
        if (mCreativeAdapter != null) {
            // Without an adapter nothing is saved. vic stays null when the adapter has no ad
            // content.
            String networkType = mCreativeAdapter.getNetworkType();
            String adGroupId = mCreativeAdapter.getAdGroupId();

            String vic = null;
            if (mCreativeAdapter.getAdContent() != null) {
                vic = mCreativeAdapter.getAdContent().getVic();
            }

            AdImpressionDetails adImpressionDetails = new AdImpressionDetails(mAdResult.ad, networkType, adGroupId, vic, mSurfaceName);
            DefaultAdLocalStorage.setLastFullScreenAdImpressionDetails(getActivityContext(), adImpressionDetails);
        }
    }

    /**
     * Generates an id only when none exists, so loadAd and show in the same attempt share it until
     * the parameters are reset.
     */
    protected String getAndUpdateRequestId() {
        if (mRequestId == null) {
            mRequestId = UUID.randomUUID().toString();
        }
        return mRequestId;
    }

    /**
     * Setting null makes the next getAndUpdateRequestId create a fresh UUID.
     */
    void setRequestId(String requestId) {
        mRequestId = requestId;
    }

    @Override
    public void onReceivedIlrd(String impressionId) {

        // The client is sent the data first, then the report is made; the report step clears the
        // adapter's revenue data.
        sendIlrdToClient();

        reportImpressionIlrd();
    }

    private void sendIlrdToClient() {

        // Does nothing without an ad result or an adapter. A null line item is allowed and makes
        // the bid-floor exclusion flag false.
        if (mAdResult == null || mCreativeAdapter == null) {
            return;
        }

        final LineItem item = mAdResult.ad;

        String vic = null;

        if (mCreativeAdapter.getAdContent() != null) {
            vic = mCreativeAdapter.getAdContent().getVic();
        }

        MeldelixAdsImpressionTracker.getInstance().send(
                mCreativeAdapter.getRevenue(),
                mCreativeAdapter.getPrecision(),
                mCreativeAdapter.getCountry(),
                new AdImpressionDetails(item, mCreativeAdapter.getNetworkName(), mCreativeAdapter.getAdGroupId(), vic, mSurfaceName),
                item != null && item.excludeFromDynamicBidfloorComputations(),
                AdEngineClientStorage.getSharedStorage(getActivityContext()));
    }

    protected final boolean isDirect() {
        // Returns false when there is no adapter. Direct ads skip the container, and adCompleted
        // then does not wait for one.
        return mCreativeAdapter != null && mCreativeAdapter.isDirect();
    }

    protected void handleIncentivizedCloseBeforeCredit() {
        // Does nothing when there is no container, because the dialog needs the container's
        // context.
        if (getAdContainer() != null) {

            // Dismiss existing dialog
            if (mConfirmDismissDialog != null) {
                mConfirmDismissDialog.dismiss();
                mConfirmDismissDialog = null;
            }

            // Whole seconds since the display start, truncated. Example: 12,900 ms gives 12.
            final long durationInAd =
                    (System.currentTimeMillis() - getDisplayStartTime()) / 1000;

            // Confirm dismiss dialog
            mConfirmDismissDialog = BaseCreativeAdapter.getConfirmDismissDialog(getAdContainer().getContext(),
                    mAdResult.ad,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            getReportService().reportActivityCancelDialog(mAdResult.ad, durationInAd, true);
                            dialog.dismiss();
                            // Confirming reports acceptance and ends the attempt without continued
                            // loading.
                            adCompleted(false);
                        }

                    },
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            getReportService().reportActivityCancelDialog(mAdResult.ad, durationInAd, false);
                            // Declining reports the refusal and tells the adapter the ad is
                            // visible again, undoing the onAdHidden call made when the dialog
                            // opened.
                            mCreativeAdapter.onAdVisible();
                        }

                    });
            mConfirmDismissDialog.show();
            mCreativeAdapter.onAdHidden();
        }
    }

    /******* CreativeAdapterDelegate ********/

    @Override
    public void onLoadedAd(CreativeAdapter adapter, AdLifeCycleCallbackDetails callbackDetails) {

        // Loads from any adapter other than the current one are ignored.
        if(mCreativeAdapter != adapter) {
            return;
        }

        mLoadState = Interstitial.LoadState.AD_READY;
        mLoadCompleteTime = System.currentTimeMillis();

        // ThirdParty creatives report their auction result as won, using the adapter's publisher
        // revenue.
        if (mAdResult.ad.getAdCreativeType() == LineItem.AdCreativeType.ThirdParty) {
            getReportService().reportAuctionResults(adapter.getPublisherRevenue(), mAdResult.ad.getLineItemId(),
                    mAdResult.ad.getCreativeId(), mAdResult.ad.getBidfloorEvaluationExpressionId(), mAdResult.ad.getImpressionId(),
                    adapter.getTargetingKeywordsString(), true, adapter.getNetworkType());
        }

        // Init Report
        getReportService().reportLoadedAd(
            mAdResult.ad,
            mIsPrecache,
            false,
            System.currentTimeMillis() - mLoadStartTime,
            System.currentTimeMillis() - mLoadCreativeStartTime,
            mCreativesAttempted,
            mDisplayState.getEventState(),
            mRestartState);
        getReportService().reportLoadedAdDetails(
                mAdResult.ad,
                mRequestId,
                adapter.getNetworkRequestID(),
                adapter.getNetworkType(),
                adapter.getNetworkLineItemId(),
                adapter.getPublisherRevenue(),
                adapter.getBannerAdSize());

        // Delegates hear about the load whether or not a show is waiting.
        notifyDelegatesLoadedAd(callbackDetails);

        // Show if we were waiting, there's a guard against multiple show calls
        if(getDisplayState() == Interstitial.DisplayState.WAITING_FOR_AD) {
            dismissProgressDialog();
            presentContainer(null);
        }
    }

    /**
     * Records why the creative failed, reports the line-item failure, and passes the cause on to
     * handleAdLoadFailure.
     */
    @Override
    public void onFailedToLoadAd(CreativeAdapter adapter, String errorDetails, AdLifeCycleCallbackDetails callbackDetails) {

        if(mCreativeAdapter != adapter) {
            return;
        }

        // The creative-load timeout is cancelled first so it cannot fire a second failure for the
        // same load.
        cancelCreativeLoadTimeout();

        if (mAdResult != null && mAdResult.ad != null && mAdResult.ad.getAdCreativeType() == LineItem.AdCreativeType.ThirdParty) {
            // A ThirdParty provider failure ends the load as Unfulfilled. The provider error is
            // kept for the failure and unfulfilled reports.
            mFailedLoadAdCause = AdEvent.FailedLoadAdCause.Unfulfilled;
            // mProviderFailed and mLastProviderError are read by the later failure and unfulfilled
            // reports.
            mProviderFailed = true;

            getReportService().reportFailedLoadLineItem(
                    mAdResult.ad,
                    System.currentTimeMillis() - mLoadStartTime,
                    AdEvent.FailedLoadLineItemCause.ProviderFailed,
                    errorDetails);
            getReportService().reportAuctionResults(adapter.getPublisherRevenue(),
                    mAdResult.ad.getLineItemId(),
                    mAdResult.ad.getCreativeId(),
                    mAdResult.ad.getBidfloorEvaluationExpressionId(),
                    mAdResult.ad.getImpressionId(),
                    adapter.getTargetingKeywordsString(),
                    false,
                    errorDetails);

            mLastProviderError = errorDetails;
        }
        else {
            // Every non-ThirdParty failure, or one with no line item, counts as a content load
            // failure.
            mFailedLoadAdCause = AdEvent.FailedLoadAdCause.LoadLineItemFailed;
            getReportService().reportFailedLoadLineItem(
                    getAdSlotName(),
                    mRequestId,
                    null,
                    System.currentTimeMillis() - mLoadStartTime,
                    AdEvent.FailedLoadLineItemCause.LoadContentFailed,
                    errorDetails);
        }

        handleAdLoadFailure(mFailedLoadAdCause, errorDetails, callbackDetails);
    }

    @Override
    public void onDisplayedDirectAd(CreativeAdapter adapter) {

        if(mCreativeAdapter != adapter) {
            return;
        }

        // Direct ads have no container, so the adapter's display callback stands in for
        // onAdContainerCreated.
        adDidAppear();
    }

    @Override
    public void onFailedToDisplayDirectAd(CreativeAdapter adapter, AdLifeCycleCallbackDetails callbackDetails) {
        if(mCreativeAdapter != adapter) {
            return;
        }

        // A direct ad that fails to display fails the attempt without continued loading.
        handleAdFailure(AdEvent.FailedAdCause.DisplayFailed, "onFailedToDisplayDirectAd", false, callbackDetails);
    }

    @Override
    public void onDirectAdClosed(CreativeAdapter adapter) {
        if(mCreativeAdapter != adapter) {
            return;
        }

        // Closing a direct ad ends the attempt and resets the slot.
        adCompleted(false);
    }

    @Override
    public void onClickedAd(CreativeAdapter adapter) {

        // Close-on-clickthrough only applies while a container is open; closing it continues
        // through the container's callbacks.
        if(mAdResult.ad.shouldCloseOnClickthrough() && mAdContainer != null) {
            mAdContainer.closeAd();
        }
    }

    /******* AdContainerDelegate ********/
    @Override
    public void onAdContainerCreated(AdContainer adContainer) {

        // A container opened before the ad is ready is closed again without being stored, and both
        // states stay as they were.
        if(mLoadState != Interstitial.LoadState.AD_READY) {
            // The required objects hasn't load, so close container and return to waiting for ad loaded state
            adContainer.closeAd();
            return;
        }

        // Set container state now
        mAdContainer = adContainer;

        // The attempt completed before its container arrived, so the new container is closed and
        // the slot reset here.
        if(mAdCompleted) {
            mAdContainer.closeAd();
            reset();
            return;
        }

        // The hook runs before showAd so that subclasses can prepare the container. adDidAppear
        // then marks the ad displayed.
        onBeforeShow(mCreativeAdapter, adContainer);

        // Show ad
        mCreativeAdapter.showAd(mAdContainer);

        adDidAppear();
    }

    @Override
    public void onAdContainerVisible(AdContainer container) {

        if (mAdContainer != container) {
            return;
        }

        if(mCreativeAdapter != null) {
            // The adapter is told the ad is visible before any timing update.
            mCreativeAdapter.onAdVisible();
        }

        mLastContainerVisibleTime = System.currentTimeMillis();

        // The display timer restarts on every resume, so display durations count only the current
        // visible stretch.
        if(mDisplayState == Interstitial.DisplayState.DISPLAYED_AD) {

            // Reset timer for next iteration
            mDisplayStartTime = System.currentTimeMillis();
        }

        if(mLastContainerHiddenTime == 0) {
            // The first time the container becomes visible there is no hidden time, so no resume
            // is reported.
            return;
        }

        // Example: hidden at 20,000 ms and visible again at 23,000 ms reports a 3,000 ms gap.
        getReportService().reportResumedAd(mAdResult.ad, mDisplayState.getEventState(), mLastContainerVisibleTime - mLastContainerHiddenTime, false);
    }

    @Override
    public void onAdContainerHidden(AdContainer container){

        if (mAdContainer != container) {
            return;
        }

        if(mCreativeAdapter != null) {
            mCreativeAdapter.onAdHidden();
        }

        // The hidden time is recorded even when no report follows, so the next resume can measure
        // its gap.
        mLastContainerHiddenTime = System.currentTimeMillis();

        if(mLastContainerVisibleTime == 0) {
            // Hiding before the container was ever visible sends no report.
            return;
        }

        // Example: display started at 30,000 ms and hidden at 45,000 ms gives 15,000.
        // displayDuration is the same value if the ad was displayed, otherwise 0.
        long backgroundDuration = mLastContainerHiddenTime - mDisplayStartTime;
        long displayDuration = (mDisplayState == Interstitial.DisplayState.DISPLAYED_AD) ? backgroundDuration : 0;

        AdEvent.DisplayState displayState = mDisplayState.getEventState();

        // Report the backgrounded ad after a delay
        cancelPendingReportBackgrounded();
        mReportBackgroundedAdRunnable = new Runnable() {
            public void run() {
                if (mAdResult != null) {
                    getReportService().reportBackgroundedAd(mAdResult.ad, displayState, 0,
                            backgroundDuration, displayDuration);
                }
            }
        };
        // The 10,000 ms delay lets stopAllPendingDialogAndEvents, through
        // cancelPendingReportBackgrounded, drop the report when the attempt ends first.
        getHandler().postDelayed(mReportBackgroundedAdRunnable, 10000);
    }

    /**
     * Safe when nothing is pending. The field is cleared either way.
     */
    void cancelPendingReportBackgrounded() {
        if (mReportBackgroundedAdRunnable != null) {
            getHandler().removeCallbacks(mReportBackgroundedAdRunnable);
        }

        mReportBackgroundedAdRunnable = null;
    }

    @Override
    public void onAdContainerDestroyed(AdContainer container){
        if (mAdContainer != container) {
            return;
        }

        // A destroyed container ends the attempt without continued loading.
        adCompleted(false);
    }

    @Override
    public void onUserRequestedClose(AdContainer container){
        if (mAdContainer != container) {
            return;
        }

        // Close requests are ignored until closing is allowed. The adapter handles the close when
        // present, otherwise the attempt completes directly.
        if(isCloseAllowed()) {
            if(mCreativeAdapter != null) {
                mCreativeAdapter.requestClose();
            }
            else {
                adCompleted(false);
            }
        }
    }

    //==============================================================================================
    // Internal: State setters
    //==============================================================================================

    void setInternalStatesToLoading() {
        // Example: loadAd called from show runs after the display became WAITING_FOR_AD, so it is
        // not a precache. A load started while display is IDLE is one.
        mLoadStartTime = System.currentTimeMillis();
        mLoadState = Interstitial.LoadState.LOADING_AD;
        mIsPrecache = (mDisplayState == Interstitial.DisplayState.IDLE);
    }

    /**
     * Returns both machines to IDLE and marks the slot as never restarted. The per-attempt
     * parameters are cleared separately.
     */
    void setInternalStatesToInitial() {
        mDisplayState = Interstitial.DisplayState.IDLE;
        mLoadState = Interstitial.LoadState.IDLE;
        mRestartState = AdEvent.RestartState.Never;
    }

    /**
     * Clears all per-attempt data. The zeroed timestamps are what the "never happened" checks in
     * the reports look for.
     */
    @Override
    protected void setInternalAdParametersToInitial() {
        super.setInternalAdParametersToInitial();

        mAdResult = null;
        mRequestId = null;
        mAdContainer = null;
        mDidReportImpression = false;
        mAdCompleted = false;

        mFailedLoadAdCause = null;

        mLastContainerHiddenTime = 0;
        mLastContainerVisibleTime = 0;
        mOpenContainerTime = 0;
        mLoadCreativeStartTime = 0;
        mAttemptStartTime = 0;
        mDisplayStartTime = 0;
    }

    /**
     * Cancels every pending UI element and timer tied to an attempt: the dialog, all three
     * timeouts, the close delay and the delayed backgrounded report.
     */
    void stopAllPendingDialogAndEvents() {
        dismissProgressDialog();
        cancelDisplayTimeout();
        cancelCreativeLoadTimeout();
        cancelCloseDelay();
        cancelPendingReportBackgrounded();
        cancelExpiryTimeout();
    }

    @Override
    public void onIncentivizedAdCredit() {
        if (AdLog.isEnabled()) AdLog.i(LOG_TAG, "onIncentivizedAdCredit");

        // Credit is granted at most once per attempt. Rewards without worth set the flag but send
        // no report and queue no credit.
        if (!mRewardCreditGranted) {
            mRewardCreditGranted = true;

            final LineItem ad = mAdResult != null ? mAdResult.ad : null;
            if (ad != null) {
                final IncentivizedReward reward = ad.getIncentivizedReward();
                if (reward != null && reward.hasWorth()) {
                    getReportService().reportActivityClientComplete(ad);

                    // Without a queue the completion is still reported, but no credit is stored.
                    // The credit is tagged with the surface, line item and creative.
                    if (mIncentivizedCreditQueue != null) {
                        final IncentivizedCredit credit = ad.getIncentivizedCredit();
                        credit.setSurfaceName(mSurfaceName);
                        credit.setLineItemId(ad.getLineItemId());
                        credit.setCreativeId(ad.getCreativeId());
                        mIncentivizedCreditQueue.addCredit(credit);
                    }
                }
            }
        }
    }

    @Override
    public void onCreativeAdapterRequestClose(CreativeAdapter creativeAdapter) {

        // Trying to close before incentivized ad has been credited
        if (!mRewardCreditGranted && mAdResult.ad.isIncentivized()) {
            handleIncentivizedCloseBeforeCredit();
            return;
        }

        // Will fire onAdContainerDestroyed, and finish completing an ad
        if (mAdContainer != null) {
            mAdContainer.closeAd();
        }
    }

    //==============================================================================================
    // Delegates
    //==============================================================================================

    abstract void addDelegateInternal(InterstitialAdDelegate delegate);
    abstract void destroyInternal();

    /**
     * The two state machines this controller moves between. LoadState also supplies the string
     * sent in the attempt report.
     */
    interface Interstitial {
        enum LoadState {
            IDLE("idle"),
            LOADING_AD("loading"),
            AD_READY("ready"),
            FAILED("failed");

            private final String mJsonValue;

            LoadState(String jsonValue) {
                mJsonValue = jsonValue;
            }

            public String getJsonValue() {
                return mJsonValue;
            }

            /**
             * True for both terminal load results, whether the ad is ready or failed.
             */
            public boolean hasCompletedLoading() {
                return this == AD_READY || this == FAILED;
            }
        }

        /**
         * A display normally moves IDLE, then WAITING_FOR_AD, then OPENING_CONTAINER, then
         * DISPLAYED_AD, then back to IDLE on reset.
         */
        enum DisplayState {
            IDLE,
            WAITING_FOR_AD,
            OPENING_CONTAINER,
            DISPLAYED_AD;

            /**
             * Maps each state to its report value. Only DISPLAYED_AD reaches the final return, as
             * Displayed.
             */
            public AdEvent.DisplayState getEventState() {
                if (this == IDLE) {
                    return AdEvent.DisplayState.Idle;
                }
                if (this == WAITING_FOR_AD) {
                    return AdEvent.DisplayState.Waiting;
                }
                if (this == OPENING_CONTAINER) {
                    return AdEvent.DisplayState.Opening;
                }
                return AdEvent.DisplayState.Displayed;
            }
        }
    }
}
