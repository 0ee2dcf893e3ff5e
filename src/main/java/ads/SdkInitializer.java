/*
 * Initialises the Facebook SDK with the application context at most once per process, and the
 * synchronized method guards the flag.
 */
package ads;

import android.content.Context;

import com.facebook.ads.AdSettings;

/**
 * Initialises the ad network SDKs once.
 */
public class SdkInitializer {

    private static boolean initialized = false;

    public static synchronized void init(Context context) {
        if (!initialized) {
            AdSettings.initialize(context.getApplicationContext());
            initialized = true;
        }
    }
}
