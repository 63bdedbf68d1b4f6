/*
 * Checks how InterstitialAd behaves when things go wrong or end early: a creative whose content
 * fails to load, the load and display timeouts, the memory threshold guard on show and precache,
 * destroy of a loaded ad and of a displayed ad, and expiry of a loaded ad. Each test builds an ad
 * through the shared support base, drives it with load, show and main-looper time, and then
 * asserts on the delegate callbacks recorded in calls and on the events the server received. The
 * timeouts are exercised by moving the main looper's clock, so delayed work runs only when advance
 * or idleFor reaches it.
 */
package com.meldelix.sdk.mobileads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Failed creatives, timeouts, continued loading, the memory threshold, destroy and expiry. */
public class InterstitialFailuresTest extends AdTestSupport {

    /**
     * Moves the main looper's clock forward by whole seconds and runs every task that falls due,
     * so a test can step through timeouts in a fixed order.
     */
    static void advance(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** A creative that answers after 30 s, past the load and display timeouts. */
    InterstitialAd slowAd() throws Exception {
        // fill is true, so the creative does answer in the end, and a test that keeps loading past
        // the timeouts can still reach loaded.
        return newAd(thirdParty(new JSONObject().put("fill", true).put("latencyMs", 30000)));
    }

    @Test
    public void creativeThatFailsToLoadFailsTheWaitingShow() throws Exception {
        // An empty content object gives a line item that the test expects to fail with
        // LoadContentFailed; show is called with nothing loaded, so the show waits on the load and
        // fails with it.
        InterstitialAd ad = newAd(html().put("content", new JSONObject()));
        ad.show(activity, false, "menu");
        waitForCall("failedToDisplay LoadFailed false");
        assertTrue(calls.contains("failedToLoad LoadLineItemFailed"));
        // The same failure is reported with a different cause at each level: LoadContentFailed for
        // the line item, LoadLineItemFailed for the ad load, LoadFailed for the waiting show.
        assertEquals("LoadContentFailed", event("FailedLoadLineItem").getString("cause"));
        assertEquals("LoadLineItemFailed", event("FailedLoadAd").getString("cause"));
        assertEquals("LoadFailed", event("FailedAd").getString("cause"));
        assertEquals("li-1", event("FailedAdDetails").getString("lineItemId"));

        // Serving a valid line item again shows that a failed load leaves the same ad object able
        // to load and display on its next show.
        server.setLineItem(SLOT, html());
        ad.show(activity, false, "menu");
        waitForCall("loaded");
        openContainer();
        event("DisplayedAd");
    }

    @Test
    public void creativeLoadTimeoutWithContinuedLoading() throws Exception {
        // Continued loading is a global client option, so it is on for every ad created after this
        // point.
        MeldelixAdsManager.getClientConfigOptions().setContinueLoadingEnabled(true);
        InterstitialAd ad = slowAd();
        ad.load();
        // Waiting for the creative adapter means the clock moved below starts only after the
        // creative load has begun.
        waitUntil(() -> ad.mController.mCreativeAdapter != null);
        // The show starts 3 s into the load and the assertions come at 10 s, 7 s after the show;
        // by then the load timeout is expected to have fired, reported as Timeout, with the show
        // failing as LoadFailed and its flag true, unlike the false seen without continued
        // loading.
        advance(3);
        ad.show(activity, false, "menu");
        advance(7);

        assertEquals("Timeout", event("FailedLoadAd").getString("cause"));
        assertEquals("Timeout", event("ContinueLoadAd").getString("cause"));
        assertEquals("LoadFailed", event("FailedAd").getString("cause"));
        assertTrue(calls.contains("failedToDisplay LoadFailed true"));
        // The progress dialog that the waiting show opened must be closed once the show has
        // failed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // 20 more seconds bring the clock to 30 s, the creative's latency, so the load that went
        // on past the timeout can now finish and a fresh show displays it.
        advance(20);
        assertTrue(calls.contains("loaded"));
        ad.show(activity, false, "menu");
        openContainer();
        event("DisplayedAd");
    }

    @Test
    public void displayTimeoutAbandonsTheWaitingShow() throws Exception {
        // Continued loading is not turned on here, so the only thing that can end the wait is the
        // display timeout.
        InterstitialAd ad = slowAd();
        ad.show(activity, false, "menu");
        // The progress dialog is captured right after show, before any later dialog can replace it
        // as the latest.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitUntil(() -> ad.mController.mCreativeAdapter != null);
        // Within 8 s of the show, the display timeout is expected to give up with AdAbandoned, at
        // both the load and the ad level, with the failedToDisplay flag false.
        advance(8);

        assertEquals("AdAbandoned", event("FailedLoadAd").getString("cause"));
        assertEquals("AdAbandoned", event("FailedAd").getString("cause"));
        assertTrue(calls.contains("failedToDisplay AdAbandoned false"));
        assertFalse(progress.isShowing());
    }

    @Test
    public void memoryThresholdGuardsShowAndPrecache() throws Exception {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        // Total memory is 2^30 bytes, the base the threshold ratio is applied to: a ratio of 0.5
        // later gives the thresholdPss of 2^29 checked at the end.
        memoryInfo.totalMem = 1L << 30;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memoryInfo);
        // Both the feature switch and the threshold are set before the ad is created.
        MeldelixAdsManager.memoryFeatureEnabled = true;
        // With a ratio of 0, show is refused with MemoryThreshold and the memory callback receives
        // SHOW, and load is refused the same way with PRECACHE.
        MeldelixAdsManager.setMemoryThreshold(true, 0);
        InterstitialAd ad = newAd(html());

        ad.show(activity, false, "menu");
        assertEquals("MemoryThreshold", event("FailedAd").getString("cause"));
        assertTrue(calls.contains("memory SHOW"));
        ad.load();
        assertEquals("MemoryThreshold", event("FailedLoadAd").getString("cause"));
        assertTrue(calls.contains("memory PRECACHE"));
        // No container activity was started, so the refused show displayed nothing.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Raising the ratio to 0.5 lets the same ad object load and display, proving that the
        // earlier refusals left it usable.
        MeldelixAdsManager.setMemoryThreshold(true, 0.5);
        loadAndShow(ad, "menu");
        event("DisplayedAd");
        // MemoryStats entries 1 and 2 are expected to bracket the show, BeforeShow and then
        // AfterShow.
        assertEquals("BeforeShow", events("MemoryStats").get(1).getString("state"));
        assertEquals("AfterShow", events("MemoryStats").get(2).getString("state"));
        assertEquals(1L << 29, events("MemoryStats").get(2).getLong("thresholdPss"));
    }

    @Test
    public void destroyDiscardsLoadedAdAndWaitsForDisplayedOne() throws Exception {
        InterstitialAd loaded = newAd(html());
        // An ad that is loaded but never shown is discarded on destroy with cause Destroyed.
        loaded.load();
        waitForCall("loaded");
        loaded.destroy();
        assertEquals("Destroyed", event("DiscardedAd").getString("cause"));

        // Clearing the recorded callbacks means the checks on the second ad cannot be satisfied by
        // the first ad's callbacks.
        calls.clear();
        InterstitialAd shown = newAd(html());
        ActivityController<InterstitialActivity> container = loadAndShow(shown, "menu");
        // The container's intent carries DELEGATE_ID, the key for the provider's delegate lookup
        // below; 0 is what the lookup gets if the extra is missing.
        int delegateId = container.getIntent().getIntExtra("DELEGATE_ID", 0);
        // Destroying an ad that is on screen must leave the container's delegate registered; it is
        // expected to be gone only after the back press, the activity's teardown and DismissedAd.
        shown.destroy();
        assertNotNull(InterstitialAdContainerDelegateProvider.getDelegate(delegateId));
        container.get().onBackPressed();
        container.pause().stop().destroy();
        event("DismissedAd");
        assertNull(InterstitialAdContainerDelegateProvider.getDelegate(delegateId));
    }

    @Test
    public void loadedAdExpires() throws Exception {
        InterstitialAd ad = newAd(html());
        ad.load();
        waitForCall("loaded");
        // Idling for exactly EXPIRY_MS after loaded is expected to be enough to discard the ad
        // with cause Expired.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(InterstitialController.EXPIRY_MS));
        assertEquals("Expired", event("DiscardedAd").getString("cause"));

        // Showing after expiry has to load again, which yields a second LoadedAd.
        ad.show(activity, false, "menu");
        waitUntil(() -> events("LoadedAd").size() == 2);
        // The two loads must report different ad values, and the one displayed must be the second,
        // not the expired one.
        assertNotEquals(events("LoadedAd").get(0).getString("ad"), events("LoadedAd").get(1).getString("ad"));
        openContainer();
        assertEquals(events("LoadedAd").get(1).getString("ad"), event("DisplayedAd").getString("ad"));
    }
}
