/*
 * Native ad that renders its content into a view built from a layout spec.
 */
package ads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public interface InlineAd extends NativeAd {

    /**
     * Inflates the spec's layout and binds the ad's texts into the spec's views.
     */
    View render(Context context, AdViewSpec viewSpec, ViewGroup container);
}
