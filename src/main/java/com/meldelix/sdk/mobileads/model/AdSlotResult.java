/*
 * AdEngineClient also builds one with a null ad when a request fails.
 */
package com.meldelix.sdk.mobileads.model;

/**
 * The ad server's answer for one ad slot request. ad is null when the server had no fill.
 */
public class AdSlotResult {
    public final LineItem ad;

    public AdSlotResult(LineItem ad) {
        this.ad = ad;
    }
}
