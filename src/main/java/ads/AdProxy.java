/*
 * Presents the placement's source ads as one ad. load creates a Relay that keeps the shared option
 * map and the listener, and walks the source list by index. Each failure moves on to the next
 * source, and the first success records that source as the native ad. Only the last source's
 * failure reaches the listener, carrying that source's code and message. All events go to the
 * options' event listener first, then to the listener with this proxy as the ad.
 */
package ads;

import android.content.Context;

import java.util.List;
import java.util.Map;

/**
 * The ad of a placement: loads the placement's ad sources in order until one fills, and then
 * stands for that one. Every event of the sources is reported to the event listener in the load
 * options, with the extra params of the source when it gives any, and handed on to the load
 * listener, with this proxy as the ad.
 */
public class AdProxy implements Ad<AdProxy> {

    /**
     * Must hold at least one ad, since loadNext reads index 0 without a check. AdUtils.createAd
     * never builds a proxy from an empty list.
     */
    private final List<NativeAd> ads;

    /**
     * Set by the Relay whose source loads. destroy acts only on this one, not on the sources that
     * failed before it.
     */
    private NativeAd nativeAd;

    AdProxy(List<NativeAd> ads) {
        this.ads = ads;
    }

    /**
     * @return the source's ad that filled, or null before one has
     */
    public NativeAd getNativeAd() {
        return nativeAd;
    }

    @Override
    public void load(Context context, Map<String, Object> options, AdLoadListener<AdProxy> listener) {
        // Each load starts a new Relay at index 0, so loading again retries from the first source.
        new Relay(context, options, listener).loadNext();
    }

    @Override
    public void destroy() {
        if (nativeAd != null)
            nativeAd.destroy();
    }

    private class Relay implements AdLoadListener<NativeAd> {

        private final Context context;

        private final Map<String, Object> options;

        private final AdLoadListener<AdProxy> listener;

        private final AdEventListener<NativeAd> events;

        private int index = 0;

        Relay(Context context, Map<String, Object> options, AdLoadListener<AdProxy> listener) {
            this.context = context;
            this.options = options;
            this.listener = listener;
            // The options must carry an event listener, because the Relay calls it on every event
            // without a null check.
            this.events = AdUtils.getEventListener(options);
        }

        void loadNext() {
            // The index advances before loading, so in onFailed it equals the number of sources
            // tried. With three sources, after the third fails the index is 3, no source is left,
            // and the failure goes to the listener.
            NativeAd ad = ads.get(index++);
            // The provider is swapped before onLoad, so every event of this source carries this
            // source's extra params, or none.
            events.setParamsProvider(ad instanceof ParamsProvider ? (ParamsProvider) ad : null);
            events.onLoad(ad);
            ad.load(context, options, this);
        }

        @Override
        public void onLoaded(NativeAd ad) {
            nativeAd = ad;
            events.onLoaded(ad);
            // The listener receives the proxy, and getNativeAd now returns the source that filled.
            listener.onLoaded(AdProxy.this);
        }

        @Override
        public void onFailed(NativeAd ad, int code, String message, Object error) {
            events.onFailed(ad, code, message, error);
            if (index < ads.size()) {
                loadNext();
            } else {
                listener.onFailed(AdProxy.this, code, message, error);
            }
        }

        @Override
        public void onShown(NativeAd ad) {
            events.onShown(ad);
            listener.onShown(AdProxy.this);
        }

        @Override
        public void onImpression(NativeAd ad) {
            events.onImpression(ad);
            listener.onImpression(AdProxy.this);
        }

        @Override
        public void onClicked(NativeAd ad) {
            events.onClicked(ad);
            listener.onClicked(AdProxy.this);
        }

        @Override
        public void onDismissed(NativeAd ad) {
            events.onDismissed(ad);
            listener.onDismissed(AdProxy.this);
        }

        @Override
        public void onRewarded(NativeAd ad, RewardInfo rewardInfo) {
            events.onRewarded(ad, rewardInfo);
            listener.onRewarded(AdProxy.this, rewardInfo);
        }
    }
}
