/*
 * Turns ad lifecycle callbacks into named events delivered to an AdManager.EventListener. Each on*
 * callback casts its untyped ad to T and passes it to a report* method, which builds an event name
 * from the placement id, the ad and a short action tag. The constructor params are then merged
 * with whatever the optional ParamsProvider returns at that moment. Failure events also carry the
 * code, the message and a readable error text.
 */
package ads;

import com.facebook.ads.AdError;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.loopme.common.LoopMeError;
import com.mopub.mobileads.MoPubErrorCode;

import java.util.HashMap;
import java.util.Map;


/**
 * The casts to T in the callbacks are unchecked, so the generic type is not verified against the
 * ads actually reported.
 */
@SuppressWarnings("unused")
public class AdEventReporter<T extends Ad> implements AdEventListener {
    private final AdManager.EventListener eventListener;
    private final String placementId;
    /**
     * May be null; merge and reportFailure both accept a null map.
     */
    private final Map<String, Object> params;
    /**
     * Read again on every send, so a provider set or replaced later affects all following events.
     */
    private ParamsProvider paramsProvider;


    public AdEventReporter(AdManager.EventListener eventListener, String placementId, Map<String, Object> params) {
        // Only the listener and placement id are required; params may be null.
        if (eventListener == null || placementId == null) {
            throw new IllegalArgumentException("can not be null!");
        }
        this.eventListener = eventListener;
        this.placementId = placementId;
        this.params = params;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onLoad(Object ad) {
        reportLoad((T) ad);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onLoaded(Object ad) {
        reportLoaded((T) ad);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onFailed(Object ad, int code, String message, Object error) {
        reportFailure((T) ad, code, message, error);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onRewarded(Object ad, AdLoadListener.RewardInfo rewardInfo) {
        reportReward((T) ad, rewardInfo);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBind(Object ad) {
        reportBind((T) ad);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onShown(Object ad) {
        reportShow((T) ad);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onImpression(Object ad) {
        reportImpression((T) ad);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onDismissed(Object ad) {
        reportDismiss((T) ad);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onClicked(Object ad) {
        reportClick((T) ad);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onLeave(Object ad) {
        reportLeave((T) ad);
    }

    @Override
    public AdEventListener duplicate() {
        // Both duplicate and clone build a new reporter through copy rather than Object.clone.
        return copy();
    }

    @Override
    public Object clone() {
        return copy();
    }


    public void reportLoad(T ad) {
        // Extras are merged after params, so a provider key overrides a constructor param with the
        // same name.
        send(AdUtils.buildEventName(placementId, ad, "load"), merge(params, getExtras()));
    }

    public void reportLoaded(T ad) {
        send(AdUtils.buildEventName(placementId, ad, "loaded"), merge(params, getExtras()));
    }

    // Extracts a readable message from an ad network's error object
    static String errorMessage(Object error) {
        if (error == null) {
            return null;
        }
        // Each check has its own try, so a Throwable from one check, such as NoClassDefFoundError
        // when that SDK class cannot be loaded, is swallowed and the next check still runs.
        try {
            if (error instanceof AdError) {
                return ((AdError) error).getErrorMessage();
            }
        } catch (Throwable ignore) {

        }
        try {
            if (error instanceof InMobiAdRequestStatus) {
                return ((InMobiAdRequestStatus) error).getMessage();
            }
        } catch (Throwable ignore) {

        }
        try {
            if (error instanceof MoPubErrorCode) {
                return error.toString();
            }
        } catch (Throwable ignore) {
        }
        try {
            if (error instanceof LoopMeError) {
                return ((LoopMeError) error).getMessage();
            }
        } catch (Throwable ignore) {

        }
        // Used for unrecognised error types and whenever the matching check threw.
        return error.toString();
    }

    public void reportFailure(T ad, int code, String message, Object error) {
        // Works on a copy so the shared params map is never changed. The precedence is params,
        // then code/msg/err, then extras. msg and err may be stored as null values.
        Map<String, Object> params = this.params != null ? new HashMap<>(this.params) : new HashMap<>();
        params.put("code", code);
        params.put("msg", message);
        params.put("err", errorMessage(error));
        send(AdUtils.buildEventName(placementId, ad, "fail"), merge(params, getExtras()));
    }

    public void reportBind(T ad) {
        send(AdUtils.buildEventName(placementId, ad, "bind"), merge(params, getExtras()));
    }

    public void reportShow(T ad) {
        send(AdUtils.buildEventName(placementId, ad, "show"), merge(params, getExtras()));
    }

    public void reportDismiss(T ad) {
        send(AdUtils.buildEventName(placementId, ad, "dismiss"), merge(params, getExtras()));
    }

    public void reportClick(T ad) {
        send(AdUtils.buildEventName(placementId, ad, "click"), merge(params, getExtras()));
    }

    public void reportLeave(T ad) {
        send(AdUtils.buildEventName(placementId, ad, "leave"), merge(params, getExtras()));
    }

    public void reportImpression(T ad) {
        send(AdUtils.buildEventName(placementId, ad, "imp"), merge(params, getExtras()));
    }

    public void reportReward(T ad, AdLoadListener.RewardInfo rewardInfo) {
        send(AdUtils.buildEventName(placementId, ad, "rwd"), merge(params, getExtras()));
    }

    @Override
    public ParamsProvider getParamsProvider() {
        return paramsProvider;
    }

    @Override
    public void setParamsProvider(ParamsProvider paramsProvider) {
        this.paramsProvider = paramsProvider;
    }

    @SuppressWarnings("unchecked")
    public AdEventReporter<T> copy() {
        // The new reporter gets the same params map reference and the same provider instance, not
        // copies of them.
        AdEventReporter adEventListener = new AdEventReporter(eventListener, placementId, params);
        adEventListener.setParamsProvider(paramsProvider);
        return adEventListener;
    }

    public Map<String, Object> getExtras() {
        // Returns null when no provider is set, which merge treats as nothing to add.
        return paramsProvider != null ? paramsProvider.getParams() : null;
    }

    public void send(String eventName, Map<String, Object> params) {
        eventListener.onEvent(eventName, params);
    }

    /**
     * Returns null only when both maps are null; otherwise it returns a new map where args win on
     * clashes, e.g. values {a=1, b=2} and args {b=3} give {a=1, b=3}.
     */
    public static Map<String, Object> merge(Map<String, Object> values, Map<String, Object> args) {
        Map<String, Object> result = null;
        if (values != null || args != null) {
            result = new HashMap<>();
            if (values != null) {
                result.putAll(values);
            }
            if (args != null) {
                result.putAll(args);
            }
        }
        return result;
    }

    /**
     * Does nothing if the key or value is null and returns params as given, possibly null.
     * Otherwise it creates a map if needed and mutates the passed map in place.
     */
    public static Map<String, Object> put(Map<String, Object> params, String key, Object value) {
        if (key != null && value != null) {
            if (params == null) {
                params = new HashMap<>();
            }
            params.put(key, value);
        }
        return params;
    }


}
