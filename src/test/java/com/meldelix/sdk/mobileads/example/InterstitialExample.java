/*
 * Runs one interstitial from the app's side, from start to finish: it serves a single line item
 * from a local ad server, points the manager at it, and creates an ad on a plain activity with a
 * delegate that prints each callback. It then loads by idling the main looper until onLoadedAd
 * sets done, shows the ad, drives the container activity that show started through a back press
 * and teardown, and prints the events the server received. The done flag is the only link between
 * the delegate and the polling loop.
 */
package com.meldelix.sdk.mobileads.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import adserver.AdServerStub;
import com.meldelix.sdk.mobileads.AdLifeCycleCallbackDetails;
import com.meldelix.sdk.mobileads.IncentivizedCreditQueue;
import com.meldelix.sdk.mobileads.InterstitialActivity;
import com.meldelix.sdk.mobileads.InterstitialAd;
import com.meldelix.sdk.mobileads.InterstitialAdDelegate;
import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** An app that loads, shows and dismisses one interstitial, against the ad-server stub. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialExample {
    /**
     * Set only by onLoadedAd, which runs on the main looper while the loop idles it, and read by
     * that loop.
     */
    private boolean done;

    @Test
    public void run() throws Exception {
        AdServerStub server = new AdServerStub();
        server.setLineItem("main_menu", new JSONObject().put("lineItemId", "house-1").put("creativeId", "c-1")
                .put("content", new JSONObject().put("markup", "<h1>Play our other game</h1>")));
        // The manager is pointed at the local server before load, so that the load's request goes
        // to it.
        MeldelixAdsManager.setServerUrl(server.getUrl());

        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        InterstitialAd ad = new InterstitialAd(app, "main_menu", new IncentivizedCreditQueue());
        ad.addDelegate(new InterstitialAdDelegate() {
            public void onLoadedAd(AdLifeCycleCallbackDetails details) { print("loaded"); done = true; }
            public void onFailedToLoadAd(AdLifeCycleCallbackDetails details) { print("failed to load: " + details.getCause()); }
            public void onDisplayedAd() { print("displayed"); }
            public void onFailedToDisplayAd(boolean hasMoreAds, AdLifeCycleCallbackDetails details) { print("failed to display"); }
            public void onDismissedAd() { print("dismissed"); }
            public void onSkippedAd() { print("skipped"); }
            public void onFailedMemoryThreshold(String type) { print("over the memory threshold: " + type); }
        });

        ad.load();
        // At most 500 rounds of idling plus a 10 ms sleep, about 5 s, leave time for the server's
        // reply, whose callback runs only when the looper is idled; the show below goes ahead even
        // if loaded never arrived.
        for (int i = 0; i < 500 && !done; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Under Robolectric the container activity that show requests is not launched; it is only
        // recorded.
        ad.show(app, false, "main_menu");
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The recorded intent is taken from the application and used to build and set up the
        // InterstitialActivity by hand.
        ActivityController<InterstitialActivity> container = Robolectric.buildActivity(InterstitialActivity.class, intent).setup();
        // A back press followed by a full pause, stop and destroy is what ends the ad as a
        // dismissal.
        container.get().onBackPressed();
        container.pause().stop().destroy();

        // The 1 s wait gives events posted after the dismissal time to reach the server before
        // they are printed; stopping the server then frees its port.
        Thread.sleep(1000);
        server.getEvents().forEach(event -> System.out.println("ad server received: " + event));
        server.stop();
    }

    static void print(String callback) {
        System.out.println("delegate: " + callback);
    }
}
