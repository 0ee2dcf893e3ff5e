/*
 * Sends a GET to each URL in turn on a new thread named Prefetcher and discards the bodies. Each
 * failure is logged and skipped, so one bad URL does not stop the rest.
 */
package ads;

import android.content.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.List;
import java.util.Map;

/**
 * Fetches URLs ahead of time, on a background thread.
 */
public class Prefetcher {

    private static final Logger log = LoggerFactory.getLogger("AdSdk");

    public static void prefetch(Context context, final List<String> urls) {
        // Null or empty lists return before any thread is started.
        if (urls == null || urls.isEmpty()) {
            return;
        }
        // Read on the calling thread, before the new thread starts.
        final Map<String, String> headers = DeviceUtils.getHeaders(context);
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (String url : urls) {
                    try {
                        HttpClient.get(url, headers);
                        log.debug("prefetch ok url:" + url);
                    } catch (Exception e) {
                        log.warn("prefetch fail url:" + url, e);
                    }
                }
            }
        }, "Prefetcher").start();
    }
}
