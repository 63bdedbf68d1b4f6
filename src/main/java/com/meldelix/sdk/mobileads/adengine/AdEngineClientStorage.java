/*
 * Persists a running sum and count of impression revenue in a private preferences file and returns
 * their mean as the dynamic bid floor.
 */
package com.meldelix.sdk.mobileads.adengine;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the revenue of past impressions; their average is the dynamic bid floor of the next ad
 * request.
 */
public class AdEngineClientStorage {
    private static final String REVENUE_SUM = "impression_revenue_sum";
    private static final String REVENUE_COUNT = "impression_revenue_count";

    private final SharedPreferences mPreferences;

    private AdEngineClientStorage(SharedPreferences preferences) {
        mPreferences = preferences;
    }

    public static AdEngineClientStorage getSharedStorage(Context context) {
        return new AdEngineClientStorage(context.getSharedPreferences("meldelix_adengine", Context.MODE_PRIVATE));
    }

    /**
     * The read-modify-write is synchronized on this instance and applied as one edit, so sum and
     * count move together. For example, revenues of 0.25 then 0.75 give a sum of 1.0 and a count
     * of 2.
     */
    public synchronized void addImpressionRevenue(double revenue) {
        mPreferences.edit()
                .putFloat(REVENUE_SUM, (float) (mPreferences.getFloat(REVENUE_SUM, 0) + revenue))
                .putInt(REVENUE_COUNT, mPreferences.getInt(REVENUE_COUNT, 0) + 1)
                .apply();
    }

    public double getDynamicBidfloor() {
        int count = mPreferences.getInt(REVENUE_COUNT, 0);
        // With no impressions yet this gives 0; after the example above it gives 1.0 / 2 = 0.5.
        return count == 0 ? 0 : mPreferences.getFloat(REVENUE_SUM, 0) / count;
    }
}
