// Stand-in for the Facebook Audience Network SDK (an ad service, not rebuilt here):
// a full-screen ad that plays through and closes at once.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd extends NetworkAd {
    public InterstitialAd(Context context, String unitId) {
        super(unitId);
    }

    /**
     * Dismisses at once, where Audience Network's interstitial closes only when the user leaves
     * it.
     */
    public void show() {
        display();
        if (listener != null) {
            listener.onDismissed();
        }
    }
}
