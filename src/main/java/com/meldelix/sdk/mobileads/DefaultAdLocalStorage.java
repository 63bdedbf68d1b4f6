/*
 * Persists one impression record as a JSON string under a fixed key in private preferences,
 * replacing the previous record each time.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;

import com.meldelix.sdk.mobileads.util.AdLog;

import org.json.JSONException;

/**
 * Keeps the details of the last full-screen impression in SharedPreferences.
 */
class DefaultAdLocalStorage {
    static final String PREFERENCES = "meldelix_ads";
    static final String LAST_FULL_SCREEN_AD_IMPRESSION_DETAILS = "last_full_screen_ad_impression_details";

    static void setLastFullScreenAdImpressionDetails(Context context, AdImpressionDetails details) {
        try {
            // apply() writes in the background. If serializing fails, nothing is written and the
            // previously stored record stays.
            context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                    .putString(LAST_FULL_SCREEN_AD_IMPRESSION_DETAILS, details.toJson().toString()).apply();
        } catch (JSONException e) {
            AdLog.e(DefaultAdLocalStorage.class.getSimpleName(), "Could not save impression details", e);
        }
    }
}
