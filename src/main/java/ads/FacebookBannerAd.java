/*
 * Banner adapter: load creates a Facebook AdView for the unit id, and getView casts the loaded
 * network ad back to AdView, so getView needs a prior load.
 */
package ads;

import android.content.Context;
import android.view.View;

import com.facebook.ads.AdView;
import com.facebook.ads.NetworkAd;

class FacebookBannerAd extends FacebookAd implements BannerAd {

    FacebookBannerAd(String unitId, AdOptions options) {
        super(unitId, options);
    }

    @Override
    protected NetworkAd create(Context context) {
        return new AdView(context, unitId);
    }

    @Override
    public View getView() {
        return ((AdView) networkAd).getView();
    }
}
