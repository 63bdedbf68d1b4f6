/*
 * Holds process-wide static settings that other SDK code reads at the moment it needs them:
 * AdEngineClient and ReportService read the server URL on every request, and MemoryUtils reads the
 * threshold fraction. Nothing here is synchronized or validated, so a new value takes effect at
 * the next read.
 */
package com.meldelix.sdk.mobileads;

/**
 * The SDK's global settings.
 */
public final class MeldelixAdsManager {
    /** Whether memory stats are measured and reported around each show. */
    public static boolean memoryFeatureEnabled = false;

    private static boolean sMemoryThresholdEnabled = false;
    /**
     * The default 1.0 puts the limit at the device's whole memory.
     */
    private static double sMemoryThreshold = 1.0;
    private static String sServerUrl;
    /**
     * One shared instance for the process; callers change it in place, as the tests do.
     */
    private static final ClientConfigOptions sClientConfigOptions = new ClientConfigOptions();

    private MeldelixAdsManager() {
    }

    /**
     * @param enabled   whether ads are refused while the app's memory is over the threshold
     * @param threshold the fraction of the device's total memory that the app may use
     */
    public static void setMemoryThreshold(boolean enabled, double threshold) {
        sMemoryThresholdEnabled = enabled;
        sMemoryThreshold = threshold;
    }

    public static boolean isMemoryThresholdEnabled() {
        return sMemoryThresholdEnabled;
    }

    public static double getMemoryThreshold() {
        return sMemoryThreshold;
    }

    /** The ad server's base URL, such as https://ads.example.com. */
    public static void setServerUrl(String serverUrl) {
        sServerUrl = serverUrl;
    }

    public static String getServerUrl() {
        return sServerUrl;
    }

    public static ClientConfigOptions getClientConfigOptions() {
        return sClientConfigOptions;
    }
}
