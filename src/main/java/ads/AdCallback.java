/*
 * Base for callbacks that forward every load and ad event to an optional wrapped listener, doing
 * nothing when it is null. Subclasses supply onRejected, which onImpression runs before
 * forwarding. The subclass therefore reacts to the ad being used up before the wrapped listener
 * hears of the impression.
 */
package ads;

/**
 * Hands each event on to the listener it was given. When the ad is used up, that is at its
 * impression, {@link #onRejected} is called first.
 */
public abstract class AdCallback<T> implements AdLoadListener<T> {

    private final AdLoadListener<T> listener;

    /**
     * With no wrapped listener, only onRejected ever does anything.
     */
    public AdCallback() {
        this(null);
    }

    public AdCallback(AdLoadListener<T> listener) {
        this.listener = listener;
    }

    protected abstract void onRejected(T ad, String reason);

    @Override
    public void onLoaded(T ad) {
        if (listener != null)
            listener.onLoaded(ad);
    }

    @Override
    public void onFailed(T ad, int code, String message, Object error) {
        if (listener != null)
            listener.onFailed(ad, code, message, error);
    }

    @Override
    public void onShown(T ad) {
        if (listener != null)
            listener.onShown(ad);
    }

    @Override
    public void onImpression(T ad) {
        // The reason passed here is always the text impression.
        onRejected(ad, "impression");
        if (listener != null)
            listener.onImpression(ad);
    }

    @Override
    public void onClicked(T ad) {
        if (listener != null)
            listener.onClicked(ad);
    }

    @Override
    public void onDismissed(T ad) {
        if (listener != null)
            listener.onDismissed(ad);
    }

    @Override
    public void onRewarded(T ad, RewardInfo rewardInfo) {
        if (listener != null)
            listener.onRewarded(ad, rewardInfo);
    }
}
