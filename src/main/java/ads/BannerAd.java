/*
 * A native ad that renders as a single View, with a helper that attaches that view to a container.
 */
package ads;

import android.view.View;
import android.view.ViewGroup;

public interface BannerAd extends NativeAd {

    View getView();

    /**
     * Puts the banner's view into the container, unless a mask already holds it.
     */
    static void bindContainer(BannerAd ad, ViewGroup container) {
        View view = ad.getView();
        // A view already inside a mask from AdUtils.addMask has a parent and stays there, which
        // also keeps the view from being added twice.
        if (view.getParent() == null) {
            container.addView(view);
        }
    }
}
