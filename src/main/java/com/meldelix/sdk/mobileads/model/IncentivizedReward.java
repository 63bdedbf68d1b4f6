/*
 * Holds a reward's currency and amount; hasWorth is true only above zero, so an amount missing
 * from LineItem's JSON, read as 0, has no worth.
 */
package com.meldelix.sdk.mobileads.model;

public class IncentivizedReward {
    private final String mCurrency;
    private final int mAmount;

    public IncentivizedReward(String currency, int amount) {
        mCurrency = currency;
        mAmount = amount;
    }

    public String getCurrency() {
        return mCurrency;
    }

    public int getAmount() {
        return mAmount;
    }

    public boolean hasWorth() {
        return mAmount > 0;
    }
}
