/*
 * Supplies the shared part of every creative adapter. It copies ids and revenue data from the line
 * item at construction, answers the reporting getters from those fields, and routes close requests
 * back to the delegate. Subclasses load and show the creative and may overwrite the network fields
 * once the network answers. Revenue fields can be cleared after use, after which the revenue
 * getters return null.
 */
package com.meldelix.sdk.mobileads;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.meldelix.sdk.mobileads.model.AdContent;
import com.meldelix.sdk.mobileads.model.IncentivizedReward;
import com.meldelix.sdk.mobileads.model.LineItem;

/**
 * What all creative adapters share: the line item's ids and revenue data, and closing through the
 * delegate. A network adapter sets the network fields once it knows them.
 */
public abstract class BaseCreativeAdapter implements CreativeAdapter {
    protected final LineItem mLineItem;
    protected final CreativeAdapterDelegate mDelegate;
    protected String mNetworkType;
    protected String mNetworkName;
    protected String mNetworkRequestId;
    protected String mTargetingKeywords;
    protected Double mRevenue;
    protected String mPrecision;
    protected String mCountry;

    public BaseCreativeAdapter(LineItem lineItem, CreativeAdapterDelegate delegate) {
        mLineItem = lineItem;
        mDelegate = delegate;
        // Network type starts as the creative type's enum name. Network name starts as that type,
        // and the request id as the line item's impression id, until a subclass replaces them.
        mNetworkType = lineItem.getAdCreativeType().name();
        mNetworkName = mNetworkType;
        mNetworkRequestId = lineItem.getImpressionId();
        mRevenue = lineItem.getRevenue();
        mPrecision = lineItem.getPrecision();
        mCountry = lineItem.getCountry();
    }

    /** The dialog asking whether to close an incentivized ad and lose its reward. */
    public static AlertDialog getConfirmDismissDialog(Context context, LineItem lineItem,
                                                      DialogInterface.OnClickListener confirm,
                                                      DialogInterface.OnClickListener decline) {
        // The line item must carry an incentivized reward. Its amount and currency fill the
        // message, so an amount of 50 with currency coins reads "lose your reward of 50 coins?".
        IncentivizedReward reward = lineItem.getIncentivizedReward();
        // Not cancelable, so back or an outside tap cannot dismiss it; the user must pick one of
        // the two buttons, whose listeners decide what follows.
        return new AlertDialog.Builder(context)
                .setMessage("Close now and lose your reward of " + reward.getAmount() + " " + reward.getCurrency() + "?")
                .setPositiveButton("Close", confirm)
                .setNegativeButton("Keep watching", decline)
                .setCancelable(false)
                .create();
    }

    @Override
    public boolean isDirect() {
        return false;
    }

    /** Only direct adapters, which override isDirect(), show themselves. */
    @Override
    public void showDirectAd(String surfaceName) {
    }

    @Override
    public boolean isAdTranslucent() {
        return mLineItem.isTranslucent();
    }

    /** Hook: the creative's window came to the front. */
    @Override
    public void onAdVisible() {
    }

    /** Hook: the creative's window went to the back. */
    @Override
    public void onAdHidden() {
    }

    /** Hook for adapters that draw their own close button. */
    @Override
    public void onCloseAllowedChanged(DismissalOptions.CloseButtonPosition closeButtonPosition) {
    }

    @Override
    public void requestClose() {
        // Closing is not done here: the delegate receives this adapter and decides whether and how
        // to close its container.
        mDelegate.onCreativeAdapterRequestClose(this);
    }

    @Override
    public AdContent getAdContent() {
        return mLineItem.getAdContent();
    }

    @Override
    public String getNetworkType() {
        return mNetworkType;
    }

    @Override
    public String getNetworkName() {
        return mNetworkName;
    }

    @Override
    public String getNetworkRequestID() {
        return mNetworkRequestId;
    }

    @Override
    public String getNetworkLineItemId() {
        return mLineItem.getLineItemId();
    }

    @Override
    public String getNetworkLineItemName() {
        return mLineItem.getLineItemName();
    }

    @Override
    public String getCreativeId() {
        return mLineItem.getCreativeId();
    }

    @Override
    public String getAdGroupId() {
        return mLineItem.getAdGroupId();
    }

    @Override
    public String getTargetingKeywordsString() {
        // Null unless a subclass sets it; the base never fills the targeting keywords.
        return mTargetingKeywords;
    }

    /** Interstitials fill the screen and have no banner size. */
    @Override
    public String getBannerAdSize() {
        return null;
    }

    @Override
    public Double getPublisherRevenue() {
        // Publisher revenue and revenue return the same stored value.
        return mRevenue;
    }

    @Override
    public Double getRevenue() {
        return mRevenue;
    }

    @Override
    public String getPrecision() {
        return mPrecision;
    }

    @Override
    public String getCountry() {
        return mCountry;
    }

    @Override
    public void clearRevenueData() {
        // Clears the three revenue fields together so a later report cannot reuse them; the
        // getters then return null.
        mRevenue = null;
        mPrecision = null;
        mCountry = null;
    }
}
