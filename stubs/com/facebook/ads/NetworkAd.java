// Stand-in for the Facebook Audience Network SDK (an ad service, not rebuilt here):
// the base of its ads; a load answers on the main looper, an empty unit id gets no fill.
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

public abstract class NetworkAd {
    protected final String unitId;
    protected AdListener listener;

    public NetworkAd(String unitId) {
        this.unitId = unitId;
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        final AdListener listener = this.listener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                // Any non-empty unit id fills without a network request, unlike Audience Network,
                // whose loads go over the network and can fail for other reasons.
                if (unitId == null || unitId.isEmpty()) {
                    listener.onError(AdError.NO_FILL);
                } else {
                    listener.onAdLoaded();
                }
            }
        });
    }

    public void destroy() {
        listener = null;
    }

    protected void registerClicks(View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClicked();
                }
            }
        });
    }

    protected void display() {
        if (listener != null) {
            listener.onDisplayed();
            listener.onImpression();
        }
    }
}
