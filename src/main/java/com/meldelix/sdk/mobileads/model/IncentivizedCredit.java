/*
 * Couples a fixed reward with the surface, line item and creative ids, which are set after
 * construction and stay null until then. LineItem.getIncentivizedCredit builds one and passes a
 * null reward for a line item that has none.
 */
package com.meldelix.sdk.mobileads.model;

/**
 * A reward earned by watching an incentivized ad, queued for the app.
 */
public class IncentivizedCredit {
    private final IncentivizedReward mReward;
    private String mSurfaceName;
    private String mLineItemId;
    private String mCreativeId;

    public IncentivizedCredit(IncentivizedReward reward) {
        mReward = reward;
    }

    public IncentivizedReward getReward() {
        return mReward;
    }

    public String getSurfaceName() {
        return mSurfaceName;
    }

    public void setSurfaceName(String surfaceName) {
        mSurfaceName = surfaceName;
    }

    public String getLineItemId() {
        return mLineItemId;
    }

    public void setLineItemId(String lineItemId) {
        mLineItemId = lineItemId;
    }

    public String getCreativeId() {
        return mCreativeId;
    }

    public void setCreativeId(String creativeId) {
        mCreativeId = creativeId;
    }
}
