/*
 * Adapts the Facebook network's ad objects to the SDK's ad interfaces. load stores the listener,
 * lets the subclass create the network ad, registers this adapter as that ad's listener and starts
 * loading. Each network callback is then passed to the stored listener with this adapter as the
 * ad. getParams supplies the network name and unit id for each reported event.
 */
package ads;

import android.content.Context;

import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NetworkAd;

import java.util.HashMap;
import java.util.Map;

/**
 * The base of the adapters over the Facebook ad network: hands the network's events on to the
 * load listener, with the adapter as the ad, and gives the network and unit id to each event.
 */
abstract class FacebookAd implements NativeAd, AdListener, ParamsProvider {

    protected final String unitId;

    private final AdOptions options;

    protected NetworkAd networkAd;

    private AdLoadListener<NativeAd> listener;

    FacebookAd(String unitId, AdOptions options) {
        this.unitId = unitId;
        this.options = options;
    }

    /**
     * Creates the network's ad.
     */
    protected abstract NetworkAd create(Context context);

    @Override
    public AdOptions getOptions() {
        return options;
    }

    @Override
    public Map<String, Object> getParams() {
        Map<String, Object> params = new HashMap<>();
        params.put("network", "facebook");
        params.put("unit_id", unitId);
        return params;
    }

    @Override
    public void load(Context context, Map<String, Object> options, AdLoadListener<NativeAd> listener) {
        // Stored before the network ad exists, so every callback that ad raises finds a listener
        // to forward to.
        this.listener = listener;
        networkAd = create(context);
        networkAd.setListener(this);
        networkAd.loadAd();
    }

    @Override
    public void destroy() {
        // networkAd is null until load has run, so destroy before any load does nothing.
        if (networkAd != null)
            networkAd.destroy();
    }

    @Override
    public void onAdLoaded() {
        listener.onLoaded(this);
    }

    @Override
    public void onError(AdError error) {
        // Passes the network's own code and message, with the AdError itself as the last argument.
        listener.onFailed(this, error.getErrorCode(), error.getErrorMessage(), error);
    }

    @Override
    public void onDisplayed() {
        listener.onShown(this);
    }

    @Override
    public void onImpression() {
        listener.onImpression(this);
    }

    @Override
    public void onClicked() {
        listener.onClicked(this);
    }

    @Override
    public void onDismissed() {
        listener.onDismissed(this);
    }

    @Override
    public void onRewarded() {
        // The network callback carries no reward details, so a new default RewardInfo is sent.
        listener.onRewarded(this, new AdLoadListener.RewardInfo());
    }
}
