/*
 * Inline adapter over the Facebook native ad: load creates it for the unit id, and render, called
 * once it has loaded, fills a layout with its texts.
 */
package ads;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.ads.NetworkAd;

class FacebookInlineAd extends FacebookAd implements InlineAd {

    FacebookInlineAd(String unitId, AdOptions options) {
        super(unitId, options);
    }

    @Override
    protected NetworkAd create(Context context) {
        return new com.facebook.ads.NativeAd(context, unitId);
    }

    @Override
    public View render(Context context, AdViewSpec viewSpec, ViewGroup container) {
        com.facebook.ads.NativeAd nativeAd = (com.facebook.ads.NativeAd) networkAd;
        // Not attached to the container, so the caller places the view; the spec's title, body and
        // action ids must name TextViews in this layout.
        View view = LayoutInflater.from(context).inflate(viewSpec.layoutId, container, false);
        ((TextView) view.findViewById(viewSpec.titleId)).setText(nativeAd.getAdTitle());
        ((TextView) view.findViewById(viewSpec.bodyId)).setText(nativeAd.getAdBody());
        ((TextView) view.findViewById(viewSpec.actionId)).setText(nativeAd.getAdCallToAction());
        // Registered after its texts are set, so the network ad holds the same filled view that is
        // returned.
        nativeAd.registerViewForInteraction(view);
        return view;
    }
}
