/*
 * Checks what a displayed interstitial does beyond the basic flow: incentivized credit granted
 * through the creative's JavaScript bridge, a confirmation before closing an ad whose credit is
 * not yet granted, backgrounded and resumed reports, click-through, display in a translucent
 * dialog, consent ads, and revenue sent to the impression tracker and the dynamic bidfloor. Most
 * tests get the container activity's controller from loadAndShow, act on its WebView through
 * Robolectric shadows, and then assert on the server's events, the recorded callbacks and the
 * credit queue.
 */
package com.meldelix.sdk.mobileads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.meldelix.sdk.mobileads.adengine.AdEngineClientStorage;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Incentivized credit, background and resume, click-through, translucent and consent ads, revenue. */
public class InterstitialFeaturesTest extends AdTestSupport {

    /**
     * Adds a reward in coins of the given amount to an html line item; an amount of 0 serves to
     * test a reward with no worth.
     */
    static JSONObject incentivized(int amount) throws Exception {
        return html().put("reward", new JSONObject().put("currency", "coins").put("amount", amount));
    }

    static void grantCredit(ActivityController<InterstitialActivity> container) {
        // The creative's JavaScript bridge is looked up by its interface name on the WebView and
        // its grantCredit is called directly, as the creative's script would call it; idling the
        // main looper then runs whatever that call posted.
        WebView webView = InterstitialAdTest.creative(container.get());
        ((HtmlCreativeAdapter.CreditBridge) shadowOf(webView).getJavascriptInterface(HtmlCreativeAdapter.JAVASCRIPT_INTERFACE)).grantCredit();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void creativeGrantsCreditOnce() throws Exception {
        ActivityController<InterstitialActivity> container = loadAndShow(newAd(incentivized(10)), "shop");
        event("ActivityStarted");
        // Credit is granted twice on purpose: the queue must still end up with a single credit.
        grantCredit(container);
        grantCredit(container);

        event("ActivityClientComplete");
        IncentivizedCredit credit = credits.poll();
        assertEquals(10, credit.getReward().getAmount());
        assertEquals("shop", credit.getSurfaceName());
        assertEquals("li-1", credit.getLineItemId());
        assertEquals("cr-1", credit.getCreativeId());
        // The second poll returning null is what proves the duplicate grant added nothing.
        assertNull(credits.poll());
    }

    @Test
    public void rewardWithoutWorthQueuesNothing() throws Exception {
        // With an amount of 0, granting gives no ActivityClientComplete and no credit, even after
        // the ad has been dismissed.
        ActivityController<InterstitialActivity> container = loadAndShow(newAd(incentivized(0)), "shop");
        grantCredit(container);
        container.get().onBackPressed();
        container.pause().stop().destroy();
        event("DismissedAd");
        assertTrue(events("ActivityClientComplete").isEmpty());
        assertNull(credits.poll());
    }

    @Test
    public void closeBeforeCreditAsksToConfirm() throws Exception {
        ActivityController<InterstitialActivity> container = loadAndShow(newAd(incentivized(10)), "shop");
        // A back press before any credit pauses the creative's WebView and asks for confirmation
        // with a dialog whose message names the reward, here 10 coins.
        container.get().onBackPressed();
        assertTrue(shadowOf(InterstitialAdTest.creative(container.get())).wasOnPauseCalled());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((ShadowAlertDialog) shadowOf(dialog)).getMessage().toString().contains("10 coins"));
        // The negative button keeps the ad open: the dialog event records closed false and the
        // activity does not finish.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(event("ActivityCancelDialog").getBoolean("closed"));
        assertFalse(container.get().isFinishing());

        // A second back press, confirmed with the positive button, finishes the activity; the
        // second dialog event records closed true, and since no credit was granted the queue stays
        // empty.
        container.get().onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(container.get().isFinishing());
        container.pause().stop().destroy();
        event("DismissedAd");
        assertTrue(events("ActivityCancelDialog").get(1).getBoolean("closed"));
        assertNull(credits.poll());
    }

    @Test
    public void pauseReportsBackgroundedLaterAndResumeReportsResumed() throws Exception {
        ActivityController<InterstitialActivity> container = loadAndShow(newAd(html()), "menu");
        // The clock moves 5 s during the first pause and 9 s during the second; after the second
        // resume two ResumedAd events are expected and no BackgroundedAd yet.
        container.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        container.resume().pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        container.resume();
        waitUntil(() -> events("ResumedAd").size() == 2);
        // Only a hiddenDuration of zero or more is asserted, not an exact value.
        assertTrue(events("BackgroundedAd").isEmpty());
        assertTrue(events("ResumedAd").get(0).getLong("hiddenDuration") >= 0);

        // Two more seconds on the clock are expected to bring BackgroundedAd, and exactly one of
        // it by the time the ad is dismissed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        event("BackgroundedAd");
        container.pause().stop().destroy();
        event("DismissedAd");
        assertEquals(1, events("BackgroundedAd").size());
    }

    @Test
    public void clickedLinkOpensAndClosesWhenLineItemSaysSo() throws Exception {
        InterstitialAd ad = newAd(html());
        // The same ad object is shown once with each value of closeOnClickthrough; the line item
        // is replaced before each load so that every round fetches the flag it tests.
        for (boolean closeOnClickthrough : new boolean[] {false, true}) {
            server.setLineItem(SLOT, html().put("closeOnClickthrough", closeOnClickthrough));
            ActivityController<InterstitialActivity> container = loadAndShow(ad, "menu");
            WebView webView = InterstitialAdTest.creative(container.get());
            // Returning true from shouldOverrideUrlLoading means the WebView does not load the
            // link itself; an ACTION_VIEW intent for the link is started instead.
            assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.com/game"));

            Intent link = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, link.getAction());
            assertEquals("https://example.com/game", link.getDataString());
            // The container finishes on a click only when the line item's closeOnClickthrough is
            // true.
            assertEquals(closeOnClickthrough, container.get().isFinishing());
            container.pause().stop().destroy();
            // Clearing calls between rounds keeps the first round's callbacks out of the second
            // round's waits; both rounds are still expected to end in DismissedAd.
            calls.clear();
        }
        waitUntil(() -> events("DismissedAd").size() == 2);
    }

    @Test
    public void translucentAdShowsInDialog() throws Exception {
        // A translucent line item is shown in an InterstitialTranslucentDialog over the calling
        // activity, so no container activity is started.
        InterstitialAd ad = newAd(html().put("translucent", true));
        ad.load();
        waitForCall("loaded");
        ad.show(activity, false, "menu");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        InterstitialTranslucentDialog dialog = (InterstitialTranslucentDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        event("DisplayedAd");

        // A back press on the dialog closes it and reports the dismissal both to the server and to
        // the delegate.
        dialog.onBackPressed();
        assertFalse(dialog.isShowing());
        event("DismissedAd");
        assertTrue(calls.contains("dismissed"));
    }

    @Test
    public void consentAdIsDismissedRightAfterDisplay() throws Exception {
        // A consent ad of type Cmp is dismissed as soon as it is displayed, without any user
        // action.
        loadAndShow(newAd(html().put("type", "Cmp")), "start");
        event("DismissedAd");
        // A displayDuration of 0 and DisplayedAd coming before DismissedAd in the server's order
        // show that the dismissal followed the display at once.
        assertEquals(0, event("DismissedAd").getLong("displayDuration"));
        assertTrue(server.getEvents().indexOf(event("DisplayedAd")) < server.getEvents().indexOf(event("DismissedAd")));
    }

    @Test
    public void revenueReachesTrackerAndBidfloor() throws Exception {
        List<String> impressions = new ArrayList<>();
        // The listener turns each impression into a single string, so the whole history can be
        // compared with one assertion.
        MeldelixAdsImpressionTracker.getInstance().setListener((revenue, precision, country, details) ->
                impressions.add(revenue + " " + precision + " " + country + " " + details.lineItemId + " " + details.surfaceName));
        InterstitialAd ad = newAd(html());
        loadAndShow(ad, "menu").pause().stop().destroy();
        // The html line item's defaults give one impression of 0.25, exact, US, for li-1 on menu.
        assertEquals("[0.25 exact US li-1 menu]", impressions.toString());
        AdEngineClientStorage storage = AdEngineClientStorage.getSharedStorage(activity);
        // After that single impression, the dynamic bidfloor kept in shared client storage is
        // 0.25.
        assertEquals(0.25, storage.getDynamicBidfloor(), 1e-6);

        // A line item with revenue 5.0 and excludeFromDynamicBidfloor still reaches the tracker,
        // as a second impression, but leaves the bidfloor at 0.25.
        server.setLineItem(SLOT, html().put("revenue", 5.0).put("excludeFromDynamicBidfloor", true));
        calls.clear();
        loadAndShow(ad, "menu");
        assertEquals(2, impressions.size());
        assertEquals(0.25, storage.getDynamicBidfloor(), 1e-6);
    }
}
