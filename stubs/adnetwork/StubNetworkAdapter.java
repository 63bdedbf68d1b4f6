// Stand-in for a third-party ad network's SDK and its adapter. A ThirdParty line item names this
// class; its "network" object says what the network does: fill (true/false), error, latencyMs,
// direct (show in its own Dialog), displayFails, and the revenue, precision, country, name,
// requestId and keywords that the network reports.
package adnetwork;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.meldelix.sdk.mobileads.AdContainer;
import com.meldelix.sdk.mobileads.AdLifeCycleCallbackDetails;
import com.meldelix.sdk.mobileads.BaseCreativeAdapter;
import com.meldelix.sdk.mobileads.CreativeAdapterDelegate;
import com.meldelix.sdk.mobileads.model.LineItem;

import org.json.JSONObject;

public class StubNetworkAdapter extends BaseCreativeAdapter {
    private final JSONObject network;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Context context;
    private Dialog dialog;

    public StubNetworkAdapter(LineItem lineItem, CreativeAdapterDelegate delegate) {
        super(lineItem, delegate);
        network = lineItem.getNetwork();
        mNetworkType = "StubNetwork";
    }

    @Override
    public void loadAd(Context context) {
        this.context = context;
        // No request is made: the load succeeds or fails after the configured latency, using only
        // the values in the line item's network object.
        handler.postDelayed(() -> {
            if (!network.optBoolean("fill")) {
                mDelegate.onFailedToLoadAd(this, network.optString("error"), null);
                return;
            }
            mNetworkName = network.optString("name");
            mNetworkRequestId = network.optString("requestId");
            mTargetingKeywords = network.optString("keywords");
            mRevenue = network.has("revenue") ? network.optDouble("revenue") : null;
            mPrecision = network.optString("precision");
            mCountry = network.optString("country");
            mDelegate.onLoadedAd(this, null);
        }, network.optLong("latencyMs"));
    }

    @Override
    public boolean isDirect() {
        return network.optBoolean("direct");
    }

    @Override
    public void showAd(AdContainer container) {
        // Shows a blank View in place of a creative, where a real network's adapter would render
        // the ad it loaded.
        container.setContentView(new View(container.getContext()));
        handler.post(() -> mDelegate.onReceivedIlrd(mLineItem.getImpressionId()));
    }

    @Override
    public void showDirectAd(String surfaceName) {
        if (network.optBoolean("displayFails")) {
            mDelegate.onFailedToDisplayDirectAd(this, new AdLifeCycleCallbackDetails("DisplayFailed", network.optString("error")));
            return;
        }
        dialog = new Dialog(context);
        dialog.setOnDismissListener(d -> mDelegate.onDirectAdClosed(this));
        dialog.show();
        mDelegate.onDisplayedDirectAd(this);
        mDelegate.onReceivedIlrd(mLineItem.getImpressionId());
    }

    @Override
    public void destroyAd() {
        if (dialog != null) {
            dialog.setOnDismissListener(null);
            dialog.dismiss();
        }
    }
}
