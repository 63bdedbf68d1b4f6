/*
 * Called by a container on its own lifecycle events; the container passes itself so the controller
 * knows which window is speaking.
 */
package com.meldelix.sdk.mobileads;

/**
 * What an ad container tells the controller that shows an ad in it.
 */
interface InterstitialAdContainerDelegate {
    void onAdContainerCreated(AdContainer container);

    void onAdContainerVisible(AdContainer container);

    void onAdContainerHidden(AdContainer container);

    void onAdContainerDestroyed(AdContainer container);

    void onUserRequestedClose(AdContainer container);
}
