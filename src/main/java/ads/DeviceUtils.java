/*
 * Reads device and process state through Android system services. It reports whether the screen is
 * interactive, this process's name, and whether a network is connected, and builds the headers for
 * server requests.
 */
package ads;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.PowerManager;
import android.os.Process;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceUtils {

    public static boolean isScreenOn(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager.isInteractive();
    }

    /**
     * @return the name of this process, or null if it is not known
     */
    public static String getProcessName(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // The match is by this process's pid. A null process list falls through to null, the same
        // as finding no match.
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.pid == Process.myPid()) {
                    return info.processName;
                }
            }
        }
        return null;
    }

    @SuppressWarnings("deprecation")
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network gives null and so false. An active network that is not connected also
        // gives false.
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * @return the headers sent with every request to the config and report servers
     */
    public static Map<String, String> getHeaders(Context context) {
        Map<String, String> headers = new HashMap<>();
        // The User-Agent joins the SDK name, the Android release and the app's package name. A new
        // map is built on every call.
        headers.put("User-Agent", "AdSdk/1.0.52 (Android " + Build.VERSION.RELEASE + "; " + context.getPackageName() + ")");
        return headers;
    }
}
