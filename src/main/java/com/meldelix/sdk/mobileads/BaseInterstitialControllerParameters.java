/*
 * Bundles the slot name and credit queue that the public ad class passes into its controller at
 * construction.
 */
package com.meldelix.sdk.mobileads;

class BaseInterstitialControllerParameters {
    final String mAdSlotName;
    final IncentivizedCreditQueue mIncentivizedCreditQueue;

    BaseInterstitialControllerParameters(String adSlotName, IncentivizedCreditQueue incentivizedCreditQueue) {
        mAdSlotName = adSlotName;
        mIncentivizedCreditQueue = incentivizedCreditQueue;
    }
}
