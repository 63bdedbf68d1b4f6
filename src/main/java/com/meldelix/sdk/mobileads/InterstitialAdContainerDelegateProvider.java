/*
 * Keeps a static, synchronized map from integer ids to controllers, because an activity launched
 * by intent can carry only an id, not the object itself.
 */
package com.meldelix.sdk.mobileads;

import java.util.HashMap;

/**
 * Maps the id that crosses into a container back to its controller.
 */
final class InterstitialAdContainerDelegateProvider {
    private static final HashMap<Integer, InterstitialAdContainerDelegate> sDelegates = new HashMap<>();
    /**
     * Starts at 1, so 0, the default a container reads when no id was given, never matches.
     */
    private static int sNextId = 1;

    private InterstitialAdContainerDelegateProvider() {
    }

    static synchronized InterstitialAdContainerDelegateId onDelegateCreated(InterstitialAdContainerDelegate delegate) {
        InterstitialAdContainerDelegateId id = new InterstitialAdContainerDelegateId(sNextId++);
        sDelegates.put(id.getId(), delegate);
        return id;
    }

    static synchronized void onDelegateDestroyed(InterstitialAdContainerDelegateId id) {
        // Until this runs, the map holds a strong reference to the controller.
        sDelegates.remove(id.getId());
    }

    static synchronized InterstitialAdContainerDelegate getDelegate(int id) {
        return sDelegates.get(id);
    }

    static final class InterstitialAdContainerDelegateId {
        private final int mId;

        private InterstitialAdContainerDelegateId(int id) {
            mId = id;
        }

        int getId() {
            return mId;
        }
    }
}
