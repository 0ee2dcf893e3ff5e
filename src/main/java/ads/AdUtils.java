/*
 * Static helpers shared by AdManager. One group stores and reads typed values in the load option
 * map under fixed string keys, so every source ad sees the request, session, cache type, placement
 * and event listener. Others build event names, create a placement's proxy ad from its sources,
 * and choose cache lifetimes. They also roll a placement's probability, put ad views into
 * containers, and post lifecycle calls and failures onto a Handler so they run later on that
 * handler's thread.
 */
package ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The helpers of {@link AdManager}: the keys of the load options, ad creation and loading, event
 * names, views and timings.
 */
public class AdUtils {

    private static final Logger log = LoggerFactory.getLogger("AdSdk");

    /**
     * These are keys of the shared option map. The getters cast what they read, so a value of
     * another type under a key fails with ClassCastException when read.
     */
    private static final String KEY_REQUEST = "request";

    private static final String KEY_SESSION_ID = "session_id";

    private static final String KEY_CACHE_TYPE = "cache_type";

    private static final String KEY_CHANCE = "chance";

    private static final String KEY_PLACEMENT_ID = "placement_id";

    private static final String KEY_EVENT_LISTENER = "event_listener";

    private static final String KEY_MANAGER = "manager";

    private static final String KEY_APP_ID = "app_id";

    private static final String KEY_DEBUG = "debug";

    public static void putRequest(Map<String, Object> options, AdManager.AdRequest request) {
        options.put(KEY_REQUEST, request);
    }

    public static AdManager.AdRequest getRequest(Map<String, Object> options) {
        return (AdManager.AdRequest) options.get(KEY_REQUEST);
    }

    public static void putSessionId(Map<String, Object> options, String sessionId) {
        options.put(KEY_SESSION_ID, sessionId);
    }

    public static String getSessionId(Map<String, Object> options) {
        return (String) options.get(KEY_SESSION_ID);
    }

    public static void putCacheType(Map<String, Object> options, int cacheType) {
        options.put(KEY_CACHE_TYPE, cacheType);
    }

    /**
     * An absent cache type reads as NORMAL's value 0.
     */
    public static int getCacheType(Map<String, Object> options) {
        Integer cacheType = (Integer) options.get(KEY_CACHE_TYPE);
        return cacheType != null ? cacheType : CacheType.NORMAL.getValue();
    }

    public static void putChance(Map<String, Object> options, String chance) {
        options.put(KEY_CHANCE, chance);
    }

    public static String getChance(Map<String, Object> options) {
        return (String) options.get(KEY_CHANCE);
    }

    public static void putPlacementId(Map<String, Object> options, String placementId) {
        options.put(KEY_PLACEMENT_ID, placementId);
    }

    public static void putEventListener(Map<String, Object> options, AdEventListener<?> eventListener) {
        options.put(KEY_EVENT_LISTENER, eventListener);
    }

    @SuppressWarnings("unchecked")
    public static <T> AdEventListener<T> getEventListener(Map<String, Object> options) {
        // Returns null when no listener was stored. The generic type is assumed, not checked.
        return (AdEventListener<T>) options.get(KEY_EVENT_LISTENER);
    }

    public static void putManager(Map<String, Object> options, AdManager manager) {
        options.put(KEY_MANAGER, manager);
    }

    public static void putAppId(Map<String, Object> options, String appId) {
        options.put(KEY_APP_ID, appId);
    }

    public static void putDebug(Map<String, Object> options, boolean debug) {
        options.put(KEY_DEBUG, debug);
    }

    public static Map<String, Object> sizeParams(int width, int height) {
        Map<String, Object> params = new HashMap<>();
        params.put("width", width);
        params.put("height", height);
        return params;
    }

    /**
     * Values in params overwrite any existing values under the same keys.
     */
    public static void mergeParams(Map<String, Object> options, Map<String, Object> params) {
        options.putAll(params);
    }

    /**
     * A random UUID string, different on every call.
     */
    public static String generateId() {
        return UUID.randomUUID().toString();
    }

    /**
     * @return "ad_" + placement id, the ad's format when it has one, and the event, joined by "_"
     */
    public static String buildEventName(String placementId, Ad ad, String event) {
        // For example, placement main with a banner native ad and event shown gives
        // ad_main_banner_shown. With no native ad of a known format, the result is ad_main_shown.
        NativeAd nativeAd = AdManager.toNativeAd(ad);
        String format = nativeAd instanceof BannerAd ? "banner" : nativeAd instanceof InlineAd ? "inline"
                : nativeAd instanceof InterstitialAd ? "interstitial" : nativeAd instanceof RewardAd ? "reward" : null;
        return "ad_" + placementId + (format != null ? "_" + format : "") + "_" + event;
    }

    public static String describe(NativeAd nativeAd) {
        return String.valueOf(nativeAd);
    }

    /**
     * Puts the view into a mask, a frame of its own, and the mask into the container.
     */
    public static void addMask(ViewGroup container, View view) {
        // A view that already has a parent is left where it is, so a second call adds no second
        // mask. BannerAd.bindContainer then sees the parent and skips the view.
        if (view.getParent() == null) {
            FrameLayout mask = new FrameLayout(container.getContext());
            mask.addView(view);
            container.addView(mask);
        }
    }

    public static void dispatchResume(final Activity activity, Handler handler, final Ad ad) {
        // Posted rather than called directly, so the hook runs later on the handler's thread,
        // after the work in progress.
        handler.post(new Runnable() {
            @Override
            public void run() {
                ad.onResume(activity);
            }
        });
    }

    public static void dispatchPause(final Activity activity, Handler handler, final Ad ad) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ad.onPause(activity);
            }
        });
    }

    public static void dispatchDestroy(Activity activity, Handler handler, final Ad ad) {
        // The ad stays alive until this queued task runs.
        handler.post(new Runnable() {
            @Override
            public void run() {
                ad.destroy();
            }
        });
    }

    /**
     * Posts onFailed to the listener, if there is one.
     */
    public static <T> void postFailure(Handler handler, final AdLoadListener<T> listener, final T ad, final int code, final String message,
            final Object error) {
        // With a null listener nothing is posted. Otherwise the failure always arrives
        // asynchronously, never inside the caller's own call.
        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onFailed(ad, code, message, error);
                }
            });
        }
    }

    /**
     * @return how long the ad stays cached: the ad's own expiry when it has one, else the load
     *         options'
     */
    public static long getExpireTime(LoadOptions loadOptions, AdOptions adOptions) {
        // For example, an ad expire of 600000 gives 600000, while an ad expire of 0, or no
        // AdOptions at all, gives loadOptions.getExpire().
        return adOptions != null && adOptions.getExpire() > 0 ? adOptions.getExpire() : loadOptions.getExpire();
    }

    public static boolean isProbabilityPassed(Placement placement) {
        // Math.random lies in [0, 1), so the probability acts as a percent. A value of 30 passes
        // about 30 calls in 100, 0 never passes, and 100 or more always passes.
        return Math.random() * 100 < placement.getProbability();
    }

    public static AdOptions buildOptions(Placement placement) {
        return new AdOptions(placement.getExpire());
    }

    /**
     * @return the placement's ad, which tries its sources in order, or null when it has none
     */
    public static Ad createAd(Placement placement, AdOptions options) {
        // Sources are kept in config order, which is the order AdProxy tries them. Unknown types
        // are logged and skipped, so a placement with only unknown types gets null.
        List<NativeAd> ads = new ArrayList<>();
        for (Placement.Source source : placement.getSources()) {
            String type = source.getType();
            if ("banner".equals(type)) {
                ads.add(new FacebookBannerAd(source.getUnitId(), options));
            } else if ("inline".equals(type)) {
                ads.add(new FacebookInlineAd(source.getUnitId(), options));
            } else if ("interstitial".equals(type)) {
                ads.add(new FacebookInterstitialAd(source.getUnitId(), options));
            } else if ("reward".equals(type)) {
                ads.add(new FacebookRewardAd(source.getUnitId(), options));
            } else {
                log.warn("unknown ad source type:" + type);
            }
        }
        return ads.isEmpty() ? null : new AdProxy(ads);
    }

    /**
     * Starts loading the placement's ad with the load options.
     */
    @SuppressWarnings("unchecked")
    public static void startLoad(Context context, Ad ad, LoadOptions loadOptions, Placement placement, AdOptions adOptions,
            Map<String, Object> options, AdLoadListener<Ad> listener) {
        ad.load(context, options, listener);
    }

    public static long getPollInterval(RemoteConfig remote) {
        // A null remote config falls back to the defaults of a new RemoteConfig.
        return (remote != null ? remote : new RemoteConfig()).getPollInterval();
    }

    public static long getStartDelay(RemoteConfig remote) {
        return (remote != null ? remote : new RemoteConfig()).getStartDelay();
    }

    /**
     * Prefetching of the cache config's URLs is always on.
     */
    public static boolean isPrefetchEnabled() {
        return true;
    }
}
