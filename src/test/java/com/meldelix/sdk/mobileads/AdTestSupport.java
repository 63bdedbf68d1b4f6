/*
 * Base for Robolectric ad tests. Before each test it starts a fresh ad-server stub, points the SDK
 * at it, resets the static settings earlier tests may have changed, and creates a host activity.
 * Tests build an ad with newAd, which registers the line item with the stub and records every
 * delegate callback as a string in calls. They then poll with waitUntil for callbacks, or for
 * events the stub received, because ads load and report on background threads.
 */
package com.meldelix.sdk.mobileads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import adserver.AdServerStub;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** An app's activity, the ad-server stub and a delegate that records its callbacks. */
@RunWith(RobolectricTestRunner.class)
public abstract class AdTestSupport {
    static final String SLOT = "level_end";
    AdServerStub server;
    Activity activity;
    /**
     * A copy-on-write list can be read by the waits while callbacks append to it.
     */
    final List<String> calls = new CopyOnWriteArrayList<>();
    final IncentivizedCreditQueue credits = new IncentivizedCreditQueue();

    @Before
    public void startServer() throws Exception {
        server = new AdServerStub();
        // The SDK reads the server URL on every request and event post, so this must come before
        // any load.
        MeldelixAdsManager.setServerUrl(server.getUrl());
        MeldelixAdsManager.memoryFeatureEnabled = false;
        MeldelixAdsManager.setMemoryThreshold(false, 1);
        MeldelixAdsManager.getClientConfigOptions().setContinueLoadingEnabled(false);
        MeldelixAdsManager.getClientConfigOptions().setAdVolume(-1);
        // setup drives the activity through create, start and resume so it can host a show.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static JSONObject html() throws JSONException {
        // There is no type key, so LineItem treats it as Html; the markup and VIC are what the
        // display tests check.
        return new JSONObject().put("lineItemId", "li-1").put("creativeId", "cr-1").put("revenue", 0.25)
                .put("precision", "exact").put("country", "US")
                .put("content", new JSONObject().put("markup", "<p>ad</p>").put("vic", "vic-1"));
    }

    static JSONObject thirdParty(JSONObject network) throws JSONException {
        return new JSONObject().put("lineItemId", "li-3p").put("type", "ThirdParty")
                .put("adapter", "adnetwork.StubNetworkAdapter").put("network", network);
    }

    InterstitialAd newAd(JSONObject lineItem) {
        // The stub serves this line item for SLOT; the no-fill tests pass null.
        server.setLineItem(SLOT, lineItem);
        InterstitialAd ad = new InterstitialAd(activity, SLOT, credits);
        ad.addDelegate(new InterstitialAdDelegate() {
            public void onLoadedAd(AdLifeCycleCallbackDetails details) { calls.add("loaded"); }
            public void onFailedToLoadAd(AdLifeCycleCallbackDetails details) { calls.add("failedToLoad " + details.getCause()); }
            public void onDisplayedAd() { calls.add("displayed"); }
            public void onFailedToDisplayAd(boolean hasMoreAds, AdLifeCycleCallbackDetails details) {
                calls.add("failedToDisplay " + (details == null ? null : details.getCause()) + " " + hasMoreAds);
            }
            public void onDismissedAd() { calls.add("dismissed"); }
            public void onSkippedAd() { calls.add("skipped"); }
            public void onFailedMemoryThreshold(String type) { calls.add("memory " + type); }
        });
        return ad;
    }

    /** Runs the main looper until the condition holds, for 10 s at most. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // 1000 rounds of 10 ms bound the wait at about 10 s. Idling runs main-looper posts such as
        // ad results, and sleeping lets the background senders progress.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Fails the test if the wait ran out.
        assertTrue(condition.getAsBoolean());
    }

    void waitForCall(String call) throws InterruptedException {
        waitUntil(() -> calls.contains(call));
    }

    List<JSONObject> events(String name) {
        return server.getEvents().stream().filter(e -> name.equals(e.optString("event"))).collect(Collectors.toList());
    }

    /** The first event of that name, once the stub has it. */
    JSONObject event(String name) throws InterruptedException {
        // Events arrive asynchronously from ReportService, so this waits before taking the first;
        // tests that need a later one count with events instead.
        waitUntil(() -> !events(name).isEmpty());
        return events(name).get(0);
    }

    ActivityController<InterstitialActivity> openContainer() {
        // Takes the next intent the app started, so each call consumes one show's launch.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(InterstitialActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(InterstitialActivity.class, intent).setup();
    }

    ActivityController<InterstitialActivity> loadAndShow(InterstitialAd ad, String surfaceName) throws InterruptedException {
        ad.load();
        waitForCall("loaded");
        ad.show(activity, false, surfaceName);
        return openContainer();
    }
}
