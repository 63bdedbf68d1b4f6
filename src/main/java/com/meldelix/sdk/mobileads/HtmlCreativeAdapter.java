/*
 * Renders a line item's markup in a WebView. loadAd builds and fills the view and reports success
 * at once, showAd puts the view in the container, the visibility hooks pause and resume it, and
 * destroyAd frees it. Link taps leave the WebView and count as clicks. The page's script can grant
 * credit through a bridge that hands the call to the main thread.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.meldelix.sdk.mobileads.model.LineItem;

/**
 * The SDK's own creative: the line item's markup in a WebView. The markup grants incentivized
 * credit by calling MeldelixAds.grantCredit().
 */
class HtmlCreativeAdapter extends BaseCreativeAdapter {
    static final String JAVASCRIPT_INTERFACE = "MeldelixAds";

    private WebView mWebView;

    HtmlCreativeAdapter(LineItem lineItem, CreativeAdapterDelegate delegate) {
        super(lineItem, delegate);
    }

    @Override
    public void loadAd(Context context) {
        String markup = getAdContent() == null ? null : getAdContent().getMarkup();
        // Null content or empty markup fails immediately, and no WebView is created.
        if (TextUtils.isEmpty(markup)) {
            mDelegate.onFailedToLoadAd(this, "The line item has no markup", null);
            return;
        }
        mWebView = new WebView(context);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.addJavascriptInterface(new CreditBridge(), JAVASCRIPT_INTERFACE);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation opens the URL outside the app and counts as a click; returning
                // true stops the WebView from loading it. NEW_TASK lets the start work from a
                // non-activity context.
                view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                mDelegate.onClickedAd(HtmlCreativeAdapter.this);
                return true;
            }
        });
        mWebView.loadDataWithBaseURL(null, markup, "text/html", "UTF-8", null);
        // Reported right after loading starts; loadDataWithBaseURL is asynchronous, so the page
        // may still be rendering.
        mDelegate.onLoadedAd(this, null);
    }

    @Override
    public void showAd(AdContainer container) {
        container.setContentView(mWebView);
    }

    @Override
    public void onAdVisible() {
        mWebView.onResume();
    }

    @Override
    public void onAdHidden() {
        mWebView.onPause();
    }

    @Override
    public void destroyAd() {
        // The null check makes a second call, or a call after a failed load, do nothing.
        if (mWebView != null) {
            mWebView.destroy();
            mWebView = null;
        }
    }

    /** Called from the creative's JavaScript on a WebView thread. */
    class CreditBridge {
        @JavascriptInterface
        public void grantCredit() {
            // Posting moves the credit to the main thread; each script call yields one credit
            // callback.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mDelegate.onIncentivizedAdCredit();
                }
            });
        }
    }
}
