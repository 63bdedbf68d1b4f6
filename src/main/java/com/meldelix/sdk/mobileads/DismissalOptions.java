/*
 * Holds the close-button position type that is passed to adapters' onCloseAllowedChanged.
 */
package com.meldelix.sdk.mobileads;

public class DismissalOptions {
    public enum CloseButtonPosition { NONE }
}
