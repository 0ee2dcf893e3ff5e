/*
 * The analytics side of an ad's life. It has one method per event, including load start, bind and
 * leave, which load listeners lack, plus copying and a provider of extra event params.
 */
package ads;

/**
 * Receives every event of an ad's load and life, for analytics.
 */
public interface AdEventListener<T> {

    void onLoad(T ad);

    void onLoaded(T ad);

    void onFailed(T ad, int code, String message, Object error);

    void onRewarded(T ad, AdLoadListener.RewardInfo rewardInfo);

    void onBind(T ad);

    void onShown(T ad);

    void onImpression(T ad);

    void onDismissed(T ad);

    void onClicked(T ad);

    void onLeave(T ad);

    AdEventListener<T> duplicate();

    Object clone();

    ParamsProvider getParamsProvider();

    /**
     * AdProxy sets this to the source ad about to load, or to null when that source gives no
     * params.
     */
    void setParamsProvider(ParamsProvider paramsProvider);
}
