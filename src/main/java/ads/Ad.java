/*
 * The contract every ad meets: load with a context, an option map and a listener, and destroy when
 * done. The resume and pause hooks do nothing unless an ad overrides them.
 */
package ads;

import android.app.Activity;
import android.content.Context;

import java.util.Map;

/**
 * An advertisement that can be loaded and destroyed. An ad bound to an activity by
 * {@link AdManager#bindActivity} gets that activity's resume and pause.
 */
public interface Ad<T> {

    void load(Context context, Map<String, Object> options, AdLoadListener<T> listener);

    void destroy();

    default void onResume(Activity activity) {
    }

    default void onPause(Activity activity) {
    }
}
