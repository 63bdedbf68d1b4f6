/*
 * Holds options the app sets; continue-loading is off and ad volume is -1 until they are set.
 */
package com.meldelix.sdk.mobileads;

public class ClientConfigOptions {
    private boolean mContinueLoadingEnabled = false;
    private int mAdVolume = -1;

    /** Whether a load that timed out goes on after the waiting show has failed. */
    public boolean isContinueLoadingEnabled() {
        return mContinueLoadingEnabled;
    }

    public void setContinueLoadingEnabled(boolean continueLoadingEnabled) {
        mContinueLoadingEnabled = continueLoadingEnabled;
    }

    /** The music volume in percent while an ad shows; -1 leaves the volume alone. */
    public int getAdVolume() {
        return mAdVolume;
    }

    /**
     * Stored as given with no range check, so values outside 0 to 100 are kept as they are.
     */
    public void setAdVolume(int adVolume) {
        mAdVolume = adVolume;
    }
}
