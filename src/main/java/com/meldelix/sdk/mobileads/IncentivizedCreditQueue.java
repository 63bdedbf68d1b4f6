/*
 * Collects earned credits in a thread-safe, first-in first-out queue that the app drains with
 * poll.
 */
package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.model.IncentivizedCredit;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The credits earned from incentivized ads, for the app to take in order.
 */
public class IncentivizedCreditQueue {
    /**
     * A lock-free queue, so credits may be added and polled from different threads.
     */
    private final ConcurrentLinkedQueue<IncentivizedCredit> mCredits = new ConcurrentLinkedQueue<>();

    public void addCredit(IncentivizedCredit credit) {
        mCredits.add(credit);
    }

    /** The oldest credit not yet taken, or null. */
    public IncentivizedCredit poll() {
        return mCredits.poll();
    }
}
