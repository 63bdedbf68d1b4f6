/*
 * Wraps the server's JSON for one ad and reads each field on demand, without caching, so getters
 * see the JSONObject as it is at call time. Missing strings come back as empty strings, except
 * where a null default is given.
 */
package com.meldelix.sdk.mobileads.model;

import org.json.JSONObject;

/**
 * One ad as the ad server describes it in JSON.
 */
public class LineItem {
    public enum AdCreativeType { Html, Cmp, ThirdParty }

    private final JSONObject mJson;

    public LineItem(JSONObject json) {
        mJson = json;
    }

    public String getImpressionId() {
        return mJson.optString("impressionId");
    }

    public String getLineItemId() {
        return mJson.optString("lineItemId");
    }

    public String getLineItemName() {
        return mJson.optString("lineItemName");
    }

    public String getCreativeId() {
        return mJson.optString("creativeId");
    }

    public String getAdGroupId() {
        return mJson.optString("adGroupId");
    }

    public String getBidfloorEvaluationExpressionId() {
        return mJson.optString("bidfloorEvaluationExpressionId");
    }

    public AdCreativeType getAdCreativeType() {
        // A missing type means Html; an unknown name makes valueOf throw IllegalArgumentException.
        return AdCreativeType.valueOf(mJson.optString("type", AdCreativeType.Html.name()));
    }

    public AdContent getAdContent() {
        JSONObject content = mJson.optJSONObject("content");
        // Null when there is no content object; inside one, a missing markup gives an empty string
        // and a missing VIC gives null.
        return content == null ? null : new AdContent(content.optString("markup"), content.optString("vic", null));
    }

    /** The adapter class of a ThirdParty line item's network. */
    public String getAdapterClassName() {
        return mJson.optString("adapter");
    }

    /** The ThirdParty network's own settings, read by its adapter. */
    public JSONObject getNetwork() {
        return mJson.optJSONObject("network");
    }

    public IncentivizedReward getIncentivizedReward() {
        JSONObject reward = mJson.optJSONObject("reward");
        // A missing amount reads as 0.
        return reward == null ? null : new IncentivizedReward(reward.optString("currency"), reward.optInt("amount"));
    }

    public boolean isIncentivized() {
        // Builds a new reward on each call just to test whether the reward object exists.
        return getIncentivizedReward() != null;
    }

    public IncentivizedCredit getIncentivizedCredit() {
        // Without a reward, the credit holds a null reward.
        return new IncentivizedCredit(getIncentivizedReward());
    }

    public boolean isTranslucent() {
        return mJson.optBoolean("translucent");
    }

    public boolean shouldCloseOnClickthrough() {
        return mJson.optBoolean("closeOnClickthrough");
    }

    public boolean excludeFromDynamicBidfloorComputations() {
        return mJson.optBoolean("excludeFromDynamicBidfloor");
    }

    public Double getRevenue() {
        // has separates an absent revenue, returned as null, from a present one; a non-numeric
        // value gives NaN.
        return mJson.has("revenue") ? mJson.optDouble("revenue") : null;
    }

    public String getPrecision() {
        return mJson.optString("precision", null);
    }

    public String getCountry() {
        return mJson.optString("country", null);
    }
}
