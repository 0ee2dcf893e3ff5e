// Stand-in for the Facebook Audience Network SDK (an ad service, not rebuilt here):
// a native ad with fixed texts.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class NativeAd extends NetworkAd {
    public NativeAd(Context context, String unitId) {
        super(unitId);
    }

    /**
     * The texts are built from the unit id, not taken from a served ad as in Audience Network.
     */
    public String getAdTitle() {
        return "Ad " + unitId;
    }

    public String getAdBody() {
        return "Sponsored by " + unitId;
    }

    public String getAdCallToAction() {
        return "Install";
    }

    public void registerViewForInteraction(View view) {
        registerClicks(view);
        display();
    }
}
