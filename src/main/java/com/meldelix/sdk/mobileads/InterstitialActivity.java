/*
 * Hosts a full-screen ad. On creation it resolves its controller from the registry by the id in
 * its intent, then forwards its create, resume, pause, destroy and back events to that controller.
 * With no matching controller it finishes at once and ignores later events.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/**
 * The full-screen ad container. It finds its controller by the DELEGATE_ID extra.
 */
public class InterstitialActivity extends Activity implements AdContainer {
    private InterstitialAdContainerDelegate mDelegate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra yields 0, which the registry never issues because ids start at 1, so the
        // activity finishes.
        mDelegate = InterstitialAdContainerDelegateProvider.getDelegate(getIntent().getIntExtra("DELEGATE_ID", 0));
        if (mDelegate == null) {
            finish();
            return;
        }
        mDelegate.onAdContainerCreated(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mDelegate != null) {
            mDelegate.onAdContainerVisible(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mDelegate != null) {
            mDelegate.onAdContainerHidden(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mDelegate != null) {
            mDelegate.onAdContainerDestroyed(this);
        }
    }

    @Override
    public void onBackPressed() {
        // The back key is handed to the controller and super is skipped, so the activity stays
        // open unless the controller closes it.
        if (mDelegate != null) {
            mDelegate.onUserRequestedClose(this);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void closeAd() {
        finish();
    }

    @Override
    public Context getContext() {
        return this;
    }
}
