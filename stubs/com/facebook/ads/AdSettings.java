// Stand-in for the Facebook Audience Network SDK (an ad service, not rebuilt here):
// global settings, recorded only.
package com.facebook.ads;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public class AdSettings {
    static final Set<String> testDevices = new HashSet<String>();
    static boolean initialized;

    public static void addTestDevice(String deviceHash) {
        // Only records the hash; in Audience Network it makes that device receive test ads.
        testDevices.add(deviceHash);
    }

    public static void initialize(Context context) {
        initialized = true;
    }
}
