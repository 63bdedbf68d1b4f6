/*
 * Turns each ad lifecycle step into a named event: every report method passes alternating key and
 * value arguments to send, which builds the JSON object on the caller's thread and queues one POST
 * to the server URL plus /events. A single worker thread sends the queued posts one at a time, in
 * the order they were reported. The server URL is read when a post runs, not when it is queued.
 * Failures are logged and the event is dropped with no retry.
 */
package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends each lifecycle event as one JSON object to the ad server's events endpoint, in order, off
 * the main thread. A line item is sent as its impression id.
 */
class ReportService {
    private static final String LOG_TAG = ReportService.class.getSimpleName();
    /**
     * One thread shared by every instance, so events from all ads leave in report order and never
     * overlap.
     */
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();

    void reportLoadAd(String adSlotName, String adSlotType, String requestId, boolean isPrecache, String restartReason) {
        // Each report method lists its fields as key then value; the key strings are the JSON
        // names the server receives.
        send("LoadAd", "slot", adSlotName, "slotType", adSlotType, "requestId", requestId, "precache", isPrecache,
                "restartReason", restartReason);
    }

    void reportLoadedAd(LineItem ad, boolean isPrecache, boolean fromCache, long loadDuration, long creativeLoadDuration,
                        int creativesAttempted, AdEvent.DisplayState displayState, AdEvent.RestartState restartState) {
        // The LineItem is sent as its impression id, durations go as JSON numbers, and display and
        // restart states go as enum names.
        send("LoadedAd", "ad", ad, "precache", isPrecache, "fromCache", fromCache, "loadDuration", loadDuration,
                "creativeLoadDuration", creativeLoadDuration, "creativesAttempted", creativesAttempted,
                "displayState", displayState, "restartState", restartState);
    }

    void reportLoadedAdDetails(LineItem ad, String requestId, String networkRequestId, String networkType,
                               String networkLineItemId, Double revenue, String bannerAdSize) {
        // A null revenue Double, like any null value, leaves the revenue key out.
        send("LoadedAdDetails", "ad", ad, "requestId", requestId, "networkRequestId", networkRequestId,
                "networkType", networkType, "networkLineItemId", networkLineItemId, "revenue", revenue,
                "bannerAdSize", bannerAdSize);
    }

    void reportFailedLoadAd(String adSlotName, AdSlotResult result, String adSlotType, boolean isPrecache, long loadDuration,
                            AdEvent.FailedLoadAdCause cause, String message, int creativesAttempted,
                            AdEvent.DisplayState displayState, AdEvent.RestartState restartState, String providerError) {
        // The result goes through send's unwrapping, so "ad" holds the line item's impression id,
        // and with no fill its null ad removes the key.
        send("FailedLoadAd", "slot", adSlotName, "ad", result, "slotType", adSlotType, "precache", isPrecache,
                "loadDuration", loadDuration, "cause", cause, "message", message, "creativesAttempted", creativesAttempted,
                "displayState", displayState, "restartState", restartState, "providerError", providerError);
    }

    void reportContinueLoadAd(String adSlotName, AdSlotResult result, String adSlotType, boolean isPrecache, long duration,
                              AdEvent.FailedLoadAdCause cause, String message, int creativesAttempted,
                              AdEvent.DisplayState displayState, AdEvent.RestartState restartState, boolean notDisplayed) {
        // Same fields as FailedLoadAd, with duration in place of loadDuration, notDisplayed in
        // place of providerError, and the event name ContinueLoadAd.
        send("ContinueLoadAd", "slot", adSlotName, "ad", result, "slotType", adSlotType, "precache", isPrecache,
                "duration", duration, "cause", cause, "message", message, "creativesAttempted", creativesAttempted,
                "displayState", displayState, "restartState", restartState, "notDisplayed", notDisplayed);
    }

    void reportFailedLoadLineItem(LineItem ad, long loadDuration, AdEvent.FailedLoadLineItemCause cause, String errorDetails) {
        // Passes a null slot and request id, which send's put drops, so this form's JSON lacks
        // both keys.
        reportFailedLoadLineItem(null, null, ad, loadDuration, cause, errorDetails);
    }

    void reportFailedLoadLineItem(String adSlotName, String requestId, LineItem ad, long loadDuration,
                                  AdEvent.FailedLoadLineItemCause cause, String errorDetails) {
        send("FailedLoadLineItem", "slot", adSlotName, "requestId", requestId, "ad", ad, "loadDuration", loadDuration,
                "cause", cause, "errorDetails", errorDetails);
    }

    void reportAuctionResults(Double revenue, String lineItemId, String creativeId, String bidfloorEvaluationExpressionId,
                              String impressionId, String targetingKeywords, boolean won, String networkTypeOrError) {
        // The last argument goes out under the key "detail", whichever of network type or error it
        // holds.
        send("AuctionResults", "revenue", revenue, "lineItemId", lineItemId, "creativeId", creativeId,
                "bidfloorEvaluationExpressionId", bidfloorEvaluationExpressionId, "impressionId", impressionId,
                "targetingKeywords", targetingKeywords, "won", won, "detail", networkTypeOrError);
    }

    void reportAttemptAd(String adSlotName, String adSlotType, String lineItemId, String lineItemName, String creativeId,
                         String loadState, long loadDuration, long waitDuration, String impressionId, String networkType) {
        send("AttemptAd", "slot", adSlotName, "slotType", adSlotType, "lineItemId", lineItemId, "lineItemName", lineItemName,
                "creativeId", creativeId, "loadState", loadState, "loadDuration", loadDuration, "waitDuration", waitDuration,
                "impressionId", impressionId, "networkType", networkType);
    }

    void reportMemoryStats(String adSlotName, LineItem ad, AdEvent.MemoryState state, Long usedPss, Long availablePss,
                           double threshold, Long thresholdPss, Long totalDeviceMemory, String message) {
        // The Long sizes are boxed, so a null one drops its key, while threshold is a primitive
        // and always sent.
        send("MemoryStats", "slot", adSlotName, "ad", ad, "state", state, "usedPss", usedPss, "availablePss", availablePss,
                "threshold", threshold, "thresholdPss", thresholdPss, "totalDeviceMemory", totalDeviceMemory, "message", message);
    }

    void reportShowLineItem(LineItem ad, long attemptDuration) {
        send("ShowLineItem", "ad", ad, "attemptDuration", attemptDuration);
    }

    void reportFailedAd(String adSlotName, AdSlotResult result, String adSlotType, String surfaceName, long attemptDuration,
                        long waitDuration, AdEvent.FailedAdCause cause, String message, long displayDuration) {
        // surfaceName goes out under the key surface.
        send("FailedAd", "slot", adSlotName, "ad", result, "slotType", adSlotType, "surface", surfaceName,
                "attemptDuration", attemptDuration, "waitDuration", waitDuration, "cause", cause, "message", message,
                "displayDuration", displayDuration);
    }

    void reportFailedAdDetails(String impressionId, String lineItemId, String lineItemName, String creativeId, Double revenue,
                               String networkRequestId, String networkType, long sinceLoaded) {
        send("FailedAdDetails", "impressionId", impressionId, "lineItemId", lineItemId, "lineItemName", lineItemName,
                "creativeId", creativeId, "revenue", revenue, "networkRequestId", networkRequestId,
                "networkType", networkType, "sinceLoaded", sinceLoaded);
    }

    void reportUnfulfilled(String adSlotName, String impressionId, int unfulfilledMask, String providerError) {
        // unfulfilledMask is sent as given, as a JSON number.
        send("Unfulfilled", "slot", adSlotName, "impressionId", impressionId, "mask", unfulfilledMask,
                "providerError", providerError);
    }

    void reportDisplayedAd(LineItem ad, long attemptDuration, long openDuration, long waitDuration) {
        send("DisplayedAd", "ad", ad, "attemptDuration", attemptDuration, "openDuration", openDuration,
                "waitDuration", waitDuration);
    }

    void reportImpression(LineItem ad, String networkType, long loadDuration) {
        send("Impression", "ad", ad, "networkType", networkType, "loadDuration", loadDuration);
    }

    void reportImpressionSurfaced(LineItem ad, String networkType, String surfaceName, long loadDuration) {
        send("ImpressionSurfaced", "ad", ad, "networkType", networkType, "surface", surfaceName, "loadDuration", loadDuration);
    }

    void reportImpressionDetails(String impressionId, String lineItemId, String lineItemName, String creativeId, Double revenue,
                                 String networkRequestId, String networkType, long sinceLoaded, String details) {
        send("ImpressionDetails", "impressionId", impressionId, "lineItemId", lineItemId, "lineItemName", lineItemName,
                "creativeId", creativeId, "revenue", revenue, "networkRequestId", networkRequestId,
                "networkType", networkType, "sinceLoaded", sinceLoaded, "details", details);
    }

    void reportImpressionIlrd(String impressionId, CreativeAdapter adapter) {
        // The adapter's values are read now, on the caller's thread, not when the worker sends the
        // event.
        send("ImpressionIlrd", "impressionId", impressionId, "revenue", adapter.getRevenue(), "precision",
                adapter.getPrecision(), "country", adapter.getCountry(), "network", adapter.getNetworkName());
    }

    void reportDismissedAd(LineItem ad, long displayDuration, String reason) {
        // reason is free text; a null reason drops the key.
        send("DismissedAd", "ad", ad, "displayDuration", displayDuration, "reason", reason);
    }

    void reportDiscardedAd(LineItem ad, long sinceLoaded, AdEvent.DiscardCause cause) {
        send("DiscardedAd", "ad", ad, "sinceLoaded", sinceLoaded, "cause", cause);
    }

    void reportActivityStarted(LineItem ad) {
        // Only the impression id is sent, under ad; with a null ad the event carries just its
        // name.
        send("ActivityStarted", "ad", ad);
    }

    void reportActivityClientComplete(LineItem ad) {
        send("ActivityClientComplete", "ad", ad);
    }

    void reportActivityCancelDialog(LineItem ad, long secondsInAd, boolean closed) {
        send("ActivityCancelDialog", "ad", ad, "secondsInAd", secondsInAd, "closed", closed);
    }

    void reportBackgroundedAd(LineItem ad, AdEvent.DisplayState displayState, long waitDuration, long backgroundDuration,
                              long displayDuration) {
        send("BackgroundedAd", "ad", ad, "displayState", displayState, "waitDuration", waitDuration,
                "backgroundDuration", backgroundDuration, "displayDuration", displayDuration);
    }

    void reportResumedAd(LineItem ad, AdEvent.DisplayState displayState, long hiddenDuration, boolean fromRestart) {
        send("ResumedAd", "ad", ad, "displayState", displayState, "hiddenDuration", hiddenDuration, "fromRestart", fromRestart);
    }

    /**
     * namesAndValues must alternate a String key and its value, key first.
     */
    private void send(String event, Object... namesAndValues) {
        final JSONObject json = new JSONObject();
        try {
            json.put("event", event);
            // Steps by two, reading each key at i and its value at i + 1.
            for (int i = 0; i < namesAndValues.length; i += 2) {
                Object value = namesAndValues[i + 1];
                // AdSlotResult is unwrapped before the LineItem check so that its line item
                // becomes an impression id in the same pass; a result with no fill becomes null.
                if (value instanceof AdSlotResult) {
                    value = ((AdSlotResult) value).ad;
                }
                if (value instanceof LineItem) {
                    value = ((LineItem) value).getImpressionId();
                }
                // Enums are sent by name, such as Unfulfilled. A null value makes org.json's put
                // remove the key, so absent fields are left out rather than sent as null. A NaN or
                // infinite Double makes put throw JSONException.
                json.put((String) namesAndValues[i], value instanceof Enum ? value.toString() : value);
            }
        } catch (JSONException e) {
            // A build failure drops only this event; nothing is queued.
            AdLog.e(LOG_TAG, "Could not build " + event, e);
            return;
        }
        // json is fully built before it is queued; the worker only serializes it.
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The server URL is read here, on the worker, so a URL set after reporting
                    // still applies to events already queued.
                    HttpURLConnection connection = (HttpURLConnection) new URL(MeldelixAdsManager.getServerUrl() + "/events").openConnection();
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    // try-with-resources closes the body stream before the response is read.
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(json.toString().getBytes("UTF-8"));
                    }
                    // Reading the response code makes the connection finish the exchange. The code
                    // itself is ignored, so a server error status is not logged.
                    connection.getResponseCode();
                    connection.disconnect();
                } catch (Exception e) {
                    // Any failure, including a malformed URL, is logged and the event is lost.
                    AdLog.e(LOG_TAG, "Could not send " + event, e);
                }
            }
        });
    }
}
