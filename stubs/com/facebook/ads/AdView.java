// Stand-in for the Facebook Audience Network SDK (an ad service, not rebuilt here):
// a banner, drawn as a plain colored strip; attaching it to a window shows it.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

/**
 * Unlike Audience Network's AdView, which is itself a view, this keeps a separate View returned by
 * getView.
 */
public class AdView extends NetworkAd {
    private final View view;

    public AdView(Context context, String unitId) {
        super(unitId);
        view = new BannerView(context);
        view.setBackgroundColor(0xFF3F51B5);
        view.setMinimumHeight(150);
        registerClicks(view);
    }

    public View getView() {
        return view;
    }

    private class BannerView extends View {
        private boolean displayed;

        BannerView(Context context) {
            super(context);
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            if (!displayed) {
                displayed = true;
                display();
            }
        }
    }
}
