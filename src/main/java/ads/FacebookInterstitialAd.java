/*
 * Interstitial adapter: load creates a Facebook interstitial for the unit id, and show casts the
 * loaded network ad back to that type, so it needs a prior load.
 */
package ads;

import android.content.Context;

import com.facebook.ads.NetworkAd;

class FacebookInterstitialAd extends FacebookAd implements InterstitialAd {

    FacebookInterstitialAd(String unitId, AdOptions options) {
        super(unitId, options);
    }

    @Override
    protected NetworkAd create(Context context) {
        return new com.facebook.ads.InterstitialAd(context, unitId);
    }

    @Override
    public void show() {
        ((com.facebook.ads.InterstitialAd) networkAd).show();
    }
}
