// Stand-in for the Facebook Audience Network SDK (an ad service, not rebuilt here):
// callbacks for every ad kind.
package com.facebook.ads;

/**
 * The callbacks take no Ad argument, unlike Audience Network's AdListener, whose methods receive
 * the ad they concern.
 */
public interface AdListener {
    void onAdLoaded();

    void onError(AdError error);

    void onDisplayed();

    void onImpression();

    void onClicked();

    void onDismissed();

    void onRewarded();
}
