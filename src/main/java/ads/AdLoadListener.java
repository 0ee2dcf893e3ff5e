/*
 * Callbacks of one ad load. loaded and failed must be implemented, while shown, impression, click,
 * dismiss and reward default to nothing, so a listener overrides only what it needs.
 */
package ads;

/**
 * Listens to the load of an ad and to the events of the loaded ad.
 */
public interface AdLoadListener<T> {

    /**
     * What a rewarded ad gave the user.
     */
    public static class RewardInfo {
    }

    void onLoaded(T ad);

    void onFailed(T ad, int code, String message, Object error);

    default void onShown(T ad) {
    }

    default void onImpression(T ad) {
    }

    default void onClicked(T ad) {
    }

    default void onDismissed(T ad) {
    }

    default void onRewarded(T ad, RewardInfo rewardInfo) {
    }
}
