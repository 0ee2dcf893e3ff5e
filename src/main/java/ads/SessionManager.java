/*
 * Process-wide singleton that records session starts. Each init stores the config, adds one to
 * session_count and saves the current time in the adsdk_session preferences.
 */
package ads;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Session statistics: counts the app's sessions and keeps the start time of the last one.
 */
public class SessionManager {

    private static final SessionManager instance = new SessionManager();

    private AnalyticsConfig config;

    public static SessionManager getInstance() {
        return instance;
    }

    public synchronized boolean isInitialized() {
        // Tells only whether init has run.
        return config != null;
    }

    /**
     * Starts a session.
     */
    public synchronized void init(AnalyticsConfig config) {
        this.config = config;
        SharedPreferences prefs = config.context.getSharedPreferences("adsdk_session", Context.MODE_PRIVATE);
        // Every init counts a new session, so calling it twice counts two; apply writes
        // asynchronously.
        prefs.edit()
                .putInt("session_count", prefs.getInt("session_count", 0) + 1)
                .putLong("session_start", System.currentTimeMillis())
                .apply();
    }
}
