/*
 * Tracks the last sync time in preferences. isDue is true when no time is stored yet or at least
 * interval ms have passed since it, and markSynced stores the current time.
 */
package ads;

import android.content.SharedPreferences;

/**
 * Tells whether interval ms have passed since the last sync, kept in the preferences.
 */
public class SyncTimer {

    private final SharedPreferences prefs;

    private final String key;

    private final long interval;

    public SyncTimer(SharedPreferences prefs, String key, long interval) {
        this.prefs = prefs;
        this.key = key;
        this.interval = interval;
    }

    public boolean isDue() {
        return !prefs.contains(key) || System.currentTimeMillis() - prefs.getLong(key, 0) >= interval;
    }

    public void markSynced() {
        // Written with apply, so isDue sees the new time at once from memory.
        prefs.edit().putLong(key, System.currentTimeMillis()).apply();
    }
}
