/*
 * Immutable pair of a creative's markup and its VIC, as LineItem.getAdContent reads them; the VIC
 * is null when the content has none.
 */
package com.meldelix.sdk.mobileads.model;

/**
 * A creative's markup and its VIC (the creative's verification id).
 */
public class AdContent {
    private final String mMarkup;
    private final String mVic;

    public AdContent(String markup, String vic) {
        mMarkup = markup;
        mVic = vic;
    }

    public String getMarkup() {
        return mMarkup;
    }

    public String getVic() {
        return mVic;
    }
}
