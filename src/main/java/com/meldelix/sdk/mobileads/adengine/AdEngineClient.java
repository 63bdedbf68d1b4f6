/*
 * Fetches one ad per call from the server's /ad endpoint on a shared background pool and always
 * calls the listener exactly once, on the main thread, with an AdSlotResult. Any failure, such as
 * an unreachable server or an unparsable body, is logged and delivered the same way as no fill: a
 * result whose ad is null.
 */
package com.meldelix.sdk.mobileads.adengine;

import android.os.Handler;
import android.os.Looper;

import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Asks the ad server for an ad off the main thread and hands the result back on the main looper.
 */
public class AdEngineClient {
    private static final String LOG_TAG = AdEngineClient.class.getSimpleName();
    /**
     * A cached pool runs concurrent requests in parallel, so results may arrive out of call order.
     */
    private static final ExecutorService sExecutor = Executors.newCachedThreadPool();

    public interface Listener {
        void onAdSlotResult(AdSlotResult result);
    }

    public void requestAd(final String adSlotName, final String requestId, final double bidfloor, final Listener listener) {
        // The handler is bound to the main looper whatever thread calls requestAd, so the listener
        // always runs on the main thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                LineItem ad = null;
                try {
                    // Slot and request id are URL-encoded, and a null one throws inside the try
                    // and ends as no fill. bidfloor is appended as Java prints a double, such as
                    // 0.5.
                    URL url = new URL(MeldelixAdsManager.getServerUrl() + "/ad?slot=" + URLEncoder.encode(adSlotName, "UTF-8")
                            + "&requestId=" + URLEncoder.encode(requestId, "UTF-8") + "&bidfloor=" + bidfloor);
                    try (InputStream in = url.openStream()) {
                        // The \A delimiter makes Scanner return the whole body as one token. An
                        // empty body throws and yields no fill, and a body without an "ad" object
                        // gives a null ad.
                        JSONObject json = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).optJSONObject("ad");
                        ad = json == null ? null : new LineItem(json);
                    }
                } catch (Exception e) {
                    AdLog.e(LOG_TAG, "Ad request failed", e);
                }
                final AdSlotResult result = new AdSlotResult(ad);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onAdSlotResult(result);
                    }
                });
            }
        });
    }
}
