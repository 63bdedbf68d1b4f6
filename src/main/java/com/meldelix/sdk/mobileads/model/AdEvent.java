/*
 * Groups the enums that report methods pass to ReportService, which sends each value by its name,
 * so renaming a constant changes what the server and the tests receive.
 */
package com.meldelix.sdk.mobileads.model;

/**
 * Values carried by the events that ReportService sends to the ad server.
 */
public final class AdEvent {
    private AdEvent() {
    }

    public enum DisplayState { Idle, Waiting, Opening, Displayed }

    public enum RestartState { Never }

    public enum MemoryState { BeforeShow, AfterShow }

    public enum FailedAdCause { NoAd, AdAbandoned, Unfulfilled, LoadFailed, MemoryThreshold, DisplayFailed }

    public enum FailedLoadAdCause { Unfulfilled, AdAbandoned, Timeout, LoadingContinued, LoadLineItemFailed, MemoryThreshold }

    public enum FailedLoadLineItemCause { LoadContentFailed, ProviderFailed }

    public enum DiscardCause { Destroyed, Expired }
}
