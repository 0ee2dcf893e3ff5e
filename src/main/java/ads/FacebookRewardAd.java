/*
 * Reward adapter: load creates a Facebook rewarded video for the unit id, and show casts the
 * loaded network ad back to that type, so it needs a prior load.
 */
package ads;

import android.content.Context;

import com.facebook.ads.NetworkAd;
import com.facebook.ads.RewardedVideoAd;

class FacebookRewardAd extends FacebookAd implements RewardAd {

    FacebookRewardAd(String unitId, AdOptions options) {
        super(unitId, options);
    }

    @Override
    protected NetworkAd create(Context context) {
        return new RewardedVideoAd(context, unitId);
    }

    @Override
    public void show() {
        ((RewardedVideoAd) networkAd).show();
    }
}
