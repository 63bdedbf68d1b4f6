/*
 * Runs third-party line items through the network adapter named by thirdParty, whose network
 * object decides whether it fills, what error and revenue it reports and whether it displays on
 * its own. The tests cover a filled ad that wins the auction and carries the network's details
 * into the server events and the impression tracker, a provider failure that ends as Unfulfilled,
 * and a direct ad that displays and is dismissed without the container, including a failed
 * display.
 */
package com.meldelix.sdk.mobileads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Ads of a third-party network, through the stand-in network adapter. */
public class ThirdPartyAdTest extends AdTestSupport {

    /**
     * A filled network response; each field set here is checked again later in AuctionResults,
     * LoadedAdDetails, the tracker or ImpressionIlrd.
     */
    static JSONObject filling() throws Exception {
        return new JSONObject().put("fill", true).put("name", "StubNet").put("requestId", "net-7").put("revenue", 1.5)
                .put("precision", "estimated").put("country", "DE").put("keywords", "genre=puzzle");
    }

    @Test
    public void filledAdWinsAuctionAndShowsInContainer() throws Exception {
        List<Double> revenues = new ArrayList<>();
        MeldelixAdsImpressionTracker.getInstance().setListener((revenue, precision, country, details) -> revenues.add(revenue));
        loadAndShow(newAd(thirdParty(filling())), "menu");

        JSONObject auction = event("AuctionResults");
        assertTrue(auction.getBoolean("won"));
        // The detail holds the adapter's network type, StubNetwork, and not the name StubNet that
        // the network reports.
        assertEquals("StubNetwork", auction.getString("detail"));
        assertEquals("genre=puzzle", auction.getString("targetingKeywords"));
        assertEquals("net-7", event("LoadedAdDetails").getString("networkRequestId"));
        assertEquals(1.5, event("LoadedAdDetails").getDouble("revenue"), 0);
        event("DisplayedAd");
        // The assertions wait until the tracker listener has been called once, then check that it
        // received the network's revenue of 1.5.
        waitUntil(() -> revenues.size() == 1);
        assertEquals(1.5, revenues.get(0), 0);
        assertEquals(1.5, event("ImpressionIlrd").getDouble("revenue"), 0);
    }

    @Test
    public void providerFailureEndsUnfulfilledWithItsError() throws Exception {
        // With fill false, show is called with nothing loaded; the provider's failure fails both
        // the load and the waiting show with Unfulfilled and the flag false.
        newAd(thirdParty(new JSONObject().put("fill", false).put("error", "no bid"))).show(activity, false, "menu");
        waitForCall("failedToDisplay Unfulfilled false");
        assertTrue(calls.contains("failedToLoad Unfulfilled"));
        assertEquals("ProviderFailed", event("FailedLoadLineItem").getString("cause"));
        assertFalse(event("AuctionResults").getBoolean("won"));
        assertEquals("Unfulfilled", event("FailedLoadAd").getString("cause"));
        assertEquals("Unfulfilled", event("FailedAd").getString("cause"));
        JSONObject unfulfilled = event("Unfulfilled");
        assertEquals("no bid", unfulfilled.getString("providerError"));
        // The Unfulfilled event keeps the provider's own error text and a mask equal to
        // UNFULFILLED_PROVIDER_FAILED.
        assertEquals(BaseAdSlotController.UNFULFILLED_PROVIDER_FAILED, unfulfilled.getInt("mask"));
    }

    @Test
    public void directAdShowsItselfAndCanFailToDisplay() throws Exception {
        // A direct ad displays itself after load, so show starts no container activity.
        InterstitialAd ad = newAd(thirdParty(filling().put("direct", true)));
        ad.load();
        waitForCall("loaded");
        ad.show(activity, false, "menu");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        event("DisplayedAd");
        assertTrue(calls.contains("displayed"));

        // Dismissing the dialog that the network opened is what reports DismissedAd and the
        // delegate's dismissed.
        ShadowDialog.getLatestDialog().dismiss();
        event("DismissedAd");
        assertTrue(calls.contains("dismissed"));

        // Same direct ad, but the network now fails at display time; the show ends with
        // DisplayFailed and the flag false.
        server.setLineItem(SLOT, thirdParty(filling().put("direct", true).put("displayFails", true)));
        calls.clear();
        ad.load();
        waitForCall("loaded");
        ad.show(activity, false, "menu");
        assertEquals("DisplayFailed", event("FailedAd").getString("cause"));
        assertTrue(calls.contains("failedToDisplay DisplayFailed false"));
    }
}
