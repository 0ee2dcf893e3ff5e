/*
 * Fans each ad event out to up to three receivers in a fixed order: the AdCallback, then the
 * AdLoadListener, then the AdEventListener. The callback and the listener can be replaced after
 * construction, while the event listener is fixed. Any of them may be null and is then skipped.
 * Because the callback runs first, an AdCallback's onRejected at impression always happens before
 * the listener hears of it.
 */
package ads;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands each event to its callback, then to its listener, then to its event listener.
 */
public class AdLoadHandler<T> implements AdLoadListener<T> {

    private AdCallback<T> callback;

    private AdLoadListener<T> listener;

    private final AdEventListener<T> eventListener;

    /**
     * This form starts with no receivers until the setters are called, and never has an event
     * listener.
     */
    public AdLoadHandler() {
        this(null, null);
    }

    public AdLoadHandler(AdLoadListener<T> listener, AdEventListener<T> eventListener) {
        this.listener = listener;
        this.eventListener = eventListener;
    }

    public void setListener(AdLoadListener<T> listener) {
        this.listener = listener;
    }

    public void setCallback(AdCallback<T> callback) {
        this.callback = callback;
    }

    /**
     * A fresh list is built from the current fields for every event. A setCallback or setListener
     * made while one event is being dispatched therefore takes effect from the next event, not the
     * current one.
     */
    private List<AdLoadListener<T>> targets() {
        List<AdLoadListener<T>> targets = new ArrayList<>(2);
        if (callback != null)
            targets.add(callback);
        if (listener != null)
            targets.add(listener);
        return targets;
    }

    @Override
    public void onLoaded(T ad) {
        // If a target throws, the remaining targets and the event listener are not called for this
        // event.
        for (AdLoadListener<T> target : targets())
            target.onLoaded(ad);
        if (eventListener != null)
            eventListener.onLoaded(ad);
    }

    @Override
    public void onFailed(T ad, int code, String message, Object error) {
        for (AdLoadListener<T> target : targets())
            target.onFailed(ad, code, message, error);
        if (eventListener != null)
            eventListener.onFailed(ad, code, message, error);
    }

    @Override
    public void onShown(T ad) {
        for (AdLoadListener<T> target : targets())
            target.onShown(ad);
        if (eventListener != null)
            eventListener.onShown(ad);
    }

    @Override
    public void onImpression(T ad) {
        for (AdLoadListener<T> target : targets())
            target.onImpression(ad);
        if (eventListener != null)
            eventListener.onImpression(ad);
    }

    @Override
    public void onClicked(T ad) {
        for (AdLoadListener<T> target : targets())
            target.onClicked(ad);
        if (eventListener != null)
            eventListener.onClicked(ad);
    }

    @Override
    public void onDismissed(T ad) {
        for (AdLoadListener<T> target : targets())
            target.onDismissed(ad);
        if (eventListener != null)
            eventListener.onDismissed(ad);
    }

    @Override
    public void onRewarded(T ad, RewardInfo rewardInfo) {
        for (AdLoadListener<T> target : targets())
            target.onRewarded(ad, rewardInfo);
        if (eventListener != null)
            eventListener.onRewarded(ad, rewardInfo);
    }
}
