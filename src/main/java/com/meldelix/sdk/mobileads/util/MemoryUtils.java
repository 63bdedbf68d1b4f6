/*
 * Measures this process's memory against the configured fraction of device memory and returns
 * every figure in one map keyed by fixed strings, for callers that both log and report it.
 */
package com.meldelix.sdk.mobileads.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

import com.meldelix.sdk.mobileads.MeldelixAdsManager;

import java.util.HashMap;

public final class MemoryUtils {
    private MemoryUtils() {
    }

    /**
     * Compares this process's PSS with the threshold, a fraction of the device's total memory that
     * the app's use must stay below. Sizes are in bytes.
     */
    public static HashMap<String, Object> getWithinMemoryThresholdInfo(Context context, String logPrefix) {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
        // Debug.getPss reports kilobytes, so multiplying by 1024 gives bytes to match totalMem.
        long usedPss = Debug.getPss() * 1024L;
        // For example, 4,000,000,000 bytes of device memory at threshold 0.5 allow 2,000,000,000
        // bytes.
        long thresholdPss = (long) (memoryInfo.totalMem * MeldelixAdsManager.getMemoryThreshold());
        // Usage equal to the limit counts as over the threshold.
        boolean withinThreshold = usedPss < thresholdPss;
        String message = logPrefix + ": using " + usedPss + " of " + thresholdPss + " bytes allowed ("
                + memoryInfo.totalMem + " on the device)";

        HashMap<String, Object> info = new HashMap<>();
        info.put("USED_PSS", usedPss);
        // This goes negative once usage passes the threshold.
        info.put("AVAILABLE_PSS", thresholdPss - usedPss);
        info.put("THRESHOLD_PSS", thresholdPss);
        info.put("TOTAL_DEVICE_MEM", memoryInfo.totalMem);
        info.put("MESSAGE", message);
        info.put("IS_WITHIN_MEMORY_THRESHOLD", withinThreshold);
        return info;
    }
}
