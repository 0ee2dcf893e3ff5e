// Stand-in for the Facebook Audience Network SDK (an ad service, not rebuilt here):
// a rewarded video that plays through, rewards and closes at once.
package com.facebook.ads;

import android.content.Context;

public class RewardedVideoAd extends NetworkAd {
    public RewardedVideoAd(Context context, String unitId) {
        super(unitId);
    }

    /**
     * Rewards and closes at once, unlike a real rewarded video, which waits for playback and the
     * user.
     */
    public void show() {
        display();
        if (listener != null) {
            listener.onRewarded();
            listener.onDismissed();
        }
    }
}
