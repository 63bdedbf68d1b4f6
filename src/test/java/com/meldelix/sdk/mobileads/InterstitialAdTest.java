/*
 * Drives InterstitialAd end to end against the stub. Each test loads or shows an ad, then checks
 * the delegate calls, the events the stub received, what the container activity displays, and side
 * effects such as saved preferences and music volume.
 */
package com.meldelix.sdk.mobileads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.AudioManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Precache, show, show while loading, precached-only show and dismiss. */
public class InterstitialAdTest extends AdTestSupport {

    static WebView creative(Activity container) {
        // The creative WebView is taken as the first child of the container's content view.
        return (WebView) ((ViewGroup) container.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void loadRequestsAdAndReportsIt() throws Exception {
        newAd(html()).load();
        waitForCall("loaded");
        assertEquals(SLOT, event("LoadAd").getString("slot"));
        // load precaches, so LoadedAd reports precache true; Html is the default creative type's
        // name.
        assertTrue(event("LoadedAd").getBoolean("precache"));
        assertEquals("Html", event("LoadedAdDetails").getString("networkType"));
    }

    @Test
    public void loadWithNoFillFailsUnfulfilled() throws Exception {
        newAd(null).load();
        waitForCall("failedToLoad Unfulfilled");
        // Causes arrive as enum names.
        assertEquals("Unfulfilled", event("FailedLoadAd").getString("cause"));
    }

    @Test
    public void showAfterLoadDisplaysCreativeInActivity() throws Exception {
        InterstitialAd ad = newAd(html());
        Activity container = loadAndShow(ad, "level_end").get();

        assertEquals("<p>ad</p>", shadowOf(creative(container)).getLastLoadDataWithBaseURL().data);
        // ReportService sends a line item as its impression id, so every later event of this show
        // must carry the same id.
        String impressionId = event("DisplayedAd").getString("ad");
        assertEquals("li-1", event("AttemptAd").getString("lineItemId"));
        assertEquals(impressionId, event("ShowLineItem").getString("ad"));
        assertEquals(impressionId, event("Impression").getString("ad"));
        assertEquals("level_end", event("ImpressionSurfaced").getString("surface"));
        assertEquals(impressionId, event("ImpressionDetails").getString("impressionId"));
        assertTrue(calls.contains("displayed"));
        // The stored details of the last full-screen impression must name both this impression and
        // the creative's VIC.
        String saved = RuntimeEnvironment.getApplication().getSharedPreferences(DefaultAdLocalStorage.PREFERENCES, Context.MODE_PRIVATE)
                .getString(DefaultAdLocalStorage.LAST_FULL_SCREEN_AD_IMPRESSION_DETAILS, "");
        assertTrue(saved.contains(impressionId) && saved.contains("vic-1"));
    }

    @Test
    public void showWhileLoadingShowsProgressThenContainer() throws Exception {
        // Showing with nothing loaded starts the load itself and covers the wait with a progress
        // dialog.
        newAd(html()).show(activity, false, "level_end");
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        waitForCall("loaded");
        assertFalse(progress.isShowing());
        openContainer();
        event("DisplayedAd");
        // This load came from show, not from a precache.
        assertFalse(event("LoadedAd").getBoolean("precache"));
    }

    @Test
    public void precachedOnlyShowFailsWithoutReadyAd() throws Exception {
        InterstitialAd ad = newAd(html());
        // true asks for a precached ad only, so with none loaded the show fails at once with NoAd
        // and reports no more ads.
        ad.show(activity, true, "level_end");
        assertEquals("NoAd", event("FailedAd").getString("cause"));
        assertTrue(calls.contains("failedToDisplay NoAd false"));

        ad.load();
        // Shown while the load is still running, the ad is abandoned rather than waited for.
        ad.show(activity, true, "level_end");
        // Waits by count because event returns only the first FailedAd.
        waitUntil(() -> events("FailedAd").size() == 2);
        assertEquals("AdAbandoned", events("FailedAd").get(1).getString("cause"));
        waitForCall("loaded");
        ad.show(activity, true, "level_end");
        openContainer();
        event("DisplayedAd");
    }

    @Test
    public void precachedOnlyShowAfterFailedPrecacheReportsItsCause() throws Exception {
        InterstitialAd ad = newAd(null);
        ad.load();
        waitForCall("failedToLoad Unfulfilled");
        ad.show(activity, true, "level_end");
        assertEquals("Unfulfilled", event("FailedAd").getString("cause"));

        // An empty content object gives empty markup and no VIC, and this test expects loading the
        // line item to fail.
        server.setLineItem(SLOT, html().put("content", new org.json.JSONObject()));
        ad.load();
        waitForCall("failedToLoad LoadLineItemFailed");
        ad.show(activity, true, "level_end");
        waitUntil(() -> events("FailedAd").size() == 2);
        // A failed line-item load surfaces at show time as LoadFailed, not with the load's own
        // cause.
        assertEquals("LoadFailed", events("FailedAd").get(1).getString("cause"));
    }

    @Test
    public void backPressDismissesAndSlotShowsAgain() throws Exception {
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        MeldelixAdsManager.getClientConfigOptions().setAdVolume(60);
        InterstitialAd ad = newAd(html());
        ActivityController<InterstitialActivity> container = loadAndShow(ad, "level_end");
        // 9 is round(15 * 60 / 100), the stream maximum being 15.
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        container.get().onBackPressed();
        assertTrue(container.get().isFinishing());
        // Drives the finishing container through destroy, after which the dismissal is reported.
        container.pause().stop().destroy();
        event("DismissedAd");
        assertTrue(calls.contains("dismissed"));
        // Dismissal restores the volume saved before the ad.
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Cleared so that the displayed check below can come only from the second show.
        calls.clear();
        loadAndShow(ad, "");
        waitUntil(() -> events("ImpressionDetails").size() == 2);
        assertTrue(calls.contains("displayed"));
        // An empty surface name yields no second ImpressionSurfaced, though a second
        // ImpressionDetails is sent.
        assertEquals(1, events("ImpressionSurfaced").size());
    }
}
